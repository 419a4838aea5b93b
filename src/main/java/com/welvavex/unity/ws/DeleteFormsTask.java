/*
 * Removes forms flagged as deleted: the server is asked to delete each one that has a server id,
 * and then the local database drops every form the server deleted or reported as not found, plus
 * every form that never had a server id. runTask starts one child task per server deletion, each
 * reporting through its own callback. It then polls a CallbackGroup over those callbacks for up to
 * 60 seconds or until it is cancelled. The child tasks add to a synchronized set shared with
 * runTask, which reads it only after the wait. A network failure in a child makes the whole task
 * return ERROR_TRANSIENT so the sync can stop.
 */
package com.welvavex.unity.ws;

import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.State;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.db.config.FormDefinitionData;
import com.welvavex.unity.db.work.FormData;
import com.welvavex.unity.model.audit.Audit;
import com.welvavex.unity.model.audit.AuditType;
import com.welvavex.util.android.concurrent.CallbackGroup;
import com.welvavex.util.android.task.SimpleTaskResult;
import com.welvavex.util.android.task.Task;
import com.welvavex.util.android.task.TaskCreateException;
import com.welvavex.util.android.task.TaskIdGenerator;
import com.welvavex.util.android.task.TaskResultStore;
import com.welvavex.util.android.ws.HttpWebServiceTask;
import com.welvavex.util.android.ws.WebServiceException;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Task to delete forms from local storage and server.
 * First deletes forms from the server, if successful in that or not required, it deletes from the local database.
 */
public class DeleteFormsTask extends Task<SimpleTaskResult> {

    public DeleteFormsTask(String taskName, TaskIdGenerator taskIdGenerator, TaskResultStore<SimpleTaskResult> taskResultStore) throws TaskCreateException {
        super(taskName, taskIdGenerator, taskResultStore);
    }

    @Override
    protected SimpleTaskResult runTask() {
        // Every child task created in the loop below captures this same RestTemplate and URL
        // template.
        RestTemplate restTemplate = HttpWebServiceTask.getRestTemplate(10000, 120000);
        String serverUrl = State.getInstance().getDataServerUrl();
        //Define endpoint as a URL Template, Spring will encode the variables when expanding it.
        final String deleteUrl = serverUrl + "formdata/{formId}?formDefinitionExternalId={formDefinitionId}";
        // Only forms already marked as deleted are processed; an empty list goes straight to the
        // wait with an empty callback set.
        List<FormData> formsToDelete = FormData.findDeletedForms();
        // Synchronized because child tasks add to this set from their own execution while this
        // loop may still be starting others.
        Set<FormData> formsToDeleteLocally = Collections.synchronizedSet(new HashSet<FormData>());
        // Holds one callback per started child task; forms without a server id add none.
        Set<SyncService.ConfigTaskCallback> callbacks = new HashSet<SyncService.ConfigTaskCallback>();
        if (!formsToDelete.isEmpty()) {
            LogUtils.i("Found forms to delete: " + formsToDelete.size() + " using URL template " + deleteUrl);
            for (final FormData form : formsToDelete) {
                // A null server id means the form never reached the server, so no request is
                // needed.
                if (form.getServerId() != null) {
                    LogUtils.i("Deleting form from server: formDefinitionId: " + form.getFormDefinitionId() + " formId: " + form.getServerId());
                    final FormDefinitionData formDefinition = ConfigData.getFormDefinition(form.getFormDefinitionId());
                    if ((formDefinition != null) && (formDefinition.getExternalId() != null)) {
                        // Each server deletion runs as its own task, so several DELETE requests
                        // can be outstanding while the outer task waits on the callbacks.
                        Task<SimpleTaskResult> task = new Task<SimpleTaskResult>("Delete Server Form", State.getInstance().getTaskIdGenerator(), State.getInstance().getTaskResultStore()) {
                            @Override
                            protected SimpleTaskResult runTask() {
                                // Every failure except a network error is logged and swallowed, so
                                // this child still reports SUCCESS and the form stays in local
                                // storage. ResourceAccessException and HttpStatusCodeException are
                                // subclasses of RestClientException, so their catch clauses must
                                // stay before the general one or Java rejects them as unreachable.
                                try {
                                    //Send the form's delete audit entry as the entity of the DELETE request,
                                    //or a null entity if no delete audit entry is found
                                    final List<Audit> unsyncedFormAudits = Audit.findByReferenceInternalIdAndAuditDateStart(form.getId(), null, true);
                                    final HttpEntity<Audit> entity;
                                    if (!unsyncedFormAudits.isEmpty()) {
                                        // The last entry in the unsynced audit list is taken as
                                        // the delete audit; if it has another type, a warning is
                                        // logged and the request goes with no body.
                                        final Audit deleteAudit = unsyncedFormAudits.get(unsyncedFormAudits.size() - 1);
                                        if (deleteAudit.getAuditType().getId() != AuditType.Name.DELETE_FORM.getId()) {
                                            LogUtils.w("Unexpected last audit entry for form, expected delete audit, got: " + deleteAudit.getAuditType().getId() + " form: " + form.toString());
                                            entity = null;
                                        } else {
                                            entity = new HttpEntity<>(deleteAudit);
                                        }
                                    } else {
                                        LogUtils.w("No audit entry found for deleted form: " + form.toString());
                                        entity = null;
                                    }
                                    // The two trailing arguments fill the template variables in
                                    // order, so server id 42 and external id "abc" give
                                    // ".../formdata/42?formDefinitionExternalId=abc". The delete
                                    // counts as successful when exchange returns without throwing.
                                    restTemplate.exchange(deleteUrl, HttpMethod.DELETE, entity, String.class, form.getServerId(), formDefinition.getExternalId());

                                    //If we got here, the server deleted the form successfully
                                    LogUtils.i("  Deleted form from server: formDefinitionId: " + form.getFormDefinitionId() + " formId: " + form.getServerId());
                                    // Deletion is deferred to the outer method so the local
                                    // database changes only after the wait below ends.
                                    formsToDeleteLocally.add(form); //We'll delete it locally at the end
                                } catch (ResourceAccessException rae) {
                                    //Failed to contact server / network error
                                    LogUtils.w("Failed to delete form from server, probaly because network disconnected: " + form.getFormDefinitionId() + " formServerId: " + form.getServerId() + " " + rae.getMessage(), rae);
                                    // This is the only path in the child that returns
                                    // ERROR_TRANSIENT, which the outer task passes up to cancel
                                    // the sync.
                                    return new SimpleTaskResult(WebServiceException.ErrorStatus.ERROR_TRANSIENT);
                                } catch (HttpStatusCodeException rce) {
                                    //See which HTTP error we got
                                    switch (rce.getStatusCode()) {
                                        // A 404 means the server no longer has the form, so the
                                        // local copy is removed as if the delete had succeeded.
                                        case NOT_FOUND:
                                            //Form isn't available on server
                                            LogUtils.w("Failed to delete form as it was not found on server, ignoring and deleting local copy: formDefinitionId: " + form.getFormDefinitionId() + " formServerId: " + form.getServerId() + " " + rce.getMessage(), rce);
                                            //As it isn't on the server, delete our local copy
                                            formsToDeleteLocally.add(form); //We'll delete it locally at the end when the callbacks are complete
                                            break;
                                        // BAD_REQUEST, FORBIDDEN and every other status keep the
                                        // form in the local database while the child still reports
                                        // SUCCESS.
                                        case BAD_REQUEST:
                                            LogUtils.w("Failed to delete form as server didn't like the request. Not deleting locally so form won't re-appear on the client after sync (will be deleted when work order is removed from device): " + form.getFormDefinitionId() + " formServerId: " + form.getServerId() + " " + rce.getMessage(), rce);
                                            break;
                                        case FORBIDDEN:
                                            //Form isn't deletable.
                                            LogUtils.w("Failed to delete form as server refused request (old server or form is not deletable). Not deleting locally so form won't re-appear on the client after sync (will be deleted when work order is removed from device): " + form.getFormDefinitionId() + " formServerId: " + form.getServerId() + " " + rce.getMessage(), rce);
                                            break;
                                        default:
                                            //Any other error
                                            LogUtils.w("Failed to delete form on server for unknown reason. Not deleting locally so form won't re-appear on the client after sync (will be deleted when work order is removed from device): " + form.getFormDefinitionId() + " formServerId: " + form.getServerId() + " " + rce.getMessage(), rce);
                                            break;
                                    }
                                } catch (RestClientException rce) {
                                    //Any other error
                                    LogUtils.w("Failed to delete form on server for unknown reason. Not deleting locally so form won't re-appear on the client after sync (will be deleted when work order is removed from device): " + form.getFormDefinitionId() + " formServerId: " + form.getServerId() + " " + rce.getMessage(), rce);
                                } catch (HttpMessageNotReadableException rce) {
                                    //Response could not be read
                                    LogUtils.w("Failed to delete form on server as it could not read the document. Not deleting locally so form won't re-appear on the client after sync (will be deleted when work order is removed from device): " + form.getFormDefinitionId() + " formServerId:" + form.getServerId() + " " + rce.getMessage(), rce);
                                }

                                // Reached after success and after every non-network failure, so
                                // the CallbackGroup sees SUCCESS from this child in those cases.
                                return SimpleTaskResult.SUCCESS;
                            }
                        };
                        SyncService.ConfigTaskCallback callback = new SyncService.ConfigTaskCallback(0);
                        callbacks.add(callback);
                        // The callback receives this child's SimpleTaskResult and is later
                        // combined by the CallbackGroup.
                        task.startNewTask(callback);
                    } else {
                        LogUtils.e("Unable to find form definition with id " + form.getFormDefinitionId() + ", or form definition external id is null.");
                        // Returning here skips the wait and the local deletion, so no forms from
                        // earlier iterations are removed locally on this path.
                        return SimpleTaskResult.FAILURE;
                    }
                } else {
                    //No server id, can delete locally without passing to server
                    formsToDeleteLocally.add(form);
                }
            }
        }

        long start = System.nanoTime();
        // 60,000,000,000 nanoseconds is 60 seconds; with the 50 ms sleep the loop polls about
        // 1,200 times at most.
        final long TIMEOUT_NANOS = 60000000000L;
        CallbackGroup<SimpleTaskResult> callbackGroup = new CallbackGroup<SimpleTaskResult>(callbacks, SimpleTaskResult.SUCCESS);
        // Stays null if the loop ends through cancellation or timeout, and the final check treats
        // null as a non-transient failure.
        SimpleTaskResult combinedResult;
        //Wait for all the callbacks to complete, or this task to be cancelled, or a timeout
        while (((combinedResult = callbackGroup.getCombinedStatus()) == null) && (!isCancelled()) && ((System.nanoTime() - start) < TIMEOUT_NANOS)) {
            try {
                // Interrupts are swallowed, so the wait ends only through the three loop
                // conditions.
                Thread.sleep(50); //Delay allows other threads to run
            } catch (InterruptedException e) {
                //Ignore
            }
        }

        // Runs whatever the outcome of the wait, so forms that were deleted on the server,
        // returned 404 or had no server id are removed even when the task then returns a transient
        // error.
        if (!formsToDeleteLocally.isEmpty()) {
            LogUtils.i("Deleting forms from local storage: " + formsToDeleteLocally.size());
            //Delete forms locally from the database after trying to delete them from the server
            for (FormData form : formsToDeleteLocally) {
                form.delete();
                LogUtils.i("  Deleted form from local database: formDefinitionId: " + form.getFormDefinitionId() + " formServerId: " + form.getServerId() + " formId: " + form.getId());
            }
        }

        // Only ERROR_TRANSIENT stops the sync; null (timeout or cancel) and any other non-success
        // status are logged, and the task still returns SUCCESS.
        if (combinedResult == null || (combinedResult.getStatus() != WebServiceException.ErrorStatus.SUCCESS)) {
            if ((combinedResult != null) && (combinedResult.getStatus() == WebServiceException.ErrorStatus.ERROR_TRANSIENT)) {
                LogUtils.w("Some forms failed to delete from server due to transient error, cancelling sync.");
                return combinedResult;
            } else {
                //Some forms didn't get deleted from the server or timed out.
                //Log this, but continue
                LogUtils.w("Some forms failed to delete from server, ignoring and continuing.");
            }
        }

        return SimpleTaskResult.SUCCESS;
    }
}
