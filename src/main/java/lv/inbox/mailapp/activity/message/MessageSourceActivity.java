/*
 * Shows the raw source of one message as text. onCreate injects dependencies, builds the views and
 * reads the folder, the message uid and the active user name from the launching intent.
 * loadMessageSource then fetches the source over the API as a plain string on an IO thread and
 * shows it on the main thread, cut to at most 64000 characters. A full screen progress view covers
 * the screen while the request runs and is hidden on success, on error and on completion.
 */
package lv.inbox.mailapp.activity.message;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.TextView;

import com.github.dmstocking.optional.java.util.Optional;

import javax.inject.Inject;

import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.AppStateFragmentActivity;
import lv.inbox.mailapp.rest.retrofit.MailApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.widget.FullScreenLoadingProgress;

import retrofit2.converter.scalars.ScalarsConverterFactory;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MessageSourceActivity extends AppStateFragmentActivity {

    private static final String TAG = "MessageSourceActivity";

    private Account account;
    private String folder;
    private long msguid;
    private TextView messageSource;
    private FullScreenLoadingProgress loading;


    @Inject public AuthenticationHelper authenticationHelper;
    @Inject public ServiceBuilder.Factory serviceBuilderFactory;

    public MessageSourceActivity() {
        super();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection has to run before the intent is read, because the account type below and the
        // API endpoint in loadMessageSource both come from the injected appConf.
        MailAppApplication.getComponent(this).inject(this);

        setContentView(R.layout.message_source_layout);

        messageSource = findViewById(R.id.message_source);

        // Paints the text view with the theme's background color, resolved by getThemedBackground.
        messageSource.setBackgroundColor(getThemedBackground());

        loading = new FullScreenLoadingProgress(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent =
                getIntent();

        // A missing uid extra gives 0; the account name comes from the extra keyed by
        // Prefs.ACTIVE_USER.
        folder = intent.getStringExtra("FOLDER_KEY");
        msguid = intent.getLongExtra("MSGUID_KEY", 0L);
        account = new Account(intent.getStringExtra(Prefs.ACTIVE_USER), appConf.getAccountType());

        loadMessageSource();
    }

    private void loadMessageSource() {
        // The scalars converter makes the response body arrive as a String rather than a parsed
        // model, which is what setText below needs.
        MailApiService svc = serviceBuilderFactory.create(appConf.getMapiEndpoint(), Optional.of(account))
                .setConverterFactory(ScalarsConverterFactory.create())
                .build(MailApiService.class);

        loading.show();

        // The subscription goes into the inherited subscriptions set; the callbacks are observed
        // on the main thread because they touch views.
        subscriptions.add(
                svc.messageEml(account.name, folder, msguid)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                s -> {
                                    messageSource.setText(
                                            cutoff(s));

                                    loading.hide();
                                },

                                e -> {
                                    Log.e(TAG, "Failed tp retreive message source", e);
                                    // On failure a fixed message replaces the text and the
                                    // progress view is still hidden, so the screen does not stay
                                    // covered.
                                    messageSource.setText("Failed to fetch message source");
                                    loading.hide();
                                },

                                () -> loading.hide()
                        )
        );
    }

    /**
     * Caps the text at 64000 characters: a 100000 character source is cut to its first 64000,
     * while a source of exactly 64000 is returned unchanged.
     */
    private String cutoff(String orig) {
        if (orig.length() <= 64000) {
            return orig;
        }

        return orig.substring(0, 64000);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate just closes this screen.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public int getThemedBackground() {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so a color given by reference is followed and value.data holds the
        // final color value.
        getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);

        return value.data;
    }

    @Override
    public String gemiusId() {
        return "Message Source View";
    }
}
