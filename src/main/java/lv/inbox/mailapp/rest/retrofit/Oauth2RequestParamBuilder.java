/*
 * Builds the form fields for Oauth2ApiService.requestToken, adding the app's client_id to each
 * grant.
 */
package lv.inbox.mailapp.rest.retrofit;

import java.util.HashMap;
import java.util.Map;

import lv.inbox.mailapp.util.AppConf;

/**
 * Form fields of the two token grants.
 */
public class Oauth2RequestParamBuilder {

    private final AppConf appConf;

    public Oauth2RequestParamBuilder(AppConf appConf) {
        this.appConf = appConf;
    }

    public Map<String, String> accessTokenParamsByCode(String code) {
        return params("authorization_code", "code", code);
    }

    public Map<String, String> accessTokenParamsByRefreshToken(String refreshToken) {
        return params("refresh_token", "refresh_token", refreshToken);
    }

    /**
     * A fresh map is built on each call. A refresh gives grant_type=refresh_token,
     * refresh_token=<value> and client_id from AppConf.
     */
    private Map<String, String> params(String grantType, String key, String value) {
        Map<String, String> params = new HashMap<>();
        params.put("grant_type", grantType);
        params.put(key, value);
        params.put("client_id", appConf.getOauthClientID());
        return params;
    }
}
