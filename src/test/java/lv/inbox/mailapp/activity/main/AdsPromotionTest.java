/*
 * Signs a user in against the server from LoginTest.start, syncs the inbox, then opens the main
 * screen and checks the ads banner, its link handling, the promotion row's colouring, and
 * selection through the promotion's icon. setUp must log in and sync before any activity is built,
 * so the list has rows to show. tearDown stops the server after each test.
 */
package lv.inbox.mailapp.activity.main;

import static lv.inbox.auth.LoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import java.util.function.BooleanSupplier;

import lv.inbox.auth.LoginTest;
import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.sync.MailSyncAdapterTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import server.StandInServer;

/**
 * The mailbox of a user without Mail Plus shows the stand-in's ads banner, and its promotion mail
 * takes the colours of the stand-in's promotion list.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsPromotionTest {
    private StandInServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = LoginTest.start();
        context = ApplicationProvider.getApplicationContext();
        // Android creates the manifest's providers before the app starts; Robolectric only on first use.
        context.getContentResolver().acquireContentProviderClient(context.getPackageName() + ".com.squareup.picasso").close();
        // Credentials the server knows; the returned account is then synced for the INBOX folder.
        Account account = LoginTest.login(context, MailAppApplication.getComponent(context).appConf(), "liga@mail.example", "liga-pass");
        MailSyncAdapterTest.sync(context, account, 130, "INBOX", false);
    }

    @After
    public void tearDown() throws Exception {
        LoginTest.stop(server);
    }

    @Test
    public void bannerAndPromotionColoursComeFromTheServer() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // True only once the ads view exists and its WebView last loaded the banner page under the
        // server's url.
        BooleanSupplier banner = () -> activity.findViewById(R.id.ads_content_view) != null && (server.url() + "/emiter/banner.html")
                .equals(shadowOf((WebView) activity.findViewById(R.id.ads_content_view)).getLastLoadedUrl());
        // The banner comes after the list, through two calls to the ads server, which takes a while here.
        for (int i = 0; i < 3 && !banner.getAsBoolean(); i++) {
            // A waitFor that runs out throws AssertionError, which is caught so up to three rounds
            // are tried; the assertion after the loop reports a final miss.
            try {
                waitFor(banner);
            } catch (AssertionError notYet) {
                // waits on
            }
        }
        assertTrue(banner.getAsBoolean());
        // a banner link that no installed app opens is let go
        shadowOf((Application) context).checkActivities(true);
        WebView web = activity.findViewById(R.id.ads_content_view);
        // With activity checks on, starting an intent that nothing resolves throws, so this passes
        // only if the client takes the link itself, returns true, and keeps that failure from
        // reaching the caller.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "nosuchapp://offer"));
        waitFor(() -> promoted(activity.getWindow().getDecorView()));

        // A holder that showed another row gets the promotion's icon, and a tap on it selects the promotion.
        EnvelopeCursorRecyclerViewAdapter mail = ReflectionHelpers.getField(
                activity.getSupportFragmentManager().findFragmentById(R.id.message_list_frame), "cursorAdapter");
        // A holder made fresh for position 0's view type, outside the RecyclerView's own
        // recycling.
        EnvelopeCursorRecyclerViewAdapter.EnvelopeHolder holder = mail.createViewHolder(activity.findViewById(R.id.message_list), mail.getItemViewType(0));
        // A no-op listener set before binding, so the selection below can only come from a
        // listener that bindViewHolder installs.
        holder.itemView.findViewById(R.id.avatar).setOnClickListener(v -> { });
        mail.bindViewHolder(holder, 0);
        holder.itemView.findViewById(R.id.avatar).performClick();
        // Exactly one selected row after the single tap.
        assertEquals(1, mail.getSelectedCount());
    }

    /** Whether the unread promotion's row has the promotion's unread background. */
    private static boolean promoted(View view) {
        if (view.getId() == R.id.textSubject && "Winter sale".equals(((TextView) view).getText().toString())) {
            // Checks the subject view and each ancestor up to the root, whose parent is not a
            // View, for a ColorDrawable of the promotion colour.
            for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
                if (v.getBackground() instanceof ColorDrawable
                        && ((ColorDrawable) v.getBackground()).getColor() == Color.parseColor("#FFF3C4")) {
                    return true;
                }
            }
        }
        // Depth-first over the children, stopping at the first match; a leaf view ends the loop at
        // once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (promoted(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }
}
