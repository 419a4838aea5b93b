/*
 * Runs a subclass's JSON web request off the UI thread and turns the outcome into a
 * SimpleTaskResult. The no-argument runTask reads the data server URL and credentials from State,
 * calls the abstract overload, and maps each kind of exception to an error status and, where one
 * is available, a packed UiMessage string. Values reach the JsonDataStore only on success, and the
 * store's return value then becomes the error message. A cancelled task is reported as CANCELLED
 * whatever happened before. toUiMessage builds the title and text shown for missing data fields.
 */
package com.welvavex.unity.ws;

import com.welvavex.common.BaseContext;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.data.Credentials;
import com.welvavex.unity.db.JsonDataStore;
import com.welvavex.util.android.task.SimpleTaskResult;
import com.welvavex.util.android.task.TaskCreateException;
import com.welvavex.util.android.task.TaskIdGenerator;
import com.welvavex.util.android.task.TaskKt;
import com.welvavex.util.android.task.TaskResultStore;
import com.welvavex.util.android.ui.UiMessage;
import com.welvavex.util.android.ws.WebServiceException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;

/**
 * Generic Task that can run off the UI thread and that queries a Json WebServer, passing the results
 * into a JsonDataStore for subsequent processing
 */
abstract public class JsonAsyncTask<T extends IJsonObject> extends TaskKt<SimpleTaskResult> {

    /**
     * May be null, in which case fetched values are dropped.
     */
    private final JsonDataStore<T> jsonDataStore;

    public JsonAsyncTask(String name, TaskIdGenerator generator, TaskResultStore<SimpleTaskResult> resultStore, JsonDataStore<T> jsonDataStore) throws TaskCreateException {
        super(name, generator, resultStore);
        this.jsonDataStore = jsonDataStore;
    }

    @Override
    protected SimpleTaskResult runTask() {
        long start = System.currentTimeMillis();
        WebServiceException.ErrorStatus errorStatus = WebServiceException.ErrorStatus.SUCCESS;
        String errorMessage = null;

        String dataServiceUrl = State.getInstance().getDataServerUrl();
        Credentials credentials = State.getInstance().getCredentials();
        // Starts as an empty list, so values is never null even when the call throws; on failure
        // it is not stored anyway.
        List<T> values = new ArrayList<>();
        try {
            values = runTask(dataServiceUrl, credentials);
        } catch (WebServiceException e) {
            LogUtils.w("Unexpected web service error from " + taskName + " task " + id +
                    ": " + e.getMessage(), e);
            // A WebServiceException keeps its own status and, if it has one, its UiMessage.
            errorStatus = e.getErrorStatus();
            UiMessage uiMessage = e.getUiMessage();
            if (uiMessage != null) {
                errorMessage = uiMessage.packToString();
            }
        } catch (DataValidationException e) {
            LogUtils.e("Data validation error from " + taskName + " task " + id +
                    ": " + e.getMessage(), e);
            // Data validation errors become FAILURE with a message built locally from the missing
            // fields.
            errorStatus = WebServiceException.ErrorStatus.FAILURE;
            UiMessage uiMessage = toUiMessage(baseContext, e);
            errorMessage = uiMessage.packToString();
        } catch (HttpClientErrorException e) {
            LogUtils.e("Http client" +
                    " error from " + taskName + " task " + id +
                    ": " + e.getMessage(), e);
            // 403 maps to FORBIDDEN and 404 to NOT_FOUND; every other client error becomes
            // UNKNOWN. No message is set in any of these cases.
            if (e.getRawStatusCode() == 403) {
                errorStatus = WebServiceException.ErrorStatus.FORBIDDEN;
            } else if (e.getRawStatusCode() == 404) {
                errorStatus = WebServiceException.ErrorStatus.NOT_FOUND;
            } else {
                errorStatus = WebServiceException.ErrorStatus.UNKNOWN;
            }
        } catch (ResourceAccessException e) {
            LogUtils.e("Resource access" +
                    " error from " + taskName + " task " + id +
                    ": " + e.getMessage(), e);
            // Treated as an authorization failure. The cause's status name is compared as text and
            // four known values are copied over; any other value, or a cause of another type,
            // gives UNAUTHORIZED_UNKNOWN.
            if (e.getCause() instanceof WebServiceException) {
                String errorStatusString = ((WebServiceException) e.getCause()).getErrorStatus().toString();
                if (errorStatusString.equals("UNAUTHORIZED_INVALID_CREDENTIALS")) {
                    errorStatus = WebServiceException.ErrorStatus.UNAUTHORIZED_INVALID_CREDENTIALS;
                } else if (errorStatusString.equals("UNAUTHORIZED_DISABLED")) {
                    errorStatus = WebServiceException.ErrorStatus.UNAUTHORIZED_DISABLED;
                } else if (errorStatusString.equals("UNAUTHORIZED_LOCKED")) {
                    errorStatus = WebServiceException.ErrorStatus.UNAUTHORIZED_LOCKED;
                } else if (errorStatusString.equals("UNAUTHORIZED_PASSWORD_EXPIRED")) {
                    errorStatus = WebServiceException.ErrorStatus.UNAUTHORIZED_PASSWORD_EXPIRED;
                } else {
                    errorStatus = WebServiceException.ErrorStatus.UNAUTHORIZED_UNKNOWN;
                }
            } else {
                errorStatus = WebServiceException.ErrorStatus.UNAUTHORIZED_UNKNOWN;
            }
        } catch (Throwable t) {
            LogUtils.e("Unexpected" +
                            " error from " + taskName + " task " + id + ": " + t.getMessage(),
                    t);
            // Catching Throwable means no error escapes the task; it is reported as UNKNOWN with
            // no message.
            errorStatus = WebServiceException.ErrorStatus.UNKNOWN;
        }
        Date end = new Date();
        LogUtils.log(getLogLevel(), "  ...finished " + taskName + " task " + id +
                " (took " + (end.getTime() - start) + " ms)", false);

        // On success the store's return value replaces the message, which is still null at this
        // point.
        if (WebServiceException.ErrorStatus.SUCCESS == errorStatus && jsonDataStore != null) {
            errorMessage = jsonDataStore.storeValues(values);
        }

        // Cancelled?
        if (isCancelled()) {
            // Checked last, so cancellation overrides both success and error statuses, while any
            // message is kept.
            errorStatus = WebServiceException.ErrorStatus.CANCELLED;
        }

        return new SimpleTaskResult(end, errorStatus, errorMessage);
    }

    private static UiMessage toUiMessage(BaseContext context, DataValidationException e) {
        String objectName = e.getObjectName();
        List<String> missingFields = e.getMissingFields();
        return toUiMessage(context, objectName, missingFields);
    }

    /**
     * Exactly one missing field uses the single-field string with that field's name. Any other
     * count, including zero, uses the multi-field string with one bullet line per field. Example:
     * "Name" and "Type" give " • Name\n • Type".
     */
    public static UiMessage toUiMessage(BaseContext context, String objectName, List<String> missingFields) {
        String objectDescription = objectName;

        String title = context.getString(R.string.er_data_field_title);
        String message;
        if (missingFields.size() == 1) {
            String missingField = missingFields.get(0);
            message = context.getString(R.string.er_data_field_missing_single,
                    objectDescription, missingField);
        } else {
            StringBuilder displayNames = new StringBuilder();
            for (String displayName : missingFields) {
                if (displayNames.length() > 0) {
                    displayNames.append("\n");
                }
                displayNames.append(" \u2022 ");
                displayNames.append(displayName);
            }
            message = context.getString(R.string.er_data_field_missing_multi,
                    objectDescription, displayNames.toString());

        }
        return new UiMessage(title, message);
    }

    /**
     * Performs the request; the exceptions it throws are mapped to statuses by the no-argument
     * runTask.
     */
    abstract protected List<T> runTask(String dataServiceUrl, Credentials credentials) throws WebServiceException, DataValidationException;
}
