/*
 * Normalises the address and draws a letter tile from the display name. It then asks Picasso to
 * load the hashed picture URL into the view, with that tile as both the placeholder and the error
 * image. The style is read from GravatarConfig on every call.
 */
package lv.inbox.android.avatar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import lv.inbox.mailapp.rest.model.EmailAddress;
import lv.inbox.mailapp.util.AppConf;

/**
 * The Gravatar picture of the address (md5 of the lower-cased address), in the style the settings
 * name; a letter tile while it loads and when it fails.
 */
public class GravatarAvatarProvider implements AvatarProvider {
    public interface GravatarConfig {
        String style();
    }

    private final GravatarConfig config;
    private final Picasso picasso;
    private final LetterTileProvider letterTileProvider;

    public GravatarAvatarProvider(GravatarConfig config, Picasso picasso, Context context, LetterTileProvider letterTileProvider) {
        this.config = config;
        this.picasso = picasso;
        this.letterTileProvider = letterTileProvider;
    }

    @Override
    public void loadInto(EmailAddress address, ImageView view) {
        String email = String.valueOf(address.getAddress()).trim().toLowerCase(Locale.ROOT);
        // Without a personal name, the tile is drawn from the normalised address.
        String name = address.getPersonal() != null ? address.getPersonal() : email;
        Drawable tile = letterTileProvider.getLetterTile(name, email);
        String url = AppConf.endpoint("https://www.gravatar.com/avatar/") + md5(email) + "?d=" + config.style();
        picasso.load(url).placeholder(tile).error(tile).into(view);
    }

    private static String md5(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the digest positive and %032x pads leading zeros, so the hex is
            // always 32 characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must supply MD5, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
