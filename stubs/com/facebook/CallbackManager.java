// Stand-in for the Facebook SDK (com.facebook.android:facebook-login): routes activity results to
// the login callbacks; with no Facebook app here no result is ever its own.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
