// Stand-in for the Facebook SDK (com.facebook.android:facebook-login): there is no Facebook
// session to end here.
package com.facebook.login;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
    }
}
