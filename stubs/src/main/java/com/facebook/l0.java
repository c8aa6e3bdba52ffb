// Stand-in for the Facebook SDK's GraphResponse (minified l0): a request's outcome, with its error if it failed.
package com.facebook;

public class l0 {
    public static class RequestError {
        private final int code;
        private final String message;

        public RequestError(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int b() {
            return code;
        }

        @Override
        public String toString() {
            return "{code: " + code + ", message: " + message + "}";
        }
    }

    private final RequestError error;

    public l0(RequestError error) {
        this.error = error;
    }

    public RequestError b() {
        return error;
    }
}
