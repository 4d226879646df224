// Stand-in for the Facebook SDK (com.facebook.android:facebook-login), a sign-in service that is
// not rebuilt here: the login error type.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
