// Stand-in for the Facebook SDK's AccessToken: the current login's token, here only its graph domain ("gaming" for a gaming login).
package com.facebook;

public class AccessToken {
    private static AccessToken current;
    private final String graphDomain;

    /**
     * The SDK's constructor also takes the token string, the application id and the user id.
     */
    public AccessToken(String graphDomain) {
        this.graphDomain = graphDomain;
    }

    /** Set by the login that obtains the token; null after logout. */
    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public String getGraphDomain() {
        return graphDomain;
    }
}
