/*
 * Stand-in for the Facebook SDK's access token (sign-in is a service that can't be had here).
 * LoginManager sets the current token at login and clears it at logout.
 */
package com.facebook;

public class AccessToken {
    private static AccessToken current;
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public boolean isExpired() {
        return false;
    }

    public String getToken() {
        return token;
    }
}
