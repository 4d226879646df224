package lv.inbox.mailapp.activity;

/**
 * Called by InboxFragment.askPermissionOn when the permission is already held, and by the
 * fragments' onRequestPermissionsResult once it is granted.
 */
public interface PermissionGranted {
    void onPermissionGranted(int requestCode);
}
