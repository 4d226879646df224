// Stand-in for the Facebook SDK (com.facebook.android:facebook-login): a Facebook session token.
// No session exists here, so none is ever active.
package com.facebook;

public class AccessToken {
    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static boolean isCurrentAccessTokenActive() {
        return false;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
