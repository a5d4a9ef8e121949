/*
 * Collects one HttpTaskResult per api, read back by position.
 */
package com.vallenix.android.common.network.api;

import com.vallenix.android.common.network.http.HttpTaskResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Results of a request's apis, in the order the apis were added.
 */
public class WebRequestResult {
    private final List<HttpTaskResult> httpResults = new ArrayList<HttpTaskResult>();

    public void addHttpResult(HttpTaskResult result) {
        httpResults.add(result);
    }

    public HttpTaskResult getHttpResult(int i) {
        return httpResults.get(i);
    }

    /**
     * Returns the list itself, not a copy, so changes made through it alter this result.
     */
    public List<HttpTaskResult> getHttpResults() {
        return httpResults;
    }
}
