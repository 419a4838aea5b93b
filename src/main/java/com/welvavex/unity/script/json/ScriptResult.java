/*
 * Turns the JSON text a script returns into an immutable ScriptResult. Both constructors are
 * private, so parseJson is the only way to get one. It reads "result" for the status, keeps the
 * "data" and "workOrder" nodes, and reads the alert fields only when the status is one of the two
 * alert statuses. Empty input, malformed JSON and a missing or unknown result all end in
 * Status.UNKNOWN instead of an exception. Afterwards the accessors read data either as a map of
 * fields or as error text, and read workOrder for a status id.
 */
package com.welvavex.unity.script.json;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.script.ScriptUtils;
import com.welvavex.util.android.JsonUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ScriptResult {

    public enum Status {
        SUCCESS, FAIL, ERROR, ALERT_USER_WITH_WARNING, ALERT_USER_WITH_PROMPT, UNKNOWN
    }

    private final Status status;
    private final JsonNode dataNode;
    private final JsonNode workOrderNode;
    private final String alertTitle;
    private final String alertMessage;
    private final String alertConfirmButtonLabel;
    private final String alertCancelButtonLabel;

    /**
     * Sets the alert strings to "" so that their getters never return null.
     */
    private ScriptResult(Status status, JsonNode dataNode, JsonNode workOrderNode) {
        this.status = status;
        this.dataNode = dataNode;
        this.workOrderNode = workOrderNode;
        this.alertTitle = "";
        this.alertMessage = "";
        this.alertConfirmButtonLabel = "";
        this.alertCancelButtonLabel = "";
    }

    private ScriptResult(Status status, JsonNode dataNode, JsonNode workOrderNode, String alertTitle, String alertMessage, String alertConfirmButtonLabel, String alertCancelButtonLabel) {
        this.status = status;
        this.dataNode = dataNode;
        this.workOrderNode = workOrderNode;
        this.alertTitle = alertTitle;
        this.alertMessage = alertMessage;
        this.alertConfirmButtonLabel = alertConfirmButtonLabel;
        this.alertCancelButtonLabel = alertCancelButtonLabel;
    }

    /**
     * Every failure is logged and returns a result whose status is UNKNOWN; callers must check the
     * status rather than catch exceptions.
     */
    public static ScriptResult parseJson(String json) {

        // The guard avoids building the log string when debug logging is off.
        if (LogUtils.isLoggable(Log.DEBUG)) {
            LogUtils.d("Parsing script result: " + json);
        }

        // Empty input, as judged by ScriptUtils.isEmptyJavascript, returns UNKNOWN with both nodes
        // null.
        if (ScriptUtils.isEmptyJavascript(json)) {
            LogUtils.e("Empty script result '" + json + "'");
            return new ScriptResult(Status.UNKNOWN, null, null);
        }

        final ObjectMapper mapper = JsonUtils.getSharedObjectMapper();
        final JsonNode rootNode;
        try {
            // Only malformed JSON throws here; valid JSON that is not an object, such as an array,
            // parses, and the get calls below then return null for it.
            rootNode = mapper.readTree(json);
        } catch (IOException e) {
            LogUtils.e("Script result '" + json + "' is not a valid JSON object");
            return new ScriptResult(Status.UNKNOWN, null, null);
        }

        // Each of these is null when its key is absent.
        final JsonNode dataNode = rootNode.get("data");
        final JsonNode resultNode = rootNode.get("result");
        final JsonNode workOrderNode = rootNode.get("workOrder");

        // The result must be a JSON string; a number, a null or a missing key leads to the else
        // branch, which still keeps data and workOrder.
        if (resultNode != null && resultNode.isTextual()) {
            final String resultStatus = resultNode.textValue();
            final Status status;
            // The match is exact and case-sensitive, so "Success" becomes UNKNOWN.
            if ("success".equals(resultStatus)) {
                status = Status.SUCCESS;
            } else if ("fail".equals(resultStatus)) {
                status = Status.FAIL;
            } else if ("error".equals(resultStatus)) {
                status = Status.ERROR;
            } else if ("alert_user_with_warning".equals(resultStatus)) {
                status = Status.ALERT_USER_WITH_WARNING;
            } else if ("alert_user_with_prompt".equals(resultStatus)) {
                status = Status.ALERT_USER_WITH_PROMPT;
            } else {
                LogUtils.e("Unknown script result 'result' = '" + resultStatus + "'");
                status = Status.UNKNOWN;
            }
            String alertTitle = "";
            String alertMessage = "";
            String alertConfirmButtonLabel = "";
            String alertCancelButtonLabel = "";
            // For any other status the alert fields stay "" even if the JSON contains them.
            if (status == Status.ALERT_USER_WITH_WARNING || status == Status.ALERT_USER_WITH_PROMPT) {
                alertTitle = getTextFromNode(rootNode, "alert_title");
                alertMessage = getTextFromNode(rootNode, "alert_message");
                alertConfirmButtonLabel = getTextFromNode(rootNode, "alert_confirm_button_label");
                alertCancelButtonLabel = getTextFromNode(rootNode, "alert_cancel_button_label");
            }

            return new ScriptResult(status, dataNode, workOrderNode, alertTitle, alertMessage, alertConfirmButtonLabel, alertCancelButtonLabel);
        } else {
            LogUtils.e("Cannot parse script result 'result' = '" + resultNode + "'");
            return new ScriptResult(Status.UNKNOWN, dataNode, workOrderNode);
        }

    }

    /**
     * Returns the field's text, or "" when the key is missing, the value is not a string, or the
     * string is empty; for example {"alert_title": 5} yields "". It never returns null.
     */
    public static String getTextFromNode(JsonNode node, String key) {
        final String result;
        final JsonNode jsonNode = node.get(key);
        if (jsonNode != null && jsonNode.isTextual()) {
            final String value = jsonNode.textValue();
            if (!value.isEmpty()) {
                result = value;
            } else {
                result = "";
            }
        } else {
            result = "";
        }
        return result;
    }

    public Status getStatus() {
        return status;
    }

    public String getAlertTitle() {
        return alertTitle;
    }

    public String getAlertMessage() {
        return alertMessage;
    }

    public String getAlertConfirmButtonLabel() {
        return alertConfirmButtonLabel;
    }

    public String getAlertCancelButtonLabel() {
        return alertCancelButtonLabel;
    }

    /**
     * These four predicates cover SUCCESS, FAIL and the two alert statuses; ERROR and UNKNOWN can
     * only be told apart through getStatus.
     */
    public boolean isSuccess() {
        return Status.SUCCESS == status;
    }

    public boolean isFail() {
        return Status.FAIL == status;
    }

    public boolean isAlertUserWithWarning() {
        return Status.ALERT_USER_WITH_WARNING == status;
    }

    public boolean isAlertUserWithPrompt() {
        return Status.ALERT_USER_WITH_PROMPT == status;
    }

    /**
     * Each call builds a new HashMap holding the same child node instances. A missing or scalar
     * data node gives an empty map, and an array node gives an empty map too because it has no
     * named fields.
     */
    public Map<String, JsonNode> getData() {
        final Map<String, JsonNode> result = new HashMap<>();
        if (dataNode != null && dataNode.isContainerNode()) {
            final Iterator<Map.Entry<String, JsonNode>> iterator = dataNode.fields();
            if (iterator != null) {
                while (iterator.hasNext()) {
                    final Map.Entry<String, JsonNode> entry = iterator.next();
                    result.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return result;
    }

    /**
     * A missing workOrder or workOrderStatus gives null. A present but non-numeric value, such as
     * "7" or JSON null, gives 0 because longValue returns 0 for non-numeric nodes.
     */
    public Long getWorkOrderStatusId() {
        final Long result;
        if (workOrderNode != null) {
            final JsonNode workOrderStatusNode = workOrderNode.get("workOrderStatus");
            if (workOrderStatusNode != null) {
                result = workOrderStatusNode.longValue();
            } else {
                result = null;
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Only a data value that is a plain string is treated as an error message; an object gives
     * null, so one data field serves as either the field map or the error text.
     */
    public String getErrorMessage() {
        final String result;
        if (dataNode != null && dataNode.isTextual()) {
            result = dataNode.textValue();
        } else {
            result = null;
        }
        return result;
    }

    /**
     * The alert strings are left out of this text.
     */
    @Override
    public String toString() {
        return "ScriptResult{" +
                "status=" + status +
                ", dataNode=" + dataNode +
                ", workOrderNode=" + workOrderNode +
                '}';
    }

}
