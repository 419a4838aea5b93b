// Stand-in for the map SDK's GeocodeParameters.
package com.esri.arcgisruntime.tasks.geocode;

import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.List;

public class GeocodeParameters {
    private final List<String> resultAttributeNames = new ArrayList<>();
    private int maxResults = 1;
    private Point preferredSearchLocation;
    private String countryCode;
    private SpatialReference outputSpatialReference;
    private String outputLanguageCode;

    public List<String> getResultAttributeNames() {
        return resultAttributeNames;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    public Point getPreferredSearchLocation() {
        return preferredSearchLocation;
    }

    public void setPreferredSearchLocation(Point preferredSearchLocation) {
        this.preferredSearchLocation = preferredSearchLocation;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public SpatialReference getOutputSpatialReference() {
        return outputSpatialReference;
    }

    public void setOutputSpatialReference(SpatialReference outputSpatialReference) {
        this.outputSpatialReference = outputSpatialReference;
    }

    public String getOutputLanguageCode() {
        return outputLanguageCode;
    }

    public void setOutputLanguageCode(String outputLanguageCode) {
        this.outputLanguageCode = outputLanguageCode;
    }
}
