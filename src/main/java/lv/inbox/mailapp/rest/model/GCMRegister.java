/*
 * Body that PushApiService.register posts. It names this device, its regId, the app version and
 * every account that should get push.
 */
package lv.inbox.mailapp.rest.model;

import java.util.List;

/**
 * Push registration of this device for the given mail accounts. provider is "GOOGLE" or "HMS".
 */
public class GCMRegister {

    public String regId;
    public String deviceId;
    public String deviceName;
    public int appVersion;
    public List<String> accounts;
    public String provider;

    public GCMRegister(String regId, String deviceId, String deviceName, int appVersion, List<String> accounts, String provider) {
        this.regId = regId;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.appVersion = appVersion;
        this.accounts = accounts;
        this.provider = provider;
    }
}
