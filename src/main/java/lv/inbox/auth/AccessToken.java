/*
 * Gson fills the two fields from the JSON keys access_token and refresh_token; other keys are
 * ignored and missing ones stay null.
 */
package lv.inbox.auth;

import com.google.gson.annotations.SerializedName;

/**
 * The OAuth2 token answer of the login server, for both the code and the refresh-token grant.
 */
public class AccessToken {
    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("refresh_token")
    private String refreshToken;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
