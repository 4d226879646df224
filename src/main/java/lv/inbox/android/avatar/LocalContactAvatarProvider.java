/*
 * Draws a letter tile first, then looks up a contact photo for the address through the contacts
 * provider. If there is a photo, Picasso loads it over the tile; if not, the tile is set directly.
 * The lookup runs a synchronous ContentResolver query on the calling thread.
 */
package lv.inbox.android.avatar;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;

import lv.inbox.mailapp.rest.model.EmailAddress;

/**
 * The photo of the phone's contact with that address, else a letter tile.
 */
public class LocalContactAvatarProvider implements AvatarProvider {
    private final Context context;
    private final Picasso picasso;
    private final LetterTileProvider letterTileProvider;

    public LocalContactAvatarProvider(Context context, Picasso picasso, LetterTileProvider letterTileProvider) {
        this.context = context;
        this.picasso = picasso;
        this.letterTileProvider = letterTileProvider;
    }

    @Override
    public void loadInto(EmailAddress address, ImageView view) {
        String name = address.getPersonal() != null ? address.getPersonal() : address.getAddress();
        Drawable tile = letterTileProvider.getLetterTile(name, String.valueOf(address.getAddress()));
        Uri photo = photoUri(address.getAddress());
        if (photo == null) {
            // Cancelling any pending load for this view stops an earlier, slower request from
            // overwriting the tile when the view is reused.
            picasso.cancelRequest(view);
            view.setImageDrawable(tile);
        } else {
            picasso.load(photo).placeholder(tile).error(tile).into(view);
        }
    }

    private Uri photoUri(String address) {
        // Without the READ_CONTACTS grant, or with a null address, no query is made and the tile
        // is shown.
        if (address == null || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        // Uri.encode keeps characters such as '@' and '+' from breaking the appended path segment.
        Uri lookup = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(address));
        // Try-with-resources closes the cursor even on the early return inside the loop, and a
        // null cursor yields no photo.
        try (Cursor c = context.getContentResolver().query(lookup,
                new String[]{ContactsContract.CommonDataKinds.Email.PHOTO_URI}, null, null, null)) {
            // The first row with a photo wins, and rows without one are skipped.
            while (c != null && c.moveToNext()) {
                if (c.getString(0) != null) return Uri.parse(c.getString(0));
            }
        }
        return null;
    }
}
