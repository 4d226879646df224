/*
 * Implementations fill the view with a picture or, failing that, a letter tile.
 */
package lv.inbox.android.avatar;

import android.widget.ImageView;

import lv.inbox.mailapp.rest.model.EmailAddress;

/**
 * Shows the picture of a mail address in an ImageView.
 */
public interface AvatarProvider {
    void loadInto(EmailAddress address, ImageView view);
}
