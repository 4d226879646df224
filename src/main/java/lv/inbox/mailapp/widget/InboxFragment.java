/*
 * Gives every app fragment the same lifecycle scaffolding. The subscriptions created in onCreate
 * live until onDestroy unsubscribes them all. The permission helpers check and request permissions
 * against the fragment's own context. The remaining helpers resolve the host activity and the
 * theme's background colour.
 */
package lv.inbox.mailapp.widget;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import javax.inject.Inject;

import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.activity.PermissionGranted;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

import rx.subscriptions.CompositeSubscription;

/**
 * Base of the app's fragments: the three injected fields (set by the subclass's own inject call),
 * the subscriptions released in onDestroy, and the helpers AppStateFragmentActivity has for
 * activities.
 */
public abstract class InboxFragment extends Fragment {
    /**
     * Null until the subclass injects it; this class never injects itself.
     */
    @Inject
    public Prefs prefs;
    @Inject
    public AppConf appConf;
    @Inject
    public AuthenticationHelper authenticationHelper;

    /**
     * Public, so subclasses add their Rx subscriptions here and need not unsubscribe them one by
     * one.
     */
    public CompositeSubscription subscriptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Created before the subclass's onCreate code and onCreateView add to it.
        subscriptions = new CompositeSubscription();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // An unsubscribed CompositeSubscription also unsubscribes anything added later, so a late
        // add after onDestroy does not leak.
        subscriptions.unsubscribe();
    }

    /**
     * Runs the callback at once when the permission is held; otherwise asks for it, and the
     * subclass's onRequestPermissionsResult takes the answer.
     */
    public void askPermissionOn(int requestCode, String permission, PermissionGranted callback) {
        // When the permission is already held, the callback runs synchronously, before this method
        // returns.
        if (hasPermissions(new String[]{permission})) {
            callback.onPermissionGranted(requestCode);
        } else {
            // Asks through the fragment, so the answer arrives at this fragment's
            // onRequestPermissionsResult rather than only at the activity's.
            requestPermissions(new String[]{permission}, requestCode);
        }
    }

    /**
     * An empty array returns true; the first permission that is not held ends the loop.
     */
    public boolean hasPermissions(String[] permissions) {
        for (String permission : permissions) {
            // requireContext throws when the fragment is not attached.
            if (ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void showExceptionToast(Throwable throwable) {
        // The application context lets the toast outlive this fragment; a throwable with no
        // message gives an empty toast.
        Toast.makeText(requireContext().getApplicationContext(), throwable.getMessage(), Toast.LENGTH_SHORT).show();
    }

    public int getThemedBackground() {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a theme attribute that points to a colour resource is followed,
        // so data holds the final colour.
        requireActivity().getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);
        return value.data;
    }

    public AppCompatActivity getSupportActivity() {
        // Returns null when the fragment is detached, and throws ClassCastException if the host is
        // not an AppCompatActivity.
        return (AppCompatActivity) getActivity();
    }
}
