package com.welvavex.unity.data;

/**
 * One choice of a multi-select filter: its display text, the value it matches, and whether it is
 * checked. A new item is checked, so a new filter matches everything. Items sort by text, then id.
 */
public class SubFilterItem<T extends Comparable> implements Comparable<SubFilterItem<?>> {

    private final String text;
    private final T id;
    private boolean checked;

    public SubFilterItem(String text, T id) {
        this(text, id, true);
    }

    public SubFilterItem(String text, T id, boolean checked) {
        this.text = text;
        this.id = id;
        this.checked = checked;
    }

    public String getText() {
        return text;
    }

    public T getId() {
        return id;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public int compareTo(SubFilterItem<?> other) {
        int result = String.valueOf(text).compareToIgnoreCase(String.valueOf(other.text));
        if (result != 0) {
            return result;
        }
        if (id != null && other.id != null && id.getClass() == other.id.getClass()) {
            return id.compareTo(other.id);
        }
        return String.valueOf(id).compareTo(String.valueOf(other.id));
    }

    @Override
    public String toString() {
        return text + " (" + id + ")";
    }
}
