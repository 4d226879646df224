/*
 * Lets the user write a feedback message, attach files chosen through the system picker, and send
 * it to the configured feedback address. Device details and a logcat dump are added to the
 * message. Picked URIs become ComposeAttachment entries in fileListAdapter, and an observer on
 * that adapter rebuilds the attachment rows after every change; tapping a row offers to delete it.
 * The text watcher and onPrepareOptionsMenu share sendMenuItem, so Send is enabled only while the
 * body is non-empty. send() collects the attachments, builds a request with MailerRequestBuilder
 * and posts it off the main thread, finishing the activity on success.
 */
package lv.inbox.mailapp.activity.settings;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.mail.inbox.InternetAddress;

import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.AppStateFragmentActivity;
import lv.inbox.mailapp.activity.compose.FileListAdapter;
import lv.inbox.mailapp.activity.outbox.service.MediaContentResolver;
import lv.inbox.mailapp.rest.model.ComposeAttachment;
import lv.inbox.mailapp.rest.model.IsFileComposeAttachmentAdapter;
import lv.inbox.mailapp.rest.retrofit.MailerApiService;
import lv.inbox.mailapp.rest.retrofit.MailerRequestBuilder;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.widget.FullScreenLoadingProgress;
import lv.inbox.mailapp.widget.TimedFeedbackRequester;

import okhttp3.RequestBody;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SendFeedbackActivity extends AppStateFragmentActivity {

    /**
     * Filled by SendFeedbackActivity_MembersInjector; send() asks it for a MailerApiService for
     * the current account.
     */
    @Inject public MailerApiService.Factory mailerApiServiceFactory;
    @Inject public AuthenticationHelper authenticationHelper;

    private static final String TAG = "SendFeedbackActivity";
    /**
     * Tags the file-picker launch so onActivityResult can recognise its result.
     */
    private static final int REQUEST_CODE_PICK_FILE = 2;
    /**
     * Null when the launching intent has no active-user extra; it is passed unchanged to the API
     * factory and reported as "N/A" in the body.
     */
    private Account account;
    private EditText feedbackCompose;
    private LinearLayout attachmentContainer;
    private FileListAdapter fileListAdapter;
    private FullScreenLoadingProgress loader;
    /**
     * Stays null until the options menu is prepared, which is why the text watcher checks it
     * before use.
     */
    private MenuItem sendMenuItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must run first, because the next lines read the inherited appConf field.
        MailAppApplication.getComponent(this).inject(this);
        // If the extra is absent, there is no account, and the feedback body then reports the
        // account as "N/A".
        String accountName = getIntent().getStringExtra(Prefs.ACTIVE_USER);
        account = accountName != null ? new Account(accountName, appConf.getAccountType()) : null;
        setContentView(R.layout.feedback_layout);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDefaultDisplayHomeAsUpEnabled(true);

        loader = new FullScreenLoadingProgress(this);

        feedbackCompose = findViewById(R.id.feedback_compose);
        feedbackCompose.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Text can change before onPrepareOptionsMenu has stored the item; the menu then
                // sets its state itself.
                if(sendMenuItem == null) {
                    return;
                }
                if(editable.length() > 0) {
                    sendMenuItem.setEnabled(true);
                } else {
                    sendMenuItem.setEnabled(false);
                }
            }
        });

        attachmentContainer = findViewById(R.id.compose_attachment_container);
        fileListAdapter = new FileListAdapter(this, R.layout.message_view_attachment_item);
        // Every notifyDataSetChanged rebuilds the row views from scratch: the container is cleared
        // and one fresh view is added per adapter item.
        fileListAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                attachmentContainer.removeAllViews();
                int count = fileListAdapter.getCount();
                for (int i = 0; i < count; i++) {
                    View view = fileListAdapter.getView(i, null, null);
                    attachmentContainer.addView(view);
                    // The lambda needs an effectively final copy of the index. The item is looked
                    // up only on click, and rows are rebuilt after each removal, so indices stay
                    // in step with the adapter.
                    int finalI = i;
                    view.setOnClickListener(v -> chooseActionForSelectedFile(fileListAdapter.getItem(finalI)));
                }
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
                attachmentContainer.removeAllViews();
            }
        });
        setTitle(R.string.send_feedback);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Send is enabled while the body is non-empty, here and through the text watcher.
        sendMenuItem = menu.findItem(R.id.feedback_send);
        sendMenuItem.setEnabled(feedbackCompose.getText().length() > 0);
        return true;
    }

	@Override public boolean onOptionsItemSelected(MenuItem item) {
	    Log.d(TAG, "onOptionsItemSelected: " + item.getItemId());
		switch (item.getItemId()) {
		case android.R.id.home:
 		    finish();
		    return true;
            // Unlike the other cases, this one breaks instead of returning true, so the superclass
            // handler also sees the item.
            case R.id.compose_add_attachment:
                addAttachment();
                break;
            case R.id.feedback_send:
                // Disabling the item stops repeated taps from starting a second send. send() turns
                // it back on only on its empty-message and exception paths.
                sendMenuItem = item;
                item.setEnabled(false);
                send();
                return true;
		}
		return super.onOptionsItemSelected(item);
	}

    private void addAttachment() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any MIME type is accepted; CATEGORY_OPENABLE limits the picker to URIs that can be
        // opened as streams.
        intent.setType("*/*");
        startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE_PICK_FILE);
    }

    private void chooseActionForSelectedFile(final ComposeAttachment item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            //do nothing
        });
        builder.setPositiveButton(R.string.delete, (dialog, which) -> removementFileClicked(item));
        builder.setMessage(R.string.choose_your_action);
        builder.show();
    }

    public void removementFileClicked(ComposeAttachment attachment) {
        fileListAdapter.remove(attachment);
        fileListAdapter.notifyDataSetChanged();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.feedback_menu, menu);
 		return true;
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and results without an intent are ignored.
        if (resultCode != Activity.RESULT_OK) return;
        if (data == null) return;

        switch (requestCode) {
            case REQUEST_CODE_PICK_FILE:
                Log.d(TAG, "Activity result: " + data.getExtras());
                addAttachmentsFromResultIntent(data);
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void addAttachmentsFromResultIntent(Intent data) {
        // When a multi-select result carries ClipData, every non-null item URI is added and
        // getData() is not consulted. Otherwise the single URI from getData() is used, if there is
        // one.
        if(AndroidUtils.isPostKitKat()) {
            ClipData clipData = data.getClipData();
            if(clipData != null) {
                int count = clipData.getItemCount();
                for(int i = 0; i < count; i++) {
                    Uri uri = clipData.getItemAt(i).getUri();
                    if(uri != null) {
                        addSelectedFileToView(uri);
                    }
                }
                return;
            }
        }

        Uri uri = data.getData();
        if(uri != null) {
            addSelectedFileToView(uri);
        }
    }

    /**
     * Conversion failures are logged and the file is dropped, so one bad URI does not stop the
     * others in a multi-select loop.
     */
    private void addSelectedFileToView(Uri uri) {
        try {
            Log.d(TAG, "Selected: " + uri);
            ComposeAttachment attachment = uriToAttachment(uri);
            if(attachment != null) {
                fileListAdapter.add(attachment);
                fileListAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Handles only the content and file schemes. Other schemes, and any exception (including a URI
     * with no scheme, where getScheme() is null), give null, which the caller skips.
     */
    private ComposeAttachment uriToAttachment(Uri uri) {
        try {
            if (uri.getScheme().equals("content")) {
                // The display name is the last segment of the path that MediaContentResolver
                // resolves; it is null only if parsing yields no Uri.
                Uri path = Uri.parse(MediaContentResolver.getPath(getContext(), uri));
                String fileName = path != null ? path.getLastPathSegment() : null;
                long fileSize = -1;
                try {
                    // The size lookup has its own try, so a failure leaves fileSize at -1 and the
                    // attachment is still created.
                    AssetFileDescriptor afd = getContext().getContentResolver().openAssetFileDescriptor(uri, "r");
                    fileSize = afd.getLength();
                    afd.close();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                // The stream is opened now, at pick time, and stays held by the attachment until
                // the message is built.
                InputStream is = getContext().getContentResolver().openInputStream(uri);
                String mimeType = getContext().getContentResolver().getType(uri);

                return new IsFileComposeAttachmentAdapter(is, fileName, fileSize, mimeType, uri);
            } else if (uri.getScheme().equals("file")) {
                String filePath = uri.getPath();
                File file = new File(filePath);

                return new IsFileComposeAttachmentAdapter(
                        new FileInputStream(file), file.getName(), file.length(),
                        IsFileComposeAttachmentAdapter.getMimeTypeOfFile(file), Uri.parse(filePath));
            } else {
                Log.e(TAG, "Invalid schema recieved: " + uri.getScheme());
                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    private void send() {
        int attachmentsCount = fileListAdapter.getCount();
        // Sending goes ahead when there is a body or at least one attachment. The item is
        // re-enabled here because the tap disabled it.
        if ((feedbackCompose.getText().length() == 0) && (attachmentsCount == 0)) {
	        Toast.makeText(this, R.string.message_body_cannot_be_empty, Toast.LENGTH_LONG).show();
            sendMenuItem.setEnabled(true);
	        return;

	    }

        Log.d(TAG, "Preparing attachments: " + attachmentsCount);
        // A separate list lets the log file be appended without adding it to the adapter and its
        // on-screen rows.
        List<ComposeAttachment> attachments = new LinkedList<>();
        for (int i=0; i < attachmentsCount; i++) {
            attachments.add(fileListAdapter.getItem(i));
        }
        try {
            // add logcat dump to message
            File f = dumpLogcat();
            FileInputStream fis = new FileInputStream(f);
            attachments.add(new IsFileComposeAttachmentAdapter(fis, "adb.log", f.length(),
                    "text/plain", Uri.parse(f.toString())));
        } catch (Exception e) {
            Log.e(TAG, "error while dumping adb", e);
        }

        MailerRequestBuilder builder = new MailerRequestBuilder();
        try {
            // The subject shows 0 when the package lookup fails.
            int versionCode = 0;
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(
                        getApplicationInfo().packageName, PackageManager.GET_CONFIGURATIONS);
                versionCode = packageInfo.versionCode;
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
            // Only a coarse label enters the subject, e.g. "<subject>, AndroidBuild: PostICS,
            // 1234" for versionCode 1234.
            String androidVersion = AndroidUtils.isPreICS() ? "PreICS" : "PostICS";
            // The feedback address is the only To recipient; Cc and Bcc are empty arrays, and the
            // first and last arguments are null.
            builder.prepareMessage(
                    null,
                    new InternetAddress[] {new InternetAddress(appConf.getFeedbackEmail())},
                    new InternetAddress[0],
                    new InternetAddress[0],
                    appConf.getFeedbackSubject() + ", AndroidBuild: " + androidVersion + ", " + versionCode,
                    getFeedbackMessage(),
                    attachments.toArray(new ComposeAttachment[attachments.size()]),
                    null);
            MailerApiService mailerApiService = mailerApiServiceFactory.create(account);
            RequestBody request = builder.build();
            // The loader appears only after the request is built without error, so a failure
            // earlier in the try goes to the catch with the loader still hidden.
            loader.show();

            // The request runs on the io scheduler and results come back on the main thread.
            // Success records the sent feedback and finishes the activity; an error shows a toast
            // with the exception message and hides the loader; completion hides it too.
            subscriptions.add(mailerApiService.send(request)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                                new TimedFeedbackRequester(SendFeedbackActivity.this).setFeedbackHasBeenSent();
                                finish();
                            },
                            e -> {
                                Log.e(TAG, "Failed to send message: ", e);
                                Toast.makeText(SendFeedbackActivity.this, getContext().getString(R.string.message_send_failed) + e.getMessage(), Toast.LENGTH_LONG).show();
                                loader.hide();
                            },
                            loader::hide));

        } catch(Exception e) {
            Log.e(TAG, "Failed to send feedback message", e);
            sendMenuItem.setEnabled(true);
        }
    }

    private String getFeedbackMessage() {
        String message = feedbackCompose.getText().toString();
        // ACCOUNT and CLIENT_ID are added to the device-info map, and the whole map goes into the
        // HTML body through its toString form, e.g. "{ACCOUNT=N/A, CLIENT_ID=…}".
        String accountName = account != null ? account.name : "N/A";
        String androidID = AndroidUtils.getId(getContext());
        Map<String, String>params = AndroidUtils.getDeviceInfo();
        params.put("ACCOUNT", accountName);
        params.put("CLIENT_ID", androidID);
        return "<b>Device Data:</b><br />" + params.toString() + "<br /><br /><b>User message:</b><br />" + message;
    }

    @NonNull
    private File dumpLogcat() throws IOException, InterruptedException {
        // The log goes into the app's external files directory. Any earlier app.log is deleted
        // before logcat writes a new one.
        File adbDir = getContext().getExternalFilesDir(null);
        File log = new File(adbDir, "app.log");
        if(log.exists()) {
            log.delete();
        }
        // -d makes logcat dump its buffer and exit; waitFor blocks the calling thread until it
        // does, so the file is complete before it is read.
        Runtime.getRuntime().exec("/system/bin/logcat -d -f " + log.toString()).waitFor();
        return log;
    }

    @Override
    public String gemiusId() {
        return "Feedback";
    }
}
