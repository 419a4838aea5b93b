package com.welvavex.unity.map.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.json.JsonObject;
import com.welvavex.unity.model.common.MapLayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// Jackson ignores the "valid" and "jsonDataType" properties as well as any unknown ones
@JsonIgnoreProperties(ignoreUnknown = true, value = { "valid", "jsonDataType" })
public class EsriFeatureQueryJson extends JsonObject {

    private static final long serialVersionUID = -1L;

    private List<EsriFeatureJson> features = new ArrayList<EsriFeatureJson>();
    // This is null when the response carried no error. validate() then skips it.
    private EsriErrorJson error = null;

    @Override
    public IJsonObject.JsonDataType getJsonDataType() {
        return IJsonObject.JsonDataType.ESRI_FEATURE_QUERY;
    }

    /**
     * {@inheritDoc}
     * <p>
     * This class is considered valid if the error, when present, and all of the
     * {@link EsriFeatureJson}s contained within this object are valid.
     */
    @Override
    public void validate() throws DataValidationException {
        // if there was an error then validate that too
        if (error != null) {
            // Nested failures throw straight out, so the first invalid error or feature ends
            // validation. Its missing fields are not merged with this object's own.
            error.validate();
        }

        // validate each of the features
        for (Iterator<EsriFeatureJson> it = features.iterator(); it.hasNext();) {
            EsriFeatureJson feature = it.next();
            // Each feature fails unless setMapLayerForValidation ran beforehand and found its id.
            // An empty feature list skips this check.
            feature.validate();
        }

        final List<String> missingFields = new ArrayList<String>();

        try {
            super.validate();
        }
        catch (final DataValidationException dve) {
            missingFields.addAll(dve.getMissingFields());
        }

        if (!missingFields.isEmpty()) {
            throw new DataValidationException(this, missingFields);
        }
    }

    @Override
    public String toString() {
        // This always returns an empty string, whatever the features or error hold.
        return "";
    }

    /**
     * Sets the given map layer to the JSON object to perform more precise validation on the
     * identity column.
     * <p>
     * This will call {@link EsriFeatureJson#setMapLayerForValidation(MapLayer)} for all of
     * the features stored.
     *
     * @param mapLayer the {@link MapLayer} to use for performing validation
     */
    public void setMapLayerForValidation(MapLayer mapLayer) {
        // This only reaches the features present now. Features passed to setFeatures later keep an
        // object id of -1 until this is called again.
        for (EsriFeatureJson feature : features) {
            feature.setMapLayerForValidation(mapLayer);
        }
    }

    // *** Accessors and Mutators ****************************************************************

    /**
     * Returns the {@link EsriFeatureJson} of this JSON object.
     *
     * @return the {@link EsriFeatureJson} of this JSON object
     *
     * @see #setFeatures(EsriFeatureJson[])
     */
    public List<EsriFeatureJson> getFeatures() {
        // This returns the live list, so changes made by callers alter this object.
        return features;
    }

    /**
     * Sets the {@link EsriFeatureJson} of this JSON object to {@code features}.
     *
     * @param features
     *    The {@link EsriFeatureJson} of this JSON object to {@code features}
     *
     * @see #getFeatures()
     */
    public void setFeatures(EsriFeatureJson[] features) {
        // The list is replaced. A null array gives an empty list, and null entries are dropped
        // with a warning.
        this.features = new ArrayList<EsriFeatureJson>();
        if (features != null) {
            for (EsriFeatureJson feature : features) {
                if (feature == null) {
                    LogUtils.w("Ignoring null feature in EsriFeatureQuery JSON");
                }
                else {
                    this.features.add(feature);
                }
            }
        }
    }

    /**
     * Returns the error of this JSON object.
     *
     * @return the error of this JSON object
     *
     * @see #setError(EsriErrorJson)
     */
    public EsriErrorJson getError() {
        return error;
    }

    /**
     * Sets the error of this JSON object to {@code error}.
     *
     * @param error
     *     The error of this JSON object to {@code error}
     *
     * @see #getError()
     */
    public void setError(EsriErrorJson error) {
        this.error = error;
    }

}
