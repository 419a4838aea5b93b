// Stand-in for the map SDK's GeoprocessingTask: a geoprocessing service (<url>?f=json) that creates jobs.
package com.esri.arcgisruntime.tasks.geoprocessing;

import com.esri.arcgisruntime.internal.Http;
import com.esri.arcgisruntime.internal.LoadableBase;
import com.esri.arcgisruntime.security.Credential;

public class GeoprocessingTask extends LoadableBase {
    private final String uri;
    final Http.Session session = new Http.Session();

    public GeoprocessingTask(String uri) {
        this.uri = uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
    }

    public String getUri() {
        return uri;
    }

    public Credential getCredential() {
        return session.credential;
    }

    public void setCredential(Credential credential) {
        session.credential = credential;
    }

    @Override
    protected void onLoad() throws Exception {
        // The service JSON is fetched only to prove it loads, while the SDK also keeps it as task
        // info.
        Http.json(uri, session);
    }

    public GeoprocessingJob createJob(GeoprocessingParameters parameters) {
        GeoprocessingJob job = new GeoprocessingJob(uri, session, parameters);
        job.setCredential(session.credential);
        return job;
    }
}
