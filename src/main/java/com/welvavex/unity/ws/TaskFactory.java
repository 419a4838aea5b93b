/*
 * Builds the background tasks for sync with the data server: a server version check, configuration
 * and artifact downloads, user detail and location requests, a sync-complete notice, and the work
 * order push and pull. Most methods pair a JsonDataStore with a JsonAsyncTask. The store's
 * storeValues writes models locally and returns a summary string. The task's runTask calls one
 * endpoint and validates the reply through the getValid helpers at the end. Shared state comes
 * from the State singleton: task IDs, server URL, credentials and the syncing work order IDs. Push
 * and pull request bodies are built from local work orders when the task is created.
 */
package com.welvavex.unity.ws;

import android.util.Log;

import com.welvavex.common.Platform;
import com.welvavex.common.db.DataStoreException;
import com.welvavex.common.db.DatabaseManager;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.model.global.DeviceUsers;
import com.welvavex.common.model.global.OrganisationSsoConfig;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.PrefUtils;
import com.welvavex.common.util.StringUtils;
import com.welvavex.unity.BaseAgoUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.data.Credentials;
import com.welvavex.unity.data.DeviceGlobalData;
import com.welvavex.unity.data.MapGeometry;
import com.welvavex.unity.data.WorkData;
import com.welvavex.unity.db.JsonDataStore;
import com.welvavex.unity.db.SyncSummary;
import com.welvavex.unity.db.TaskPersistence;
import com.welvavex.unity.db.work.AttachmentData;
import com.welvavex.unity.db.work.BaseDomainItem;
import com.welvavex.unity.db.work.DomainItem;
import com.welvavex.unity.json.arcgis.TiledMapDefinitionJson;
import com.welvavex.unity.json.config.DomainJson;
import com.welvavex.unity.json.config.FormDefinitionJson;
import com.welvavex.unity.json.config.GlobalParameterJson;
import com.welvavex.unity.json.config.ModuleIconJson;
import com.welvavex.unity.json.config.OrganisationalUnit;
import com.welvavex.unity.json.config.UserJson;
import com.welvavex.unity.json.config.WorkOrderStatusJson;
import com.welvavex.unity.json.config.WorkOrderTypeJson;
import com.welvavex.unity.json.update.LocationTrackingResponseJson;
import com.welvavex.unity.json.work.FormJson;
import com.welvavex.unity.json.work.PullRequestItemJson;
import com.welvavex.unity.json.work.PullRequestJson;
import com.welvavex.unity.json.work.PullResponseDeleteJson;
import com.welvavex.unity.json.work.PullResponseJson;
import com.welvavex.unity.json.work.PushRequestJson;
import com.welvavex.unity.json.work.PushResponseJson;
import com.welvavex.unity.json.work.WorkOrderJson;
import com.welvavex.unity.model.audit.Audit;
import com.welvavex.unity.model.common.DomainItemClassification;
import com.welvavex.unity.model.common.MapLayer;
import com.welvavex.unity.model.common.Module;
import com.welvavex.unity.model.config.Artifact;
import com.welvavex.unity.model.config.ArtifactKt;
import com.welvavex.unity.model.config.ArtifactType;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.unity.model.forms.DomainValue;
import com.welvavex.util.android.JsonUtils;
import com.welvavex.util.android.task.SimpleTaskResult;
import com.welvavex.util.android.task.Task;
import com.welvavex.util.android.task.TaskCreateException;
import com.welvavex.util.android.task.TaskResultStore;
import com.welvavex.util.android.ui.UiMessage;
import com.welvavex.util.android.ws.HttpWebServiceTask;
import com.welvavex.util.android.ws.JsonWebServiceTask;
import com.welvavex.util.android.ws.WebServiceException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Factory to create the various asynchronous tasks used to support
 * sync features.
 */
public class TaskFactory {


    /**
     * Returns a bare Task rather than a JsonAsyncTask because the reply is a plain string, not a
     * JSON model. runTask fetches util/serverversion from the data server and reports the outcome
     * as a SimpleTaskResult. Its payload is the version text on success and null otherwise.
     * Nothing is written to a database; the caller's TaskResultStore receives the result.
     */
    public static Task<SimpleTaskResult> createServerVersionTask(
            final String taskName,
            final TaskResultStore<SimpleTaskResult> taskResultStore)
            throws TaskCreateException {
        return new Task<SimpleTaskResult>(taskName,
                                          State.getInstance().getTaskIdGenerator(),
                                          taskResultStore) {
            @Override
            protected SimpleTaskResult runTask() {

                // Start time in milliseconds, compared with the end Date below only to log how
                // long the request took.
                long start = System.currentTimeMillis();
                // Read when the task runs, so a data server URL changed after creation is still
                // picked up. The path is appended directly, so the stored URL must end with a
                // slash to form a valid util/serverversion address.
                final String dataServiceUrl = State.getInstance().getDataServerUrl();
                // Anonymous HttpWebServiceTask whose only override is the base URL, so request
                // method, headers and timeouts come from HttpWebServiceTask itself.
                HttpWebServiceTask serverVersionRequestTask = new HttpWebServiceTask(taskName) {

                    @Override
                    protected String getBaseUrl() {
                        return dataServiceUrl + "util/serverversion";
                    }
                };

                // Every branch below assigns status, while payload stays null unless a non-empty
                // version string was received.
                WebServiceException.ErrorStatus status;
                String payload = null;
                try {

                    // All three send arguments are null. The sync-complete task passes credentials
                    // and a body in the second and third positions, so this request goes out
                    // without either.
                    String serverVersionStr = serverVersionRequestTask.send(null,
                            null,
                            null);

                    if (LogUtils.isLoggable(Log.VERBOSE)) LogUtils.v("Received server version string '" + serverVersionStr + "'");

                    // A successful HTTP exchange that returns no text is still reported as
                    // FAILURE, because the caller gets no version to use.
                    if (TextUtils.isEmpty(serverVersionStr)) {
                        LogUtils.e("Unexpected empty version from successful server version request");
                        status = WebServiceException.ErrorStatus.FAILURE;
                    } else {
                        // Strip surrounding quotes from the returned version
                        serverVersionStr = serverVersionStr.trim();
                        // Only a matching pair of quotes is removed, as a JSON string reply would
                        // carry. A reply of "abc" becomes abc, while a reply that starts with a
                        // quote but does not end with one is kept unchanged.
                        if (serverVersionStr.charAt(0) == '"') {
                            if (serverVersionStr.charAt(serverVersionStr.length() - 1) == '"') {
                                serverVersionStr = serverVersionStr.substring(1, serverVersionStr.length() - 1);
                            }
                        }
                        payload = serverVersionStr;
                        status = WebServiceException.ErrorStatus.SUCCESS;
                    }
                }
                catch (WebServiceException e) {
                    // Web service failures keep the status classified by the exception, so the
                    // caller sees its own category rather than a generic one.
                    status = e.getErrorStatus();
                    LogUtils.w("Unexpected web service error from " + this.taskName + " task " + this.id + ": " + e.getMessage(),
                               e);
                }
                catch (Throwable t) {
                    // Any other throwable, including runtime errors from the string handling
                    // above, is reported as UNKNOWN instead of escaping the task.
                    status = WebServiceException.ErrorStatus.UNKNOWN;
                    LogUtils.e("Unexpected error from " + this.taskName + " task " + this.id + ": " + t.getMessage(),
                               t);
                }

                // Cancellation wins over every other outcome, even SUCCESS. The payload is left as
                // it was, so a cancelled result may still carry a version string.
                if (isCancelled()) status = WebServiceException.ErrorStatus.CANCELLED;

                Date end = new Date();
                LogUtils.i("  ...finished " + this.taskName + " task " + this.id + " (took " + (end.getTime() - start) + " ms)");

                // The end time doubles as the result timestamp, so it matches the duration logged
                // above.
                return new SimpleTaskResult(end, status, payload);
            }
        };
    }

    /**
     * Creates a new task to access the shared parameter list for organisation downloaded from
     * the data server. On success the parameters are stored in the application config database.
     *
     * @param taskName name task for logging and notification
     * @param taskResultStore task result handler
     * @return global parameter list task
     * @throws TaskCreateException if the task will not run
     */
    public static Task<SimpleTaskResult> createGlobalParameterListTask(
            final String taskName,
            TaskResultStore<SimpleTaskResult> taskResultStore)
            throws TaskCreateException {

        // Stores each downloaded parameter with ConfigData.insertGlobalParameter and collects the
        // row IDs. The leading true sits where the form definition and basemap tasks pass their
        // tempDb flag, so these rows go to the temporary config store. Inserts returning -1 are
        // dropped: three parameters with one failed insert yield a two-ID string.
        JsonDataStore<GlobalParameterJson> jsonDataStore = new JsonDataStore<GlobalParameterJson>() {
            @Override
            public String storeValues(List<GlobalParameterJson> newGlobalParameters) {
                List<Long> ids = new ArrayList<>();
                for (GlobalParameterJson newGlobalParameter : newGlobalParameters) {
                    long id = ConfigData.insertGlobalParameter(true, newGlobalParameter);
                    if (id != -1L) {
                        ids.add(id);
                    }
                }
                return StringUtils.longListToString(ids);
            }
        };

        // The anonymous JsonAsyncTask receives the task ID generator, result store and data store.
        // Its runTask only has to fetch and validate the list, and the list's element type is the
        // one storeValues accepts.
        return new JsonAsyncTask<GlobalParameterJson>(taskName,
                                                      State.getInstance().getTaskIdGenerator(),
                                                      taskResultStore,
                                                      jsonDataStore) {
            @Override
            protected List<GlobalParameterJson> runTask(String dataServiceUrl,
                                                           Credentials credentials)
                    throws WebServiceException, DataValidationException {

                Map<String, String> queryParams = new HashMap<>();
                // The platform query parameter carries the numeric ID of the running platform's
                // name, as in the module, icon, push, pull and artifact requests.
                queryParams.put("platform", String.valueOf(
                        Platform.getInstance().getPlatformName().getId()));

                JsonModelTask<GlobalParameterJson> task = new JsonModelTask<>(GlobalParameterJson.class,
                                                                              taskName,
                                                                              dataServiceUrl,
                                                                              "globalparameters",
                                                                              credentials);

                // Every item is validated before the list is returned. One invalid parameter
                // throws DataValidationException, and none of the list is returned.
                return getValidModelList(queryParams, task, null, 0L);
            }
        };
    }

    /**
     * Creates a new task to access the shared domain value list for organisation downloaded from
     * the data server. On success the parameters are stored in the  config database.
     *
     * @param taskName name of the task for logging and notification
     * @param taskResultStore  task result handler
     * @return domain list task
     * @throws TaskCreateException if the task will not run
     */
    public static Task<SimpleTaskResult> createDomainListTask(
            final String taskName,
            TaskResultStore<SimpleTaskResult> taskResultStore,
            final List<Long> moduleIds)
            throws TaskCreateException {

        // Inserts all domain value trees inside one callInTransaction on config_temp.db, so the
        // inserts share a transaction. Each successful insert adds a placeholder 0L instead of a
        // row ID, so the returned string only conveys how many domains were stored: three
        // successes give three zeros. Any exception is logged and rethrown as a RuntimeException,
        // escaping storeValues.
        JsonDataStore<DomainJson> jsonDataStore = new JsonDataStore<DomainJson>() {
            @Override
            public String storeValues(List<DomainJson> newDomains) {
                final List<Long> ids = new ArrayList<>();
                try {
                    DatabaseManager.getInstance().get("config_temp.db").callInTransaction(() -> {
                        for (DomainJson newDomain : newDomains) {
                            if (ConfigData.insertDomainValueTrees(true, newDomain)) {
                                ids.add(0L);
                            }
                        }
                        return null;
                    });
                } catch (Exception e) {
                    LogUtils.e("ERROR: inserting domain values", e);
                    throw new RuntimeException(e);
                }
                return StringUtils.longListToString(ids);
            }
        };

        return new JsonAsyncTask<DomainJson>(taskName,
                                                      State.getInstance().getTaskIdGenerator(),
                                                      taskResultStore,
                                                      jsonDataStore) {
            @Override
            protected List<DomainJson> runTask(String dataServiceUrl,
                                               Credentials credentials)
                    throws WebServiceException, DataValidationException {

                // With no module IDs no request is made and an empty list is returned, leaving
                // nothing to store.
                if (moduleIds.isEmpty()) {
                    return new ArrayList<>();
                }

                Map<String, String> queryParams = new HashMap<>();
                // Module IDs go to the server as applicationIds, in the string form produced by
                // StringUtils.longListToString, the same helper used for stored ID lists.
                queryParams.put("applicationIds", StringUtils.longListToString(moduleIds));

                // The model type is DomainValue, not DomainJson. The endpoint returns values
                // grouped by domain name, and DomainJson objects are assembled from those groups
                // below.
                JsonModelTask<DomainValue> task = new JsonModelTask<>(DomainValue.class,
                        taskName,
                        dataServiceUrl,
                        "applications/domains",
                        credentials);

                List<DomainJson> results = new ArrayList<>();

                // The reply is a map from domain name to its values, each value already validated
                // by getValidModelMapOfArray. For a reply with the keys Colour and Size, two
                // DomainJson objects are built, named Colour and Size. A null map leaves the list
                // empty.
                Map<String, List<DomainValue>> domainJsonMap = getValidModelMapOfArray(queryParams, task, null, 0L);

                if (domainJsonMap != null) {
                    for (Map.Entry<String, List<DomainValue>> entry : domainJsonMap.entrySet()) {
                        String name = entry.getKey();
                        List<DomainValue> domainValues = entry.getValue();
                        DomainJson domainJson = new DomainJson();
                        domainJson.setName(name);
                        domainJson.setDomainValues(domainValues);
                        // The assembled DomainJson is validated again as a whole. A failure throws
                        // DataValidationException out of runTask and discards every domain built
                        // so far.
                        domainJson.validate();
                        results.add(domainJson);
                    }
                }

                return results;
            }
        };

    }


    /**
     * Creates a new task to download the list of modules available for the current device organisation.
     * On success the modules are stored in the application config database.
     *
     * @param taskName name task for logging and notification
     * @param taskResultStore task result handler
     * @param applicationIds application identifiers to download. Should be null to download all
     *                       user's application
     * @return Module list task
     * @throws TaskCreateException if the task will not run
     */
    public static Task<SimpleTaskResult> createModuleListTask(
            final String taskName,
            TaskResultStore<SimpleTaskResult> taskResultStore,
            final long userId,
            final Collection<Long> applicationIds)
            throws TaskCreateException {

        // Drops modules whose status differs from Module.MODULE_PUBLISHED_STATUS, removing them
        // from the passed-in list itself, then inserts the rest with insertModuleTrees for userId.
        // A mismatch between the inserted IDs and the remaining count is logged but does not stop
        // the IDs being returned. For example, 5 downloaded modules with 1 unpublished expects 4
        // IDs.
        JsonDataStore<Module> jsonDataStore = new JsonDataStore<Module>() {
            @Override
            public String storeValues(List<Module> newModules) {

                // Filtering modules that are not in published status
                ArrayList<Module> removeUnPublishedModules = new ArrayList<>();
                for(Module module : newModules) {
                    if (!module.getStatus().equals(Module.MODULE_PUBLISHED_STATUS)) {
                        LogUtils.i("Removing module " + module.getDescription() + " as it is not in published state");
                        removeUnPublishedModules.add(module);
                    }
                }
                // Unpublished modules are collected first and removed after the loop, because
                // removing from newModules while iterating it with for-each would throw
                // ConcurrentModificationException.
                newModules.removeAll(removeUnPublishedModules);

                Set<Long> ids = ConfigData.insertModuleTrees(true, newModules, userId);

                // Verify
                if (ids.size() != newModules.size()) LogUtils.e("DB error inserting modules. " + newModules.size() + " expected but " +
                                               ids.size() + " added");

                return StringUtils.longListToString(ids);

            }
        };


        return new JsonAsyncTask<Module>(taskName,
                                                    State.getInstance().getTaskIdGenerator(),
                                                    taskResultStore,
                                                    jsonDataStore) {
            @Override
            protected List<Module> runTask(String dataServiceUrl,
                                                   Credentials credentials) throws WebServiceException,
                    DataValidationException {

                Map<String, String> queryParams = new HashMap<>();
                queryParams.put("platform", String.valueOf(
                        Platform.getInstance().getPlatformName().getId()));

                List<Module> result;
                // A null collection selects one request for all of the user's applications. A
                // non-null collection, even an empty one, makes one request per ID in turn, so an
                // empty collection downloads nothing. A failure on any ID throws out of runTask,
                // losing the modules already fetched.
                if (applicationIds != null) {
                    result = new ArrayList<>();
                    LogUtils.i("Downloading selected applications: " + applicationIds.size());
                    for (Long applicationId : applicationIds) {
                        LogUtils.i("  Downloading application: " + applicationId);
                        JsonModelTask<Module> task = new JsonModelTask<>(Module.class,
                                taskName,
                                dataServiceUrl,
                                "applications/" + applicationId,
                                credentials);

                        // Each application is fetched from applications/{id} and validated on its
                        // own, all with the same platform query parameter.
                        Module tmpResult = getValidModel(queryParams, task, null, 0L);
                        result.add(tmpResult);
                    }
                } else {
                    LogUtils.i("Downloading all user applications.");
                    JsonModelTask<Module> task = new JsonModelTask<>(Module.class,
                            taskName,
                            dataServiceUrl,
                            "useraccounts/@me/applications/",
                            credentials);

                    result = getValidModelList(queryParams, task, null, 0L);
                }

                if (LogUtils.isLoggable(Log.DEBUG)) LogUtils.d("Found " + result.size() + " Android module(s)");

                return result;
            }
        };
    }

    /**
     * Creates a new task to access the details of the specific work order
     * type downloaded from the data server. On success the work order type is stored in the
     * application config database.
     *
     * @param taskResultStore task result handler
     * @return  task
     * @throws TaskCreateException if the task will not run
     */
    public static Task<SimpleTaskResult> createWorkOrderTypeTask(
            final String taskName,
            TaskPersistence taskResultStore,
            final long workOrderTypeId)
            throws TaskCreateException {

        // Stores the downloaded type trees in the temporary config store. The check passes if the
        // requested workOrderTypeId is among the stored IDs. Its log message reports list and ID
        // counts rather than naming the missing type.
        JsonDataStore<WorkOrderTypeJson> jsonDataStore = new JsonDataStore<WorkOrderTypeJson>() {

            @Override
            public String storeValues(List<WorkOrderTypeJson> newWorkOrderTypes) {

                Set<Long> ids = ConfigData.insertWorkOrderTypeTree(true, newWorkOrderTypes);

                // Verify
                if (!ids.contains(workOrderTypeId)) LogUtils.e("DB error inserting work order types. " + newWorkOrderTypes.size() +
                                                  " expected but " +
                                                  ids.size() + " added");

                return StringUtils.longListToString(ids);
            }
        };


        return new JsonAsyncTask<WorkOrderTypeJson>(taskName,
                                                    State.getInstance().getTaskIdGenerator(),
                                                    taskResultStore,
                                                    jsonDataStore) {
            @Override
            protected List<WorkOrderTypeJson> runTask(String dataServiceUrl,
                                                      Credentials credentials) throws WebServiceException,
                    DataValidationException {


                // The Accept header asks the endpoint for version 2.0 of its JSON representation.
                // It is set after the base setupConnection so it replaces any Accept value set
                // there.
                JsonModelTask<WorkOrderTypeJson> task = new JsonModelTask<WorkOrderTypeJson>(WorkOrderTypeJson.class,
                        taskName,
                        dataServiceUrl,
                        "workordertypes/" + workOrderTypeId,
                        credentials) {
                    @Override
                    protected void setupConnection(HttpURLConnection connection) {
                        super.setupConnection(connection);
                        connection.setRequestProperty("Accept",
                                "application/json;version=2.0");

                    }
                };

                // No query parameters are sent, because the type ID is part of the path.
                WorkOrderTypeJson result = getValidModel(null, task, null, 0L);


                if (LogUtils.isLoggable(Log.DEBUG)) {
                    LogUtils.d("Found work order type: " +
                            result.getId() +
                            " " +
                            result.getDescription());
                }

                List<WorkOrderTypeJson> resultList = new ArrayList<>();

                // The embedded form definition is written through
                // DomainItemClassification.updateFormDefinition here, inside runTask, before the
                // list reaches storeValues. The leading true is in the same position as the
                // temporary-store flag of the config inserts.
                if (result != null) {
                    resultList.add(result);
                    DomainItemClassification.updateFormDefinition(true, result.getFormDefinition(), result.getId());
                }

                return resultList;
            }
        };

    }

    /**
     * Creates a new task to download the icons for a given module available.
     * On success the module icons are stored in the application config database.
     *
     * @param taskName name task for logging and notification
     * @param taskResultStore task result handler
     * @return module icons task
     * @throws TaskCreateException if the task will not run
     */
    public static Task<SimpleTaskResult> createModuleIconTask(final long moduleId,
                                                              final String taskName,
                                                              TaskResultStore<SimpleTaskResult> taskResultStore)
            throws TaskCreateException {
        // Stores each icon against the moduleId captured from the factory arguments, keeping only
        // inserts that did not return -1.
        JsonDataStore<ModuleIconJson> jsonDataStore = new JsonDataStore<ModuleIconJson>() {
            @Override
            public String storeValues(List<ModuleIconJson> newIconJsons) {
                List<Long> ids = new ArrayList<>();
                for (ModuleIconJson newIconJson : newIconJsons) {
                    long id = ConfigData.insertModuleIcon(true, newIconJson, moduleId);
                    if (id != -1L) {
                        ids.add(id);
                    }
                }
                return StringUtils.longListToString(ids);
            }
        };


        return new JsonAsyncTask<ModuleIconJson>(taskName,
                                                State.getInstance().getTaskIdGenerator(),
                                                taskResultStore,
                                                jsonDataStore) {
            @Override
            protected List<ModuleIconJson> runTask(String dataServiceUrl, Credentials credentials)
                    throws WebServiceException, DataValidationException {

                Map<String, String> queryParams = new HashMap<>();
                queryParams.put("platform", String.valueOf(
                        Platform.getInstance().getPlatformName().getId()));

                JsonModelTask<ModuleIconJson> task = new JsonModelTask<>(ModuleIconJson.class,
                                                                              taskName,
                                                                              dataServiceUrl,
                                                                              "applications/" + moduleId + "/icon",
                                                                              credentials);

                // The single icon is wrapped in a list to fit the list-based JsonAsyncTask shape.
                // A null model yields an empty list and nothing to store.
                List<ModuleIconJson> results = new ArrayList<>();
                ModuleIconJson moduleIcon = getValidModel(queryParams, task, null, 0L);
                if (moduleIcon != null) {
                    results.add(moduleIcon);
                }
                return results;
            }
        };
    }

    /**
     * Creates a new task to access the details of the specific work order
     * type form definitions downloaded from the data server. On success the definition is stored in the
     * application config database.
     *
     * @param taskResultStore task result handler
     * @return form definition task
     * @throws TaskCreateException if the task will not run
     */
    public static Task<SimpleTaskResult> createWorkOrderFormDefinitionTask(
            final String taskName,
            TaskResultStore<SimpleTaskResult> taskResultStore,
            final long formDefinitionId,
            final boolean tempDb)
            throws TaskCreateException {

        // Inactive form definitions are skipped with a warning. Active ones go to the temporary or
        // main store depending on the tempDb flag given to the factory, and only IDs other than -1
        // are returned.
        JsonDataStore<FormDefinitionJson> jsonDataStore = new JsonDataStore<FormDefinitionJson>() {
            @Override
            public String storeValues(List<FormDefinitionJson> newFormDefinitions) {
                List<Long> ids = new ArrayList<>();
                for (FormDefinitionJson newFormDefinition : newFormDefinitions) {
                    if (!newFormDefinition.isActive()) {
                        LogUtils.w("Ignoring inactive form definition " + newFormDefinition);
                        continue;
                    }

                    long id = ConfigData.insertFormDefinitionTree(tempDb, newFormDefinition);
                    if (id != -1L) {
                        ids.add(id);
                    }
                }
                return StringUtils.longListToString(ids);
            }
        };


        return new JsonAsyncTask<FormDefinitionJson>(taskName,
                State.getInstance().getTaskIdGenerator(),
                taskResultStore,
                jsonDataStore) {
            @Override
            protected List<FormDefinitionJson> runTask(String dataServiceUrl, Credentials credentials)
                    throws WebServiceException, DataValidationException {

                // An empty map, not null, is passed; the definition ID travels in the path.
                Map<String, String> queryParams = new HashMap<>();

                JsonModelTask<FormDefinitionJson> task = new JsonModelTask<>(FormDefinitionJson.class,
                        taskName,
                        dataServiceUrl,
                        "formdefinitions/" + formDefinitionId,
                        credentials);

                List<FormDefinitionJson> results = new ArrayList<>();
                FormDefinitionJson formDefinition = getValidModel(queryParams, task, null, 0L);
                if (formDefinition != null) {
                    results.add(formDefinition);
                }
                return results;
            }
        };
    }


    /**
     * Creates a new task to download the allowable list of statuses that
     * we can set a work order details. On success the values are stored in the
     * application config database.
     *
     * @param taskName name task for logging and notification
     * @param taskResultStore task result handler
     * @return status list task
     * @throws TaskCreateException if the task will not run
     */
    public static Task<SimpleTaskResult> createStatusListTask(
            final String taskName,
            TaskResultStore<SimpleTaskResult> taskResultStore)
            throws TaskCreateException {

        // Follows the same pattern as the other config stores: insert each status into the
        // temporary store, skip the -1 failures and return the remaining IDs.
        JsonDataStore<WorkOrderStatusJson> jsonDataStore = new JsonDataStore<WorkOrderStatusJson>() {
            @Override
            public String storeValues(List<WorkOrderStatusJson> newWorkOrderStatusList) {
                List<Long> ids = new ArrayList<>();
                for (WorkOrderStatusJson newWorkOrderStatusJson : newWorkOrderStatusList) {
                    long id = ConfigData.insertWorkOrderStatus(true, newWorkOrderStatusJson);
                    if (id == -1L) continue;
                    ids.add(id);
                }
                return StringUtils.longListToString(ids);
            }
        };

        return new JsonAsyncTask<WorkOrderStatusJson>(taskName,
                                                      State.getInstance().getTaskIdGenerator(),
                                                      taskResultStore,
                                                      jsonDataStore) {
            @Override
            protected List<WorkOrderStatusJson> runTask(String dataServiceUrl,
                                                        Credentials credentials) throws WebServiceException,
                    DataValidationException {

                Map<String, String> queryParams = new HashMap<>();

                // The statuses endpoint is fetched with no query parameters, as a list validated
                // item by item.
                JsonModelTask<WorkOrderStatusJson> task = new JsonModelTask<>(WorkOrderStatusJson.class,
                        taskName,
                        dataServiceUrl,
                        "workorderstatuses",
                        credentials);
                return getValidModelList(queryParams, task, null, 0L);
            }
        };
    }

    /**
     * Creates a task to send the last known location to the Unity server.
     *
     * @param taskName name for logging and notification
     * @param taskResultStore task result handler
     * @param geometry the location geometry, may be null
     * @return location task
     * @throws TaskCreateException if the task will not run
 */
    public static Task<SimpleTaskResult> createLocationTrackingTask(
            final String taskName,
            TaskResultStore<SimpleTaskResult> taskResultStore,
            MapGeometry geometry)
            throws TaskCreateException {

        // The reply is only checked, never stored, so storeValues always returns null.
        JsonDataStore<LocationTrackingResponseJson> jsonDataStore = new JsonDataStore<LocationTrackingResponseJson>() {
            @Override
            public String storeValues(List<LocationTrackingResponseJson> newLocationTrackingResponseList) {
                // Response data is not stored
                return null;
            }
        };

        JsonAsyncTask<LocationTrackingResponseJson> asyncTask = new JsonAsyncTask<LocationTrackingResponseJson> (taskName,
                                                                                                                                 State.getInstance().getTaskIdGenerator(),
                                                                                                                                 taskResultStore,
                                                                                                                                 jsonDataStore) {
            @Override
            protected List<LocationTrackingResponseJson> runTask(String dataServiceUrl, Credentials credentials)
                    throws WebServiceException, DataValidationException {

                Map<String, String> queryParams = new HashMap<>();
                // Both parameters are put even when their value is null. Patch carries no value,
                // and lastKnownLocation is null when no geometry was given.
                queryParams.put("patch", null);
                queryParams.put("lastKnownLocation", geometry == null ? null : geometry.formatJsonGeometry());

                // Overriding getRequestMethod turns the request into a PUT on the user's own
                // account. The location travels in the query string, and the null body passed to
                // getValidModel means no request body.
                JsonModelTask<LocationTrackingResponseJson> task = new JsonModelTask<LocationTrackingResponseJson>(LocationTrackingResponseJson.class,
                        taskName,
                        dataServiceUrl,
                        "useraccounts/@me",
                        credentials) {
                    @Override
                    protected String getRequestMethod() {
                        return "PUT";
                    }
                };

                List<LocationTrackingResponseJson> results = new ArrayList<>();
                // The validated reply is wrapped in a list so it flows through the same
                // JsonAsyncTask and data store path as the downloads.
                LocationTrackingResponseJson response = getValidModel(queryParams, task, null, 0L);
                results.add(response);
                return results;
            }
        };

        return asyncTask;
    }

    public static Task<SimpleTaskResult> createDownloadUserDetailFromTokenTask(
        final String taskName,
        TaskResultStore<SimpleTaskResult> taskResultStore)
        throws TaskCreateException {

        // Only the first user of the list is used. A non-null getOauthIdp selects the SSO branch.
        // The value must be a decimal number, because it is parsed with Long.parseLong and
        // compared with each SSO configuration of the current organisation.
        JsonDataStore<UserJson> jsonDataStore = newUserList -> {
            if (!newUserList.isEmpty()) {
                UserJson userJson = newUserList.get(0);
                //user is using organisation defined provider to login
                if (userJson.getOauthIdp() != null) {
                    String organisationName = DeviceGlobalData.INSTANCE.getOrganisationName();
                    List<OrganisationSsoConfig> organisationSsoConfigs = DeviceGlobalData.INSTANCE.getOrganisationSsoConfig(organisationName);
                    for (OrganisationSsoConfig organisationSsoConfig : organisationSsoConfigs) {
                        // On the first matching configuration, the code sets the login
                        // preferences, the provider name saved for the preferred organisation, the
                        // support refresh token and then a new support credential, in that order,
                        // and the search stops. If no configuration matches, none of these change.
                        if (organisationSsoConfig.getIdpId() == Long.parseLong(userJson.getOauthIdp())) {
                            State.getInstance().setLoginPrefs("Arcgis Online", organisationSsoConfig.getProviderName());
                            DeviceUsers.Companion.updateSsoProviderNameForOrg(
                                    PrefUtils.getInstance().getStringPref(State.Prefs.pk_login_organisation.name(), null)
                                    , organisationSsoConfig.getProviderName()
                            );
                            BaseAgoUtils.getInstance().setSupportRefreshToken(userJson.getOauthRefreshToken());
                            BaseAgoUtils.getInstance().createSupportCredential();
                            break;
                        }
                    }
                } else {
                    // Without an identity provider the login preferences are set to Unity, with no
                    // provider name.
                    State.getInstance().setLoginPrefs("Unity", null);
                }

                // Clear the stored password
                State.getInstance().setPassword(null);
                return String.valueOf(userJson.getId());
            }
            return null;
        };

        JsonAsyncTask<UserJson> asyncTask = new JsonAsyncTask<UserJson> (taskName,
                State.getInstance().getTaskIdGenerator(),
                taskResultStore,
                jsonDataStore) {
            @Override
            protected List<UserJson> runTask(String dataServiceUrl, Credentials credentials)
                    throws WebServiceException, DataValidationException {

                Map<String, String> queryParams = new HashMap<>();

                // Uses JsonWebServiceTask directly instead of JsonModelTask. It passes the token
                // from TokenManager rather than the credentials handed to runTask, and -1L where
                // the basemap task passes its own task ID.
                JsonWebServiceTask<UserJson> task = new JsonWebServiceTask<UserJson>(UserJson.class,
                        taskName,
                        dataServiceUrl,
                        "useraccounts/@me",
                        null,
                        TokenManager.getInstance().getToken(),
                        -1L) {
                    @Override
                    protected String getRequestMethod() {
                        return "GET";
                    }
                };
                List<UserJson> results = new ArrayList<>();
                UserJson user = getValidModel(queryParams, task, null, 0L);
                if (user != null) {
                    results.add(user);
                }
                return results;
            }
        };
        return asyncTask;
    }


    /**
     * Fetches definition for an online basemap from an ArcGIS web service.
     * On success the basemap definition is stored in the config database.
     *
     * @param taskResultStore Task result handler, will be called upon error or completion.
     * @param taskName name for debug and UI.
     * @param authToken Authorisation token, required if service is secure (otherwise should be null)
     * @param tempDb store in temp database for checking during discovery workflow
     * @return fetch map service definition task
     * @throws TaskCreateException if task will not run
     */
    public static Task<SimpleTaskResult> createOnlineBasemapDefinitionTask(
                                                                   final String basemapUrl,
                                                                   final String taskName,
                                                                   TaskResultStore<SimpleTaskResult> taskResultStore,
                                                                   final String authToken,
                                                                   final MapLayer basemapLayer,
                                                                   final Boolean tempDb)
            throws TaskCreateException {

        // Result IDs are list positions, not row IDs, and storing stops at the first failed
        // insert. With three definitions where the second fails, only 0 is returned and the third
        // is never tried.
        JsonDataStore<TiledMapDefinitionJson> jsonDataStore = new JsonDataStore<TiledMapDefinitionJson>() {
            @Override
            public String storeValues(List<TiledMapDefinitionJson> newTiledMapDefinitions) {
                List<Long> ids = new ArrayList<>();
                for (int i=0; i<newTiledMapDefinitions.size(); i++) {
                    TiledMapDefinitionJson tiledMapDefinitionJson = newTiledMapDefinitions.get(i);
                    boolean inserted = ConfigData.insertOnlineBasemapDefinition(tempDb, tiledMapDefinitionJson);
                    if (!inserted) break;
                    ids.add((long) i);
                }
                return StringUtils.longListToString(ids);
            }
        };


        return new JsonAsyncTask<TiledMapDefinitionJson>(taskName,
                                                         State.getInstance().getTaskIdGenerator(),
                                                         taskResultStore,
                                                         jsonDataStore) {
            @Override
            protected List<TiledMapDefinitionJson> runTask(String dataServiceUrl, Credentials credentials)
                    throws WebServiceException, DataValidationException {

                // f=json asks the ArcGIS REST endpoint for a JSON reply. The token is added only
                // when a non-empty one was supplied.
                Map<String, String> queryParams = new HashMap<>();
                queryParams.put("f", "json");
                if (!TextUtils.isEmpty(authToken)) queryParams.put("token", authToken);

                // The basemap URL itself is the base, with an empty path, and the task's own ID is
                // passed. The reply is read with getJsonObjectResponse instead of getValidModel,
                // so validation failures can be handled below.
                JsonWebServiceTask<TiledMapDefinitionJson> task =
                    new JsonWebServiceTask<TiledMapDefinitionJson>(TiledMapDefinitionJson.class,
                                                                   taskName,
                                                                   basemapUrl,
                                                                   "",
                                                                   null,
                                                                   authToken,
                                                                   this.id);

                List<TiledMapDefinitionJson> results = new ArrayList<>();
                TiledMapDefinitionJson model = task.getJsonObjectResponse(queryParams, null, 0L);
                try {
                    // The URL is copied onto the model before validate, so the stored definition
                    // keeps the address it was fetched from.
                    model.setBasemapUrl(basemapUrl);
                    model.validate();
                    results.add(model);
                }catch (DataValidationException exception){
                    // A failed validation is tolerated only when the basemap's map service is both
                    // IdP-enabled and secured; then a warning is logged and an empty list
                    // returned. Otherwise the exception propagates and the task fails.
                    if(!basemapLayer.getMapService().isIdpEnabled() || !basemapLayer.getMapService().isSecured()){
                        throw exception;
                    }
                    LogUtils.w("Ignoring ... Failed to fetch basemap " + basemapUrl);
                }
                return results;
            }
        };
    }


    /**
     * Creates a task to notify the data server that data for work order IDs have been completely
     * received and downloaded.
     *
     * @param taskResultStore task result handler
     * @param syncingWorkOrderIds the list of work order IDs tobe notified
     * @return sync Complete task
     * @throws TaskCreateException if the task will not run
     */
    public static Task<SimpleTaskResult> createSyncCompleteTask (
            final String taskName,
            TaskResultStore<SimpleTaskResult> taskResultStore,
            final Set<Long> syncingWorkOrderIds)
            throws TaskCreateException {

        // Posts the IDs of the work orders whose data has been received to
        // workorders/synccomplete, as a JSON array body with the current credentials. Unlike the
        // JsonAsyncTask-based tasks it stores nothing; the server's reply text becomes the result
        // payload.
        return new Task<SimpleTaskResult>(taskName,
                                          State.getInstance().getTaskIdGenerator(),
                                          taskResultStore) {
            @Override
            protected SimpleTaskResult runTask() {
                // URL and credentials are read when the task runs, so values set after creation
                // are used.
                final String dataServiceUrl = State.getInstance().getDataServerUrl();
                final Credentials credentials = State.getInstance().getCredentials();

                HttpWebServiceTask task = new HttpWebServiceTask("syncComplete") {
                        @Override
                        protected String getBaseUrl() {
                            return dataServiceUrl + "workorders/synccomplete";
                        }

                        @Override
                        protected String getRequestMethod() {
                            return "POST";
                        }

                    @Override
                    protected void setupConnection(HttpURLConnection connection) {
                        super.setupConnection(connection);

                        connection.setRequestProperty("Content-Type",
                                "application/json");
                    }
                };

                WebServiceException.ErrorStatus status = WebServiceException.ErrorStatus.SUCCESS;
                String result = null;
                try {
                    // The set is serialised as a JSON array in its own iteration order; for
                    // example, the IDs 12 and 40 become [12,40].
                    String workOrderIdsStr = JsonUtils.generateJson(syncingWorkOrderIds);
                    result = task.send(null, credentials, workOrderIdsStr);
                } catch (WebServiceException wse) {
                    // Web service errors keep their own status and are not logged here. Any other
                    // exception, including an IOException from serialising the IDs, is logged and
                    // reported as UNKNOWN.
                    status = wse.getErrorStatus();
                } catch (Exception e) {
                    LogUtils.e(e.getMessage(), e);
                    status = WebServiceException.ErrorStatus.UNKNOWN;
                }

                // There is no cancellation check here, so a cancelled run still reports the status
                // of the send.
                return new SimpleTaskResult(new Date(), status, result);
            }
        };
    }

    /**
     * Walks a work order tree taken from a push request and marks as SYNCED the attachments of the
     * order and of each of its forms. It then recurses into child work orders and every non-null
     * related item array, so nested trees are covered too. A null work order does nothing.
     */
    private static void setAttachmentSyncStatus(WorkOrderJson workOrderJson) {
        if (workOrderJson != null) {
            if (workOrderJson.getAttachments() != null) {
                setAttachmentSyncStatus(workOrderJson.getAttachments());
            }

            for (FormJson formJson : workOrderJson.getForms()) {
                setAttachmentSyncStatus(formJson.getAttachments());
            }

            if (workOrderJson.getChildren() != null) {
                for (final WorkOrderJson child : workOrderJson.getChildren()) {
                    setAttachmentSyncStatus(child);
                }
            }

            if (workOrderJson.get_relatedItems() != null) {
                for (final WorkOrderJson[] relatedItems : workOrderJson.get_relatedItems().values()) {
                    if (relatedItems != null) {
                        for (final WorkOrderJson relatedItem : relatedItems) {
                            setAttachmentSyncStatus(relatedItem);
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates each attachment by its ID and file global ID; a null list is skipped.
     */
    private static void setAttachmentSyncStatus(List<AttachmentData> attachments) {
        if (attachments != null) {
            for (final AttachmentData attachmentData : attachments) {
                LogUtils.i("Updating attachment unity sync status to SYNCED: " + attachmentData);
                AttachmentData.updateUnitySyncStatus(
                        attachmentData.getId(), attachmentData.getFileGlobalId(), AttachmentData.SyncStatus.SYNCED);
            }
        }
    }

    /**
     * Pushes locally modified work orders to the data server with a PUT on workorders and applies
     * the server's reply. Negative local IDs of new work orders, addresses and forms are replaced
     * with server IDs, audit IDs are remapped, and pushed attachments are marked SYNCED. The
     * result payload is null on full success, otherwise a packed UiMessage describing the first
     * failure.
     */
    public static Task<SimpleTaskResult> createWorkOrderPushTask(
            final String taskName,
            TaskResultStore<SimpleTaskResult> taskResultStore,
            final Collection<Long> modifiedWorkOrderIds)
            throws TaskCreateException {

        // The request is built once, here, when the task is created, so later local changes are
        // not included. storeValues looks up pushed work orders in this same snapshot.
        final PushRequestJson workOrderPushRequest = createWorkOrderPushRequest(modifiedWorkOrderIds);

        // Filled by runTask with the request body and read by storeValues to log the request when
        // the push reports an error; it is the link between the two anonymous classes.
        final StringBuilder bodyForLoggingOnError = new StringBuilder();

        JsonDataStore<PushResponseJson> jsonDataStore = new JsonDataStore<PushResponseJson>() {
                    @Override
                    public String storeValues(List<PushResponseJson> newWorkOrderPushResponse) {
                        if (LogUtils.isLoggable(Log.DEBUG)) {
                            PushResponseJson[] pushResponseJsonArr = new PushResponseJson[newWorkOrderPushResponse.size()];
                            pushResponseJsonArr = newWorkOrderPushResponse.toArray(pushResponseJsonArr);
                            try {
                                LogUtils.d("Work order push response: ");
                                String jsonStr = JsonUtils.generateJson(pushResponseJsonArr);
                                LogUtils.d(jsonStr);
                            } catch (IOException e) {
                                LogUtils.e("Unexpected IOException writing JSON for work order push response",
                                        e);
                            }
                        }

                        StringBuilder msg = new StringBuilder();
                        String payload = null;

                        // Update any added IDs
                        Set<Long> syncingWorkOrderIds = State.getInstance().getSyncingWorkOrderIds();
                        // Maintain list of remapped addresses and forms to prevent multiple update attempts
                        Set<Long> remappedAddresses = new HashSet<>();
                        Set<Long> remappedForms = new HashSet<>();
                        for (PushResponseJson workOrderPushResponse : newWorkOrderPushResponse) {

                            Long newWorkOrderId = workOrderPushResponse.getId();
                            Long oldWorkOrderId = workOrderPushResponse.getOldId();
                            String newExternalId = workOrderPushResponse.getExternalId();
                            Integer status = workOrderPushResponse.getStatus();
                            Map<Long, Long> formIdMap = workOrderPushResponse.getFormIdMap();
                            Map<Long, Long> addressIdMap = workOrderPushResponse.getAddressIdMap();
                            Map<Long, Long> auditIdMap = workOrderPushResponse.getAudits();

                            // msg gathers a compact summary per work order for logging, such as
                            // {"id":101,"oldId":-3,"status":201}, {"id":55,"status":200}; oldId is
                            // left out when absent.
                            if (msg.length() > 0) msg.append(", ");
                            String woStr = "{\"id\":" + newWorkOrderId +
                                    (oldWorkOrderId == null ? "" : ",\"oldId\":" + oldWorkOrderId) +
                                    ",\"status\":" + status +
                                    "}";
                            msg.append(woStr);

                            String workOrderDesc = workOrderPushResponse.toString();

                            // Only a status from 200 to 299 counts as success, matching HTTP
                            // success codes; a null status falls into the error branch.
                            if ((status != null) &&
                                (status >= 200) && (status < 300)) {

                                // Update local work order ID to the one assigned by the server for new items
                                if ((oldWorkOrderId != null) && (oldWorkOrderId < 0L)) {
                                    if ((newWorkOrderId == null) || (newWorkOrderId < 0L)) {
                                        LogUtils.e("Unexpected missing or negative work order ID " +
                                                newWorkOrderId + " in successful push response for " +
                                                workOrderPushResponse);
                                    } else {
                                        if (!oldWorkOrderId.equals(newWorkOrderId)) {
                                            // The snapshot map is keyed by the IDs the work orders
                                            // had when pushed, so a new order is found under its
                                            // old negative ID. Its attachments are marked synced
                                            // before the ID tree is rewritten.
                                            WorkOrderJson workOrderJson = workOrderPushRequest.getWorkOrderJsonMap().get(oldWorkOrderId);
                                            setAttachmentSyncStatus(workOrderJson);

                                            LogUtils.i("Updating work order ID from " +
                                                    oldWorkOrderId + " to " + newWorkOrderId);
                                            // The new ID joins the syncing set before the database
                                            // update, so it stays there even if
                                            // updateWorkOrderIdTree reports a failure.
                                            syncingWorkOrderIds.add(newWorkOrderId);
                                            boolean updateOk = WorkData.updateWorkOrderIdTree(oldWorkOrderId,
                                                    newWorkOrderId,
                                                    newExternalId);
                                            if (!updateOk) {
                                                LogUtils.e("DB error(s) from work order push response: " + msg);
                                                // Only the first failure becomes the payload. Later
                                                // ones are logged but do not replace the message
                                                // shown to the user.
                                                if (payload == null) {
                                                    String title = Platform.getInstance().getString(R.string.er_sync_push_fail_title);
                                                    String message;
                                                    if (TextUtils.isEmpty(workOrderDesc)) {
                                                        message = Platform.getInstance().getString(R.string.er_sync_push_fail_general);
                                                    } else {
                                                        message = Platform.getInstance().getString(R.string.er_sync_push_fail_workorder, workOrderDesc);
                                                    }
                                                    UiMessage uiMessage = new UiMessage(title, message);
                                                    payload = uiMessage.packToString();
                                                }
                                            }
                                        }
                                    }
                                // Existing work order: mark its attachments as synced
                                } else {
                                    // For a work order the server already knew, the ID is
                                    // unchanged, so the snapshot is looked up under the reply's ID
                                    // to mark its attachments synced.
                                    WorkOrderJson workOrderJson = workOrderPushRequest.getWorkOrderJsonMap().get(newWorkOrderId);
                                    setAttachmentSyncStatus(workOrderJson);
                                }

                                // And address
                                for (Map.Entry<Long, Long> entry : addressIdMap.entrySet()) {
                                    long oldAddressId = entry.getKey();
                                    long newAddressId = entry.getValue();
                                    if (oldAddressId == 0L) continue;   // no address specified
                                    if (oldAddressId == newAddressId) continue;  // no changes required
                                    if (oldAddressId >= 0L) {
                                        // Locally created addresses are expected to have negative IDs
                                        LogUtils.w("Unexpected non-negative old address ID found in push response: " + oldAddressId);
                                    }
                                    if (remappedAddresses.contains(oldAddressId)) {
                                        continue;
                                    }

                                    if (LogUtils.isLoggable(Log.DEBUG)) LogUtils.d("Updating address ID from " +
                                            oldAddressId +
                                            " to " +
                                            newAddressId);
                                    boolean updateOk = WorkData.updateAddressIdTree(oldAddressId, newAddressId);
                                    if (!updateOk) {
                                        LogUtils.e("DB error(s) updating address from work order push response: " + msg);
                                        if (payload == null) {
                                            String title = Platform.getInstance().getString(R.string.er_sync_push_fail_title);
                                            String message;
                                            if (TextUtils.isEmpty(workOrderDesc)) {
                                                message = Platform.getInstance().getString(R.string.er_sync_push_fail_general);
                                            } else {
                                                message = Platform.getInstance().getString(R.string.er_sync_push_fail_workorder, workOrderDesc);
                                            }
                                            UiMessage uiMessage = new UiMessage(title, message);
                                            payload = uiMessage.packToString();
                                        }
                                        // A failed address update ends the address loop for this
                                        // work order only; forms, audits and later work orders are
                                        // still processed.
                                        break;
                                    }

                                    remappedAddresses.add(oldAddressId);
                                }

                                // And forms
                                for (Map.Entry<Long, Long> entry : formIdMap.entrySet()) {
                                    long oldFormId = entry.getKey();
                                    long newFormId = entry.getValue();
                                    if (oldFormId == 0L) continue;   // no form specified
                                    if (oldFormId == newFormId) continue;  // no changes required
                                    if (oldFormId >= 0L) {
                                        // Locally created forms are expected to have negative IDs
                                        LogUtils.w("Unexpected non-negative old form ID found in push response: " + oldFormId);
                                    }
                                    if (remappedForms.contains(oldFormId)) {
                                        continue;
                                    }

                                    LogUtils.i("Updating form ID from " +
                                            oldFormId +
                                            " to " +
                                            newFormId);
                                    boolean updateOk = WorkData.updateFormIdTree(oldFormId, newFormId);
                                    if (!updateOk) {
                                        if (payload == null) {
                                            LogUtils.e("DB error(s) updating form from work order push response: " + msg);
                                            String title = Platform.getInstance().getString(R.string.er_sync_push_fail_title);
                                            String message;
                                            if (TextUtils.isEmpty(workOrderDesc)) {
                                                message = Platform.getInstance().getString(R.string.er_sync_push_fail_general);
                                            } else {
                                                message = Platform.getInstance().getString(R.string.er_sync_push_fail_workorder, workOrderDesc);
                                            }
                                            UiMessage uiMessage = new UiMessage(title, message);
                                            payload = uiMessage.packToString();
                                        }
                                        break;
                                    }
                                    remappedForms.add(oldFormId);
                                }

                                // Update local audit IDs to those assigned by the server
                                for (Map.Entry<Long, Long> entry : auditIdMap.entrySet()) {
                                    long oldAuditId = entry.getKey();
                                    long newAuditId = entry.getValue();
                                    Audit.updateAuditId(oldAuditId, newAuditId);
                                }
                            } else {
                                // A failed or missing status yields a user message. HTTP 409
                                // Conflict gets its own conflict text when the work order has a
                                // description.
                                if (payload == null) {
                                    LogUtils.w("Work order push response with one or more errors: " + msg);
                                    String title = Platform.getInstance().getString(R.string.er_sync_push_fail_title);
                                    String message;
                                    if (TextUtils.isEmpty(workOrderDesc)) {
                                        message = Platform.getInstance().getString(R.string.er_sync_push_fail_general);
                                    } else {
                                        if ((status != null) && (status == 409)) {
                                            message = Platform.getInstance().getString(R.string.er_sync_push_fail_conflict_workorder, workOrderDesc);
                                        } else {
                                            message = Platform.getInstance().getString(R.string.er_sync_push_fail_workorder, workOrderDesc);
                                        }
                                    }
                                    UiMessage uiMessage = new UiMessage(title, message);
                                    payload = uiMessage.packToString();
                                }
                            }
                        }
                        // Written back even when errors occurred, so renamed work orders stay in
                        // the syncing set.
                        State.getInstance().setSyncingWorkOrderIds(syncingWorkOrderIds);
                        if (payload == null) {
                            LogUtils.i("Work order push response with no errors: " + msg);
                        } else {
                            // On error, the request body kept by runTask and the full reply are
                            // both logged at warning level, whatever the debug setting.
                            LogUtils.w("Error pushing work order(s). Request and response follow:");
                            LogUtils.w(bodyForLoggingOnError.toString());
                            try {
                                LogUtils.w(JsonUtils.generateJson(newWorkOrderPushResponse));
                            } catch (IOException e) {
                                LogUtils.w("Failed to write response: " + e.getMessage(), e);
                            }
                        }
                        return payload;
                    }
                };

        return new JsonAsyncTask<PushResponseJson>(taskName,
                                                   State.getInstance().getTaskIdGenerator(),
                                                   taskResultStore,
                                                   jsonDataStore) {
            @Override
            protected List<PushResponseJson> runTask(String dataServiceUrl,
                                                            Credentials credentials) throws WebServiceException,
                    DataValidationException {

                // Query flags: patch with no value, the platform ID, and audits set to true; the
                // reply's audit map is applied in storeValues.
                Map<String, String> queryParams = new HashMap<>();
                queryParams.put("patch", null);
                queryParams.put("platform", String.valueOf(
                        Platform.getInstance().getPlatformName().getId()));
                queryParams.put("audits",
                                Boolean.TRUE.toString());


                // A PUT with a JSON content type; setupConnection runs the base setup first so
                // these settings replace its values.
                JsonModelTask <PushResponseJson> task = new JsonModelTask<PushResponseJson>(PushResponseJson.class,
                        taskName,
                        dataServiceUrl,
                        "workorders",
                        credentials) {
                    @Override
                    protected void setupConnection(HttpURLConnection connection) {
                        super.setupConnection(connection);

                        connection.setRequestProperty("Content-Type",
                                "application/json");

                        // The read timeout is raised to 600000 ms, which is ten minutes.
                        LogUtils.i("Overriding read timeout: 600000ms");
                        connection.setReadTimeout(600000);
                    }

                    @Override
                    protected String getRequestMethod() {
                        return "PUT";
                    }
                };

                // If the request cannot be serialised, the push is abandoned with ERROR_PERMANENT
                // before any connection is made. On success the body is also kept for error
                // logging.
                String body = null;
                try {
                    body = JsonUtils.generateJson(workOrderPushRequest);
                    bodyForLoggingOnError.append(body);
                } catch (IOException e) {
                    LogUtils.e("Unexpected IOException writing JSON for work order push" +
                               e.getMessage(),
                               e);
                    throw new WebServiceException(WebServiceException.ErrorStatus.ERROR_PERMANENT,
                                                  e.getMessage(),
                                                  e);
                }

                // Logs which work orders and forms are about to be sent, before the body goes out.
                pushRequestDetailLogging();
                if (LogUtils.isLoggable(Log.DEBUG)) {
                    LogUtils.d(body);
                }

                // getBytes uses the platform default charset, UTF-8 on Android. The content length
                // is the byte count, not the character count: a body holding é counts one
                // character but two bytes.
                byte[] bytes = body.getBytes();
                InputStream in = new ByteArrayInputStream(bytes);
                long contentLength = bytes.length;

                return getValidModelList(queryParams, task, in, contentLength);
            }

            // Builds info-level log lines only. It writes one line per work order that has forms,
            // one per work order whose children have forms (counted across all children), and a
            // final line naming every pushed work order.
            private void pushRequestDetailLogging() {

                StringBuilder workOrderMsg = new StringBuilder();
                final Collection<WorkOrderJson> pushRequestWorkOrders = workOrderPushRequest.getWorkOrders();

                for (WorkOrderJson pushRequestWorkOrder : pushRequestWorkOrders) {
                    if (workOrderMsg.length() > 0) workOrderMsg.append(", ");
                    workOrderMsg.append(pushRequestWorkOrder);

                    final List<FormJson> pushRequestForms = pushRequestWorkOrder.getForms();
                    if ((pushRequestForms != null) && !pushRequestForms.isEmpty()) {
                        StringBuilder formsMsg = new StringBuilder();
                        for (FormJson pushRequestForm : pushRequestForms) {
                            if (formsMsg.length() > 0) formsMsg.append(", ");
                            formsMsg.append(pushRequestForm);
                        }
                        LogUtils.i("Pushing " + pushRequestForms.size() +
                                " form(s) for work order " +
                                pushRequestWorkOrder + ": " + formsMsg);
                    }

                    StringBuilder childFormsMsg = new StringBuilder();
                    WorkOrderJson[] pushRequestChildWorkOrders = pushRequestWorkOrder.getChildren();
                    if ((pushRequestChildWorkOrders != null) && (pushRequestChildWorkOrders.length > 0)) {
                        int childFormCount = 0;
                        for (WorkOrderJson pushRequestChildWorkOrder : pushRequestChildWorkOrders) {
                            final List<FormJson> pushRequestChildForms = pushRequestChildWorkOrder.getForms();
                            if (pushRequestChildForms != null) {
                                for (FormJson pushRequestChildForm : pushRequestChildForms) {
                                    if (childFormsMsg.length() > 0) childFormsMsg.append(", ");
                                    childFormsMsg.append(pushRequestChildForm);
                                    childFormCount++;
                                }
                            }
                        }
                        if (childFormCount > 0) {
                            LogUtils.i("Pushing " + childFormCount +
                                    " child form(s) for work order " +
                                    pushRequestWorkOrder + ": " + childFormsMsg);
                        }
                    }
                }

                final String msg = "Sending work order push request for " + pushRequestWorkOrders.size() + " work order(s)" +
                        (workOrderMsg.length() == 0 ? "" : ": " + workOrderMsg);
                LogUtils.i(msg);
            }
        };
    }

    /**
     * Creates a work order push request JSON model of all pending modifications
     * matching the input work order IDs.
     *
     * @param workOrderIdMatches the modified or newly created work order IDs
     * @return work order push request model
     */
    private static PushRequestJson createWorkOrderPushRequest(Collection<Long> workOrderIdMatches) {

        // Loads the work orders to push and converts each one, passing true to WorkOrderJson's
        // constructor. The LinkedHashMap keeps query order and keys each entry by the JSON's ID,
        // which for a new order is the local ID the reply reports as oldId. Two orders with the
        // same ID would keep only the later one.
        List<DomainItem> workOrders = WorkData.queryWorkOrders(workOrderIdMatches);

        Map<Long, WorkOrderJson> pushRequestWorkOrderJsons = new LinkedHashMap<>(workOrders.size());
        for (int i=0; i<workOrders.size(); i++) {
            DomainItem workOrder = workOrders.get(i);
            WorkOrderJson workOrderJson = new WorkOrderJson(workOrder, true);
            pushRequestWorkOrderJsons.put(workOrderJson.getId(), workOrderJson);
        }

        return new PushRequestJson(pushRequestWorkOrderJsons);
    }

    /**
     * Creates a task to pull work order changes for the given user from the data server.
     * On success the added, updated and deleted work orders are applied locally.
     *
     * @param taskResultStore task result handler
     * @param validWorkOrderTypeIds the work order types for which we can synchronise data
     * @param userId the user ID for which data is to be synchronised
     * @return work order pull task
     * @throws TaskCreateException if the task will not run
     */
    public static Task<SimpleTaskResult> createWorkOrderPullTask(
            final String taskName,
            TaskResultStore<SimpleTaskResult> taskResultStore,
            final Set<Long> validWorkOrderTypeIds,
            final Map<Long, Collection<AttributeDefinition>> formValidationMap,
            final long userId)
            throws TaskCreateException {

        // As with the push, the pull request listing local server IDs and versions is built at
        // creation time.
        final PullRequestJson workOrderPullRequest = createWorkOrderPullRequest(userId);

        // Applies the single pull reply: adds, updates and deletes are written to the local
        // database. A failure sets isError rather than stopping the loop. The return value is a
        // JSON sync summary of newly added work orders assigned to this user, prefixed with ERROR|
        // when any database step failed.
        JsonDataStore<PullResponseJson> jsonDataStore = new JsonDataStore<PullResponseJson>() {
                    @Override
                    public String storeValues(List<PullResponseJson> newWorkOrderPullResponse) {

                        // An empty reply list, or a null first element, returns null and applies
                        // nothing.
                        if (newWorkOrderPullResponse.isEmpty()) {
                            LogUtils.e("Unexpected empty result from successful work order pull");
                            return null;
                        }

                        // More than one reply is logged, and only the first is applied.
                        if (newWorkOrderPullResponse.size() > 1) {
                            LogUtils.e("Unexpected " +
                                    newWorkOrderPullResponse.size() +
                                    " results from successful work order pull");
                        }

                        PullResponseJson workOrderPullResponse = newWorkOrderPullResponse.get(0);
                        if (workOrderPullResponse == null) {
                            LogUtils.e("Unexpected null result from successful work order pull");
                            return null;
                        }

                        if (LogUtils.isLoggable(Log.DEBUG)) {
                            try {
                                LogUtils.d("Work order pull response: ");
                                String jsonStr = JsonUtils.generateJson(workOrderPullResponse);
                                LogUtils.d(jsonStr);
                            } catch (IOException e) {
                                LogUtils.e("Unexpected IOException writing JSON for work order pull response",
                                        e);
                            }
                        }

                        int addIds = 0;
                        int updateIds = 0;
                        int deleteIds = 0;

                        StringBuilder addListStr = new StringBuilder();
                        StringBuilder updateListStr = new StringBuilder();
                        StringBuilder deleteListStr = new StringBuilder();

                        boolean isError = false;

                        SyncSummary syncSummary = new SyncSummary();
                        List<WorkOrderJson> add = workOrderPullResponse.getAddList();
                        List<WorkOrderJson> update = workOrderPullResponse.getUpdateList();
                        // Adds are processed before updates, because a work order that duplicates
                        // an existing local one is appended to the update list and handled there.
                        for (WorkOrderJson workOrder : add) {
                            if (addListStr.length() > 0) addListStr.append(", ");

                            // Duplicates of existing work orders are handled as updates
                            if (DomainItem.updateServerIdForDuplicateWorkOrders(workOrder) != null){
                                update.add(workOrder);
                                continue;
                            }

                            addListStr.append(workOrder);
                            // A failed insert sets isError and skips both the add count and the
                            // summary entry for that work order.
                            if (!WorkData.insertWorkOrderTree(workOrder, userId)) {
                                isError = true;
                                continue;
                            }
                            addIds++;

                            // The summary counts only added work orders assigned to this user.
                            // Each such order calls add once with its type ID, priority ID and a
                            // count of 1.
                            if(workOrder.getAssignedToUserId() == userId){
                                syncSummary.add(workOrder.getWorkOrderTypeId(), workOrder.getWorkOrderPriorityId(),1);
                            }

                        }
                        for (WorkOrderJson workOrder : update) {
                            if (updateListStr.length() > 0) updateListStr.append(", ");
                            updateListStr.append(workOrder);
                            // Update and delete failures set isError but do not stop the remaining
                            // items.
                            if (!WorkData.updateWorkOrderTree(workOrder, userId)) {
                                isError = true;
                                continue;
                            }
                            updateIds++;
                        }

                        List<PullResponseDeleteJson> delete = workOrderPullResponse.getDeleteList();
                        for (PullResponseDeleteJson workOrder : delete) {
                            if (deleteListStr.length() > 0) deleteListStr.append(", ");
                            deleteListStr.append(workOrder);
                            // Deletes are keyed by server ID, the same kind of ID the pull request
                            // listed.
                            long workOrderServerId = workOrder.getId();

                            if (!WorkData.deleteWorkOrderTree(workOrderServerId)) {
                                isError = true;
                                continue;
                            }
                            deleteIds++;
                        }

                        // One info line lists counts and items per operation, such as ADD 2: {a,
                        // b}, UPDATE 0: {}, DELETE 1: {c}.
                        LogUtils.i("Work order pull response" +
                                ' ' + "ADD " + addIds + ": {" + addListStr + '}' +
                                ", " + "UPDATE " + updateIds + ": {" + updateListStr + '}' +
                                ", " + "DELETE " + deleteIds + ": {" + deleteListStr + '}');

                        String workOrderTypePriorityCountString = "";
                        try {
                            workOrderTypePriorityCountString = JsonUtils.getSharedObjectMapper().writeValueAsString(syncSummary);
                        } catch (IOException e) {
                            LogUtils.e("Failed to serialized work order type/priority count string from pull task to notify user: " +
                                              e.getMessage(),
                                      e);
                        }

                        // The result is the summary JSON, prefixed with ERROR| if any add, update
                        // or delete failed. If the summary cannot be serialised it stays empty, so
                        // a failed run with that problem returns just ERROR|.
                        return (isError ? "ERROR|" : "") + workOrderTypePriorityCountString;
                    }
                };



        return new JsonAsyncTask<PullResponseJson>(taskName,
                                                   State.getInstance().getTaskIdGenerator(),
                                                   taskResultStore,
                                                   jsonDataStore) {
            @Override
            protected List<PullResponseJson> runTask(String dataServiceUrl,
                                                     Credentials credentials) throws WebServiceException,
                    DataValidationException {

                // Pull query: the sync flag with no value, forms=true and the platform ID. The
                // request body lists what the device already holds.
                Map<String, String> queryParams = new HashMap<>();
                queryParams.put("sync", null);
                queryParams.put("forms", "true");
                queryParams.put("platform", String.valueOf(
                        Platform.getInstance().getPlatformName().getId()));

                // A POST with a JSON content type and the same ten-minute read timeout as the
                // push.
                JsonModelTask <PullResponseJson> task =
                        new JsonModelTask<PullResponseJson>(PullResponseJson.class,
                                taskName,
                                dataServiceUrl,
                                "workorders",
                                credentials) {
                    @Override
                    protected void setupConnection(HttpURLConnection connection) {
                        super.setupConnection(connection);
                        connection.setRequestProperty("Content-Type",
                                "application/json");
                        LogUtils.i("Overriding read timeout: 600000ms");
                        connection.setReadTimeout(600000);
                    }

                    @Override
                    protected String getRequestMethod() {
                        return "POST";
                    }

                    // Both response readers are overridden so preValidate runs on every reply with
                    // the allowed work order type IDs and the form validation map. This happens
                    // before getValidModel calls validate.
                    @Override
                    public PullResponseJson getJsonObjectResponse(Map<String, String> queryParams,
                                                                  InputStream body,
                                                                  long contentLength)
                            throws WebServiceException {
                        PullResponseJson pullResponseJson = super.getJsonObjectResponse(queryParams,
                                                                                        body,
                                                                                        contentLength);
                        pullResponseJson.preValidate(validWorkOrderTypeIds, formValidationMap);
                        return pullResponseJson;
                    }

                    @Override
                    public List<PullResponseJson> getJsonArrayResponse(Map<String, String> queryParams,
                                                                       InputStream body,
                                                                       long contentLength)
                            throws WebServiceException {
                        List<PullResponseJson> pullResponseJsons = super.getJsonArrayResponse(queryParams,
                                                                                              body,
                                                                                              contentLength);
                        for (PullResponseJson pullResponseJson : pullResponseJsons) {
                            pullResponseJson.preValidate(validWorkOrderTypeIds, formValidationMap);
                        }
                        return pullResponseJsons;
                    }
                };

                // Fallback body with an empty workOrders list. It is sent if the pull request
                // cannot be serialised, and that failure is only logged.
                String body = "{\"workOrders\": []}";

                try {
                    body = JsonUtils.generateJson(workOrderPullRequest);
                } catch (IOException e) {
                    LogUtils.e("Unexpected IOException writing JSON for work order pull", e);
                }

                if (LogUtils.isLoggable(Log.DEBUG)) {
                    LogUtils.d("Work order pull request: ");
                    LogUtils.d(body);
                }

                byte[] bytes = body.getBytes();
                InputStream in = new ByteArrayInputStream(bytes);
                long contentLength = bytes.length;

                List<PullResponseJson> results = new ArrayList<>();
                // The reply is one object, read through getJsonObjectResponse by getValidModel and
                // wrapped in a list for the data store.
                PullResponseJson workOrderPullResponse = getValidModel(queryParams, task, in, contentLength);
                if (workOrderPullResponse != null) {
                    results.add(workOrderPullResponse);
                }
                return results;
            }
        };
    }

    /**
     * Creates a work order pull request JSON model listing the server IDs and versions
     * of the work orders held locally for the user.
     *
     * @param userIdMatch the user ID whose work orders are listed
     * @return work order pull request model
     */
    private static PullRequestJson createWorkOrderPullRequest(long userIdMatch) {

        // Lists every local work order of the user that can be referenced by a server ID, as pairs
        // of server ID and version.
        List<DomainItem> workOrders = WorkData.queryWorkOrdersForUser(userIdMatch);

        List<PullRequestItemJson> pullRequestItemJsons = new ArrayList<>();
        List<Long> omittedWorkorders = new ArrayList<>();
        for (DomainItem workOrder : workOrders) {

            // Exclude orphaned work orders (only a local ID) and Cityworks activities,
            // as they can't be referenced in the pull request.
            if ((workOrder.getServerId() == null) ||
                (ConfigData.getWorkOrderTypeSource(workOrder.getWorkOrderTypeId()) == BaseDomainItem.DomainItemSource.CITYWORKS_ACTIVITY)) {
                omittedWorkorders.add(workOrder.getId());
                continue;
            }

            // Unboxing cannot meet null here, since work orders with a null server ID were skipped
            // above.
            long workOrderServerId = workOrder.getServerId();
            PullRequestItemJson pullRequestItemJson = new PullRequestItemJson(workOrderServerId,
                                                                              workOrder.getVersion());
            pullRequestItemJsons.add(pullRequestItemJson);
        }

        if (omittedWorkorders.size() > 0) {
            LogUtils.w("Omitting orphaned work order (may be a draft/non-unity workorder) " +
                    omittedWorkorders +
                    " from sync pull");
        }

        // The list is copied into an array because PullRequestJson is constructed from one.
        PullRequestItemJson[] pullRequestItemJsonArr = new PullRequestItemJson[pullRequestItemJsons.size()];
        pullRequestItemJsonArr = pullRequestItemJsons.toArray(pullRequestItemJsonArr);

        return new PullRequestJson(pullRequestItemJsonArr);
    }

    /**
     * Creates a list task the list of all available artifacts authorised for download to device,
     * managed by an arcgis server
     *
     * @param taskName task identifier used in log and taskResultStore
     * @param artifactsServerUrl url for the artifact's arcgis server
     * @param taskResultStore call backs to persist and notify tasks at completion
     * @param userId user identifier
     * @return artifact task
     * @throws TaskCreateException if the task will not run
     */
    public static Task<SimpleTaskResult> createArtifactListTask(
            final String taskName,
            TaskResultStore<SimpleTaskResult> taskResultStore,
            final String artifactsServerUrl,
            final long userId)
            throws TaskCreateException {

        // Filters the artifacts with filterMobileReplicasRelatedToUser. It keeps only basemap
        // caches, mobile replicas, geoid grid files and replicas, skips any whose ID is already
        // stored, and inserts the rest as Available. Failed inserts, by -1 or DataStoreException,
        // are logged and skipped, and only new row IDs are returned.
        JsonDataStore<Artifact> jsonDataStore = new JsonDataStore<Artifact>() {
                    @Override
                    public String storeValues(List<Artifact> newArtifacts) {
                        List<Long> ids = new ArrayList<>();
                        List<Artifact> filteredArtifacts = ArtifactKt.filterMobileReplicasRelatedToUser(userId, newArtifacts);
                        for (Artifact artifact : filteredArtifacts) {

                            // Keep only basemap, replica and geoid grid artifacts
                            if (artifact.getArtifactType() != ArtifactType.Type.BasemapCache &&
                                    artifact.getArtifactType() != ArtifactType.Type.ArcgisMobileReplica &&
                                    artifact.getArtifactType() != ArtifactType.Type.GeoidGridFile &&
                                    artifact.getArtifactType() != ArtifactType.Type.Replica) {
                                LogUtils.i("Ignoring non-basemap artifact " + artifact);
                                continue;
                            }

                            // Only add new ones
                            Artifact existingArtifact = Artifact.findById(artifact.getId());
                            // Artifacts already present are left untouched, so their stored status
                            // is kept across repeated syncs.
                            if (existingArtifact != null) continue;

                            if (LogUtils.isLoggable(Log.DEBUG)) LogUtils.d("Adding new artifact " + artifact);
                            try {
                                // The status is set before insert, so the new row is stored as
                                // Available.
                                artifact.setStatus(Artifact.Status.Available);
                                long id = artifact.insert(false);
                                if (id == -1L) {
                                    LogUtils.w("Failed to insert new artifact " + artifact);
                                    continue;
                                }
                                ids.add(id);
                            } catch (DataStoreException e) {
                                LogUtils.w("Failed to insert new artifact " + artifact + e.getMessage(), e);
                            }
                        }

                        return StringUtils.longListToString(ids);

                    }
                };

        // URL and artifact credentials are resolved when the task is created, not when it runs.
        // runTask uses them instead of the credentials passed to it.
        final String url = artifactsServerUrl + "artifacts";
        final Credentials overrideCredentials = State.getInstance().getArtifactCredentials(null);

        LogUtils.i("Using artifacts URL '" + url + "' with username '" + overrideCredentials.getUsername() + "'");

        return new JsonAsyncTask<Artifact>(taskName,
                                                  State.getInstance().getTaskIdGenerator(),
                                                  taskResultStore,
                                                  jsonDataStore) {
            @Override
            protected List<Artifact> runTask(String dataServiceUrl, Credentials credentials)
                    throws WebServiceException, DataValidationException {

                Map<String, String> queryParams = new HashMap<>();
                queryParams.put("platform", String.valueOf(
                        Platform.getInstance().getPlatformName().getId()));

                // Add all organisation unit identifiers of the user
                Set<OrganisationalUnit> organisationUnits = OrganisationalUnit.findAllByUserId(true, userId);
                organisationUnits.addAll(OrganisationalUnit.findAllByUserId(false, userId));
                StringBuilder sb = new StringBuilder();
                for (OrganisationalUnit organisationalUnit : organisationUnits) {
                    sb.append(organisationalUnit.getId()).append(",");
                }
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                    queryParams.put("orgUnits", sb.toString());
                }

                // Using overridden credential as may differ from standard organisation credentials
                JsonModelTask<Artifact> task = new JsonModelTask<Artifact>(Artifact.class,
                                                                                this.taskName,
                                                                                url,
                                                                                "",
                                                                                overrideCredentials);

                return getValidModelList(queryParams, task, null, 0L);
            }
        };
    }

    /**
     * Sends request and validates response.
     *
     * @param queryParams query parameters
     * @param task request performer
     * @param contentLength request body length, if applicable
     * @param body request body, if applicable
     * @throws WebServiceException if request fails
     * @throws DataValidationException if response fails validation
     * @return validated JSON object returned from server
     */
    public static <T extends IJsonObject> T getValidModel(Map<String, String> queryParams,
                                               JsonWebServiceTask<T> task,
                                               InputStream body,
                                               long contentLength) throws WebServiceException,
            DataValidationException {
        // The reply is parsed by the task and then validated, so a model reaches the caller only
        // after validate has passed. A DataValidationException propagates to the caller.
        T model = task.getJsonObjectResponse(queryParams, body, contentLength);
        model.validate();

        return model;
    }

    /**
     * Sends request (that returns a list) and validates responses.
     *
     * @param queryParams query parameters
     * @param task request performer
     * @param contentLength request body length, if applicable
     * @param body request body, if applicable
     * @throws WebServiceException if request fails
     * @throws DataValidationException if response fails validation
     * @return list of validated JSON object returned from server
     */
    private static <T extends IJsonObject> List<T> getValidModelList(Map<String, String> queryParams,
                                                                      JsonWebServiceTask<T> task,
                                                                      InputStream body,
                                                                      long contentLength)
            throws WebServiceException,
                   DataValidationException {
        // Items are validated in order and the first failure throws. Callers therefore get either
        // the whole list validated or an exception, never a partial list.
        List<T> models = task.getJsonArrayResponse(queryParams,
                                                                   body,
                                                                   contentLength);
        for (IJsonObject model : models) {
            model.validate();
        }

        return models;
    }

    /**
     * Sends request (that returns a Map of Lists) and validates responses.
     *
     * @param queryParams query parameters
     * @param task request performer
     * @param contentLength request body length, if applicable
     * @param body request body, if applicable
     * @throws WebServiceException if request fails
     * @throws DataValidationException if response fails validation
     * @return map of lists of validated JSON objects returned from server
     */
    private static <T extends IJsonObject> Map<String, List<T>> getValidModelMapOfArray(Map<String, String> queryParams,
                                                                                        JsonWebServiceTask<T> task,
                                                                                        InputStream body,
                                                                                        long contentLength)
            throws WebServiceException,
                   DataValidationException {
        // Each list in the map is validated item by item. One invalid value anywhere throws, and
        // the whole map is lost to the caller.
        Map<String, List<T>> modelMap = task.getJsonMapOfArrayResponse(queryParams,
                                                                              body,
                                                                              contentLength);

        for (List<T> models : modelMap.values()) {
            for (IJsonObject model : models) {
                model.validate();
            }
        }

        return modelMap;
    }
}
