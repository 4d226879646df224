// Stand-in for the Facebook SDK (com.facebook.android:facebook-login): the login button. Facebook
// sign-in cannot be had here, so a click reports the login as cancelled.
package com.facebook.login.widget;

import android.content.Context;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.List;

public class LoginButton extends Button {
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        super(context);
    }

    /**
     * Ignored here; the SDK's button asks for these permissions when login starts.
     */
    public void setPermissions(List<String> permissions) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (callback != null) {
            callback.onCancel();
        }
        return true;
    }
}
