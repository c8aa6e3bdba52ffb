// Stand-in for the Facebook SDK's GraphResponse: a request's outcome, with its error if it failed.
package com.facebook;

public class GraphResponse {
    /**
     * The SDK reports this through a top-level FacebookRequestError class instead.
     */
    public static class RequestError {
        private final int code;
        private final String message;

        public RequestError(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getErrorCode() {
            return code;
        }

        @Override
        public String toString() {
            return "{code: " + code + ", message: " + message + "}";
        }
    }

    private final RequestError error;

    public GraphResponse(RequestError error) {
        this.error = error;
    }

    public RequestError getError() {
        return error;
    }
}
