package com.welvavex.unity.script.json.scriptchain;

import android.os.Bundle;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.welvavex.unity.data.FeatureDetail;

/**
 * Result of a script, with an optional prompt, action and extras.
 */
public class Result {
    /**
     * Possible Result statuses to set as result.
     */
    public enum Status {
        /**
         * UNKNOWN has no matching isX check, so callers must compare getResult themselves.
         */
        SUCCESS, FAIL, ERROR, CANCELLED, UNKNOWN
    }

    /**
     * Free-form status text, matched case-insensitively against Status names, so "success" and
     * "SUCCESS" both count. A null or unlisted value makes every isX check return false.
     */
    private String result;

    private Prompt prompt;

    private Action action;

    @JsonIgnore
    private Bundle extras;

    @JsonIgnore
    private FeatureDetail featureDetail;

    public String getResult() {
        return result;
    }

    /**
     * Based on {@link com.welvavex.unity.script.json.scriptchain.Result.Status}.
     * @param result The result you wish to assign to this Object.
     */
    public void setResult(String result) {
        this.result = result;
    }

    public Prompt getPrompt() {
        return prompt;
    }

    public void setPrompt(Prompt prompt) {
        this.prompt = prompt;
    }

    /**
     * Based on {@link com.welvavex.unity.script.json.scriptchain.Action}.
     * @return The Action of this Object.
     */
    public Action getAction() {
        return action;
    }

    /**
     * Based on {@link com.welvavex.unity.script.json.scriptchain.Action}.
     * @param action The Action you wish to assign to this Object
     */
    public void setAction(Action action) {
        this.action = action;
    }

    /**
     * Case-insensitive comparison with the enum name; a null result gives false.
     */
    public boolean isSuccess() {
        return Status.SUCCESS.name().equalsIgnoreCase(getResult());
    }

    public boolean isCancelled() {
        return Status.CANCELLED.name().equalsIgnoreCase(getResult());
    }

    public boolean isFail() {
        return Status.FAIL.name().equalsIgnoreCase(getResult());
    }

    public boolean isError() {
        return Result.Status.ERROR.name().equalsIgnoreCase(getResult());
    }

    public Bundle getExtras() {
        return extras;
    }

    /**
     * Returns this so setExtras and setFeatureDetail can be chained.
     */
    public Result setExtras(Bundle extras) {
        this.extras = extras;
        return this;
    }

    public FeatureDetail getFeatureDetail() {
        return featureDetail;
    }

    public Result setFeatureDetail(FeatureDetail featureDetail) {
        this.featureDetail = featureDetail;
        return this;
    }

    /**
     * Action type and Bundle keys for the isolate network event.
     */
    public static final String ACTION_ISOLATE_NETWORK = "com.welvavex.unity.IsolateNetwork";
    public static final String EXTRA_ISOLATE_NETWORK_SERVICE = "EXTRA_ISOLATE_NETWORK_SERVICE";
    /**
     * Key for skipping a work order id in the isolate network event.
     */
    public static final String EXTRA_ISOLATE_NETWORK_SKIP_WORK_ORDER_ID = "EXTRA_ISOLATE_NETWORK_SKIP_WORK_ORDER_ID";

    /**
     * Used in the ACTION_ISOLATE_NETWORK event.
     */
    public static final String EXTRA_ISOLATE_NETWORK_WORK_ORDER_ID = "EXTRA_ISOLATE_NETWORK_WORK_ORDER_ID";

    /**
     * Used in the ACTION_ISOLATE_NETWORK event to trigger an update location flag.
     */
    public static final String EXTRA_ISOLATE_NETWORK_UPDATE_LOCATION = "EXTRA_ISOLATE_NETWORK_UPDATE_LOCATION";

    /********************************************************************************************
     * Launch External Process
     ********************************************************************************************/

    /**
     * Result action type for launching external process.
     */
    public static final String ACTION_LAUNCH_EXTERNAL_PROCESS = "LAUNCH_EXTERNAL_PROCESS";

    /**
     * Used in launch external process action result - The command to pass to the external process.
     */
    public static final String EXTRA_COMMAND = "command";

    /**
     * Used in launch external process action result - The type of the external process to invoke.
     */
    public static final String EXTRA_PROCESS_TYPE = "type";

    /**
     * External process type for the WACHS controller.
     */
    public static final String EXTRA_TYPE_WACHS_CONTROLLER = "WACHS_CONTROLLER";

    /********************************************************************************************
     * Actions
     *******************************************************************************************/

    /**
     * Result action type for starting the feature edit screen.
     */
    public static final String ACTION_EDIT_FEATURE = "com.welvavex.unity.ui.FeatureEditScreen";

    /**
     * Used in the ACTION_EDIT_FEATURE event Bundle.
     */
    public static final String EXTRA_WORK_ORDER_ID = "EXTRA_WORK_ORDER_ID";

    /**
     * Used in the ACTION_EDIT_FEATURE event Bundle.
     */
    public static final String EXTRA_FORM_DEFINITION = "EXTRA_FORM_DEFINITION";

    /**
     * Used in the ACTION_EDIT_FEATURE event Bundle.
     */
    public static final String EXTRA_IS_CREATE = "EXTRA_IS_CREATE";

    /**
     * Used in the ACTION_EDIT_FEATURE event Bundle.
     */
    public static final String EXTRA_SINGLE_FORM_ONLY = "EXTRA_SINGLE_FORM_ONLY";

    /**
     * Result action type for converting bulk form data submissions to a CSV attachment.
     */
    public static final String ACTION_CONVERT_BULK_DATA_TO_CSV_ATTACHMENT = "CONVERT_BULK_DATA_TO_CSV_ATTACHMENT";
}
