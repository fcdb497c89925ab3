package com.evtaria.network;

public interface ResponseListener {
    /**
     * response is null when the request failed before an answer came.
     */
    void onResponse(ApiResponse response);
}
