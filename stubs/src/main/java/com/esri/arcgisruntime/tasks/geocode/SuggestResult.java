// Stand-in for the map SDK's SuggestResult: one suggestion for partly typed text.
package com.esri.arcgisruntime.tasks.geocode;

public final class SuggestResult {
    private final String label;
    private final boolean collection;
    final String magicKey;

    SuggestResult(String label, boolean collection, String magicKey) {
        this.label = label;
        this.collection = collection;
        this.magicKey = magicKey;
    }

    public String getLabel() {
        return label;
    }

    public boolean isCollection() {
        return collection;
    }
}
