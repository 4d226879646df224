/*
 * Starts the app against a local StandInServer through LoginTest's helpers, signs in, sets up
 * MainActivity, and prints every visible, non-empty text in its window. Between setup and printing
 * it lets the app run for five seconds, idling the main looper every 100 ms so that results posted
 * there reach the views. The finally block clears the server property and stops the server even if
 * login or setup throws.
 */
package lv.inbox.mailapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import lv.inbox.auth.LoginTest;
import lv.inbox.mailapp.activity.main.MainActivity;
import lv.inbox.mailapp.util.AppConf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/**
 * Runs the app in its host (README): starts the stand-in server, points the app at it, signs in
 * through the login screen, opens MainActivity through the real MailAppApplication and manifest,
 * and prints the texts the screen shows. Not a test: run it with -Dtest=AppRun.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() throws Exception {
        StandInServer server = LoginTest.start();
        try {
            Context context = ApplicationProvider.getApplicationContext();
            AppConf appConf = MailAppApplication.getComponent(context).appConf();
            System.out.println("Signed in as " + LoginTest.login(context, appConf, "anna@mail.example", "anna-pass").name);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The loop ends only on time, so it always runs the full five seconds whether or not
            // the screen has loaded.
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("MainActivity shows:");
            print(activity.getWindow().getDecorView());
        } finally {
            System.clearProperty(AppConf.SERVER_PROPERTY);
            server.stop();
        }
    }

    /**
     * Walks the view tree depth first; a view that is not VISIBLE is skipped together with all its
     * children.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and other TextView subclasses are printed too; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
