/*
 * Exposes a fixed set of host operations to JavaScript, each forwarding to the wrapped
 * ScriptCallback. Most methods pass their arguments straight through, and a few fill in defaults.
 * getFeatureDetail instead runs its lookup through ScriptUtils.executeAndWait and blocks until it
 * finishes.
 */
package com.welvavex.common;

import com.welvavex.unity.script.ScriptCallback;
import com.welvavex.unity.script.ScriptUtils;

public class FxScriptCallback {
    //This is a wrapper class used to inject a java object into the JavaScript code.
    //Only the methods present in this class will be available for JavaScript execution
    private final ScriptCallback scriptCallback;

    public FxScriptCallback(ScriptCallback callback) {
        // Every method delegates to this callback, so it must be non-null before any script calls
        // in.
        this.scriptCallback = callback;
    }

    public void callback(String json){
        scriptCallback.callback(json);
    }
    public void log(String logMessage){
        scriptCallback.log(logMessage);
    }

    public String getNamespace(){
        return scriptCallback.getNamespace();
    }

    public String getChildren(long domainItemId, boolean allChildren, boolean recursive){
        // The fourth argument is always null for calls coming from scripts.
        return scriptCallback.getChildren(domainItemId, allChildren, recursive, null);
    }

    public String getParentDomainItems(long domainItemId, boolean includeOriginalItem){
        return scriptCallback.getParentDomainItems(domainItemId, includeOriginalItem);
    }

    public String getParentDomainItems(long domainItemId){
        // The single-argument form leaves the original item out, the same as passing false.
        return scriptCallback.getParentDomainItems(domainItemId, false);
    }

    public String getFormData(String fullSchemaTablename, long replicaItemId){
        return scriptCallback.getFormData(fullSchemaTablename, replicaItemId);
    }

    public String executeRestRequest(String urlString, String headers, String body, String method){
        return scriptCallback.executeRestRequest(urlString, headers, body, method);
    }

    public String getToken(){
        return scriptCallback.getToken();
    }

    public String getGlobalParameter(String key){
        return scriptCallback.getGlobalParameter(key);
    }

    public String project(String geometryText, int outSR) {
        return scriptCallback.project(geometryText, outSR);
    }

    public String getFeatureDetail(String featureUrl) {
        try {
            // Waits for the lookup to finish through ScriptUtils.executeAndWait instead of calling
            // the callback directly like the other methods.
            return ScriptUtils.executeAndWait(() -> {
                return scriptCallback.getFeatureDetail(featureUrl);
            });
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption, then returns
            // null to the script.
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
        return null;
    }

    public String getReplicaItem(String featureUrl) {
        return scriptCallback.getReplicaItem(featureUrl);
    }

    public String getUser(long idOrUsername){
        return scriptCallback.getUser(idOrUsername);
    }

    public String findReplicaItems(String replicaItemQueryReq, boolean exact){
        return scriptCallback.findReplicaItems(replicaItemQueryReq, exact);
    }

    public String triggerSync(String projectName, boolean foregroundSync){
        return scriptCallback.triggerSync(projectName, foregroundSync);
    }

    /**
     * The value is returned as a double, the numeric type JavaScript uses for all numbers.
     */
    public double getLastSyncDateMillis(){
        return scriptCallback.getLastSyncDateMillis();
    }

    public void sleep(long ms) {
        scriptCallback.sleep(ms);
    }

    public String getDomainItem(long domainItemId) {
        return scriptCallback.getDomainItem(domainItemId);
    }

    public void cachePut(String key, String jsonString) {
        scriptCallback.cachePut(key, jsonString);
    }

    public String cacheGet(String key) {
        return scriptCallback.cacheGet(key);
    }

    public String cacheRemove(String key) {
        return scriptCallback.cacheRemove(key);
    }
}
