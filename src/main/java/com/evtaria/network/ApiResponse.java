package com.evtaria.network;

public final class ApiResponse {
    private final int statusCode;
    private final String body;

    public ApiResponse(final int statusCode, final String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public final int getStatusCode() {
        return statusCode;
    }

    public final String getBody() {
        return body;
    }
}
