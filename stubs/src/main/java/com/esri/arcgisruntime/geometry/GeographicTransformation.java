// Stand-in for the map SDK's GeographicTransformation: an ordered list of datum-shift steps.
package com.esri.arcgisruntime.geometry;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public final class GeographicTransformation {
    private final List<GeographicTransformationStep> steps;

    private GeographicTransformation(List<GeographicTransformationStep> steps) {
        this.steps = steps;
    }

    /**
     * The SDK also creates one from a step list; this stub has single-step create only.
     */
    public static GeographicTransformation create(GeographicTransformationStep step) {
        if (step == null) {
            throw new IllegalArgumentException("step must not be null");
        }
        return new GeographicTransformation(Collections.singletonList(step));
    }

    public List<GeographicTransformationStep> getSteps() {
        return steps;
    }

    public String getName() {
        return steps.stream().map(GeographicTransformationStep::getName).collect(Collectors.joining(" + "));
    }

    @Override
    public String toString() {
        return steps.toString();
    }
}
