package com.welvavex.unity.json.work.telog;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welvavex.unity.ws.telog.TelogPaging;

import java.util.List;

/**
 * A Telog response in the "include" format, asked for with
 * {@code Accept: application/json;format=include}: the requested models in data, the models named
 * by the include query parameter in linked, and the page counts in paging.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TelogIncludeResponse<T> {

    private T data;

    private TelogLinkedData linked;

    private TelogPaging paging;

    public T getData() {
        return data;
    }

    public TelogLinkedData getLinked() {
        return linked;
    }

    public TelogPaging getPaging() {
        return paging;
    }

    public static class TelogIncludeRTUResponse extends TelogIncludeResponse<List<TelogRecorder>> {
    }

    public static class TelogIncludeRecorderResponse extends TelogIncludeResponse<TelogRecorder> {
    }

    public static class TelogSingleIncludeRecorderResponse extends TelogIncludeResponse<TelogRecorder> {
    }

    public static class TelogIncludeSiteResponse extends TelogIncludeResponse<List<TelogSite>> {
    }

    /**
     * For responses read only for their linked models: data is kept as parsed, untyped.
     */
    public static class TelogIncludeGenericResponse extends TelogIncludeResponse<Object> {
    }
}
