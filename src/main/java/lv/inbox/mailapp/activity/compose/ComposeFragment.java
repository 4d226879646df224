/*
 * Runs the mail compose screen: it inflates the editor, recipient fields, signature panes and
 * attachment list, fills them from the launching Intent according to the compose action or a
 * shared or mailto intent, and on send hands everything to a MessageQueueingTask that puts the
 * message in the outbox or saves it as a draft. Several RxJava calls (identity aliases,
 * signatures, draft fetch, attachment resolution) finish on the main thread and write shared
 * fields such as alias, signatureId, emailFrom, personalFrom and messageRef, so prepareView must
 * set action and messageRef before initAliases and addSignature read them. Permission requests go
 * out through askPermissionOn and come back through onRequestPermissionsResult to
 * onPermissionGranted, which picks the deferred action by request code. The isReady flag holds
 * back attachment loading and sending until prepareView has finished and the fragment is attached.
 */
package lv.inbox.mailapp.activity.compose;

import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_CONTACTS;
import static com.github.dmstocking.optional.java.util.Optional.ofNullable;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.github.dmstocking.optional.java.util.Optional;
import com.tokenautocomplete.TokenCompleteTextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.mail.inbox.Address;
import javax.mail.inbox.AddressException;
import javax.mail.inbox.InternetAddress;

import jp.wasabeef.richeditor.RichEditor;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.PermissionGranted;
import lv.inbox.mailapp.activity.contact.ContactsPickerActivity;
import lv.inbox.mailapp.activity.outbox.MessageQueueFragment;
import lv.inbox.mailapp.activity.outbox.service.MessageQueueingTask;
import lv.inbox.mailapp.dal.contact.ContactDataSource;
import lv.inbox.mailapp.rest.model.Alias;
import lv.inbox.mailapp.rest.model.Attachment;
import lv.inbox.mailapp.rest.model.AttachmentRefAdapter;
import lv.inbox.mailapp.rest.model.ComposeAttachment;
import lv.inbox.mailapp.rest.model.Contact;
import lv.inbox.mailapp.rest.model.EmailAddress;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.rest.model.Identity;
import lv.inbox.mailapp.rest.model.IsFileComposeAttachmentAdapter;
import lv.inbox.mailapp.rest.model.Message;
import lv.inbox.mailapp.rest.model.Signature;
import lv.inbox.mailapp.rest.retrofit.IdentityApiService;
import lv.inbox.mailapp.rest.retrofit.MailApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.sync.contacts.ContactBuilder;
import lv.inbox.mailapp.sync.contacts.LocalAddressBook;
import lv.inbox.mailapp.sync.contacts.LocalStorageException;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.MailTo;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.util.StringUtils;
import lv.inbox.mailapp.view.AudioRecordView;
import lv.inbox.mailapp.widget.FullScreenLoadingProgress;
import lv.inbox.mailapp.widget.InboxFragment;
import lv.inbox.v2.folders.data.FolderSync;

import org.unbescape.html.HtmlEscape;
import org.unbescape.html.HtmlEscapeLevel;
import org.unbescape.html.HtmlEscapeType;

import retrofit2.HttpException;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Implements the back-press hook of ComposeActivity, the AudioRecordView recording callbacks, the
 * DateTimePickerDialog result and the PermissionGranted dispatch, so all of these arrive at this
 * one fragment instance.
 */
public class ComposeFragment extends InboxFragment implements ComposeActivity.BackPressListener, AudioRecordView.RecordingListener, DateTimePickerDialog.DateTimeDialogListener, PermissionGranted {

    /**
     * Prefix of the voice recording file; startRecording builds a path such as <external
     * cache>/voice_message_<currentTimeMillis>.m4a from it.
     */
    public static final String VOICE_MESSAGE_NAME = "voice_message_";
    /**
     * Intent extra keys carry the class name as a prefix, so they cannot collide with plain keys
     * that other apps put in a shared intent.
     */
    public static final String MESSAGE = ComposeFragment.class.getName() + ".MESSAGE";
    public static final String ENVELOPE = ComposeFragment.class.getName() + ".ENVELOPE";
    public static final String COMPOSE_ACTION = ComposeFragment.class.getName() + ".COMPOSE_ACTION";
    /**
     * Compose action codes read from the COMPOSE_ACTION extra, with ACTION_NEW_MESSAGE when it is
     * absent; prepareView has no case for ACTION_SAVE_DRAFT, so it falls to the default branch,
     * and actualSend uses ACTION_SAVE_DRAFT to build the body without signatures.
     */
    public static final int ACTION_NEW_MESSAGE = 0;
    public static final int ACTION_REPLY = 1;
    public static final int ACTION_REPLY_ALL = 2;
    public static final int ACTION_FORWARD = 3;
    public static final int ACTION_CONTINUE_FROM_DRAFT = 4;
    public static final int ACTION_SAVE_DRAFT = 5;
    /**
     * Boolean extra set to true on the result intent by resultBackIntent after the message has
     * been queued.
     */
    public static final String MESSAGE_SEND = "message_send";
    /**
     * Request code for storage permission before the file picker; it shares the value 2 with
     * REQUEST_CODE_PICK_FILE, which does not clash because one comes back through
     * onRequestPermissionsResult and the other through onActivityResult.
     */
    public static final int MY_PERMISSIONS_REQUEST_ACCESS_ATTACHS = 2;
    public static final int MY_PERMISSIONS_REQUEST_ACCESS_ATTACHS_ACTION_SEND = 7;
    public static final int MY_PERMISSIONS_REQUEST_ACCESS_ATTACHS_ACTION_SEND_MULTIPLE = 8;
    public static final int MY_PERMISSIONS_REQUEST_ACCESS_RECORD_AUDIO_VOICE = 9;
    private static final Pattern REPLACED_SIGNATURE_PATTERN =
            Pattern.compile("<span style=\"opacity:0;\"></span>(.*?)<span style=\"opacity:0;\"></span>", Pattern.DOTALL);
    /**
     * Permission request codes for the contact picker buttons; onPermissionGranted maps each to
     * the matching REQUEST_CONTACT_PICK_* activity request code, and
     * MY_PERMISSIONS_REQUEST_CONTACT_SAVE triggers saving of the last recipients.
     */
    public static final int MY_PERMISSIONS_REQUEST_CONTACT_PICK_TO = 3;
    public static final int MY_PERMISSIONS_REQUEST_CONTACT_PICK_CC = 4;
    public static final int MY_PERMISSIONS_REQUEST_CONTACT_PICK_BCC = 5;
    public static final int MY_PERMISSIONS_REQUEST_CONTACT_SAVE = 6;
    private static final String TAG = ComposeFragment.class.getName();
    /**
     * Seeds an empty body editor and opens every quoted block, so typed text starts on its own
     * line.
     */
    private static final String PRE_BREAK = "<br />";
    /**
     * Map keys of each entry in identitiesList; the alias adapter binds them to the name and email
     * views of alias_item.
     */
    private static final String FULL_NAME = "fullname";
    private static final String FROM_MAIL = "fromemail";
    private static final String SIGNATURE_INVISIBLE_HTML = "<span style=\"opacity:0;\"></span>";
    /**
     * Static, so it holds the path of the last recording started by any instance; startRecording
     * sets it and onRecordingCompleted attaches that file.
     */
    private static String voiceMessageFileName = null;
    @Inject
    public ContactDataSource.Factory contactDataSourceFactory;
    @Inject
    public LocalAddressBook.Factory localAddressBookFactory;
    @Inject
    public ServiceBuilder.Factory serviceBuilderFactory;
    @Inject
    public AccountManager accountManager;
    @Inject
    public FolderSync folderSync;
    public Button showReplyMessageButton;
    public ImageView bottomDialogButton;
    /**
     * One map per identity, in the same order as alias.getIdentities(), so a spinner position is
     * also an index into the identity array.
     */
    public ArrayList<HashMap<String, String>> identitiesList = new ArrayList<>();
    /**
     * Null until readAlias answers; while it is null the signature callback in addSignature
     * returns early, and actualSend sends no explicit From.
     */
    public Alias alias;
    /**
     * Activity request codes used with startActivityForResult and dispatched in onActivityResult.
     */
    private static final int REQUEST_CODE_PICK_FILE = 2;
    private static final int REQUEST_CONTACT_PICK_TO = 10;
    private static final int REQUEST_CONTACT_PICK_CC = 11;
    private static final int REQUEST_CONTACT_PICK_BCC = 12;
    private static final int REQUEST_DATETIME_PICKED = 1256;
    /**
     * Recipients of the last send, kept here until the WRITE_CONTACTS request returns and
     * onPermissionGranted passes them to addContactFromAddress.
     */
    private InternetAddress[] addrsToSave = new InternetAddress[0];
    private ContactDataSource contactDataSource;
    private RelativeLayout ccLayout, bccLayout;
    private FileListAdapter fileListAdapter;
    private ContactsCompletionView toEdit;
    private ContactsCompletionView ccEdit;
    private ContactsCompletionView bccEdit;
    private RichEditor messageEditText;
    private RichEditor signatureTop;
    private RichEditor signatureBottom;
    private RichEditor replyMessageView;
    private View composeView;
    private Message messageRef;
    /**
     * Read from the QUEUE_ID extra by setQueue, -1 when the extra is absent; a value above 0 marks
     * a reopened outbox message, which gets the queue menu and keeps the signature already in its
     * body.
     */
    private long queueId;
    private MenuItem sendMenuItem;
    private int action;
    private FragmentArgs fragArgs;
    private FullScreenLoadingProgress loader;
    private String personalFrom;
    private String emailFrom;
    /**
     * Signature id of the chosen identity, 0 until an identity sets it; addSignature requests this
     * id.
     */
    private int signatureId;
    private MediaRecorder voiceRecorder = null;
    /**
     * Set only at the end of prepareView; together with isAdded it gates addSelectedFileToView and
     * actualSend.
     */
    private boolean isReady = false;
    private ScrollView scrollView;
    private IdentityApiService identityApiService;
    private AliasSpinner aliasFromSpinner;
    /**
     * Acts only when a field loses focus; the instanceof check lets other views, such as the alias
     * spinner that also gets this listener, pass without effect.
     */
    private View.OnFocusChangeListener editFocusChangelistener = (View v, boolean hasFocus) -> {
        if (hasFocus || !(v instanceof ContactsCompletionView)) {
            return;
        }
        parseAddressInput((ContactsCompletionView) v);
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection has to run before serviceBuilderFactory is used to build identityApiService
        // below.
        MailAppApplication.getComponent(getContext()).inject(this);
        setHasOptionsMenu(true);
        // The instance and its fields (alias, identitiesList, queueId) survive a configuration
        // change, while onCreateView runs again and rebuilds the views.
        setRetainInstance(true);
        fragArgs = FragmentArgs.newInstance(this);
        getActivity().setTitle(R.string.compose);
        loader = new FullScreenLoadingProgress(getActivity());
        ((ComposeActivity) getActivity()).setBackPressListener(this);
        // Identity API bound to the login endpoint and the fragment's account; initAliases and
        // addSignature both call it.
        identityApiService = serviceBuilderFactory.create(appConf.getLoginEndPoint(), Optional.of(fragArgs.getAccount())).build(IdentityApiService.class);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        composeView = inflater.inflate(R.layout.compose_layout, container, false);
        // Must come before isOutboxMessageSelected, which reads the queueId set here.
        setQueue(getActivity().getIntent());
        // The recording interface is installed when queueId is below 1, which includes the default
        // -1 when no queue id was passed.
        if (isOutboxMessageSelected()) {
            createAudioRecordMenu();
        }
        messageEditText = composeView.findViewById(R.id.compose_input_message);
        messageEditText.loadCSS("file:///android_asset/style.css");
        messageEditText.setPadding(10, 10, 10, 10);
        messageEditText.setEditorHeight(35);
        signatureTop = composeView.findViewById(R.id.signature_top);
        signatureTop.loadCSS("file:///android_asset/style.css");
        signatureTop.setPadding(10, 10, 10, 10);
        signatureBottom = composeView.findViewById(R.id.signature_bottom);
        signatureBottom.loadCSS("file:///android_asset/style.css");
        signatureBottom.setPadding(10, 10, 10, 10);
        replyMessageView = composeView.findViewById(R.id.message_content_reply_view);
        scrollView = composeView.findViewById(R.id.scrollView);
        addDarkModeToWebView();
        // prepareView sets action and may start the draft fetch, so the check below reads the
        // final action.
        prepareView(getActivity().getIntent(), fragArgs.getAccount());
        // For a draft, initAliases runs inside the getMessageRefAndContinue callback after
        // messageRef has loaded, so calling it here as well would fetch the aliases twice.
        if (action != ACTION_CONTINUE_FROM_DRAFT) {
            initAliases();
        }
        composeView.setBackgroundColor(getThemedBackground());
        return composeView;
    }

    /**
     * Applies the dark WebView settings to all four RichEditor views, and only on Android M and
     * later as decided by AndroidUtils.isPostM.
     */
    private void addDarkModeToWebView() {
        if (!AndroidUtils.isPostM()) {
            return;
        }

        AndroidUtils.addDarkThemeWebView(replyMessageView.getSettings());
        AndroidUtils.addDarkThemeWebView(signatureBottom.getSettings());
        AndroidUtils.addDarkThemeWebView(signatureTop.getSettings());
        AndroidUtils.addDarkThemeWebView(messageEditText.getSettings());
    }

    /**
     * Hides the action bar and the options menu and hands the layoutMain view to an
     * AudioRecordView, with this fragment as its listener so the onRecording* callbacks reach it.
     */
    private void createAudioRecordMenu() {
        AppCompatActivity activity = (ComposeActivity) getActivity();
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        activity.getSupportActionBar().setDisplayShowHomeEnabled(false);
        setHasOptionsMenu(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        AudioRecordView audioRecordView = new AudioRecordView();
        audioRecordView.initView(composeView.findViewById(R.id.layoutMain));
        audioRecordView.setContainerView(R.layout.compose_layout);
        audioRecordView.setRecordingListener(this);
    }

    /**
     * True for any queueId below 1, which covers the -1 that setQueue stores when no queue id is
     * in the intent.
     */
    private boolean isOutboxMessageSelected() {
        return queueId < 1;
    }

    @TargetApi(16)
    private void prepareView(Intent intent, Account account) {

        // One contact source per account feeds the autocomplete cursor of all three recipient
        // fields.
        contactDataSource = contactDataSourceFactory.create(account);
        String[] bindingsFrom = contactDataSource.getAutocompleteUiBindings();
        int[] autocompleteViewIds = new int[]{R.id.contact_name, R.id.contact_email};
        SimpleCursorAdapter contactAdapter = new AutoCompleteCursorAdapter(contactDataSource, getContext(), R.layout.contact_item, null, bindingsFrom, autocompleteViewIds, 0);
        // A null filter constraint becomes an empty query, so findByNameOrEmail always gets a
        // string.
        contactAdapter.setFilterQueryProvider(constraint -> {
            CharSequence query = constraint == null ? "" : constraint;
            return contactDataSource.findByNameOrEmail(query.toString());
        });

        toEdit = composeView.findViewById(R.id.compose_input_to);
        toEdit.setAdapter(contactAdapter);
        toEdit.setSingleLine(false);
        // With duplicates off, the token view refuses to add the same contact twice to one field,
        // which matters for reply-all where From and Reply-To may repeat To entries.
        toEdit.allowDuplicates(false);
        // Delete click style makes tapping a token remove it.
        toEdit.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        toEdit.setOnFocusChangeListener(editFocusChangelistener);
        toEdit.setLongClickable(true);

        ccEdit = composeView.findViewById(R.id.compose_input_cc);
        ccEdit.setAdapter(contactAdapter);
        ccEdit.setSingleLine(false);
        ccEdit.allowDuplicates(false);
        ccEdit.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        ccEdit.setOnFocusChangeListener(editFocusChangelistener);
        ccEdit.setLongClickable(true);


        bccEdit = composeView.findViewById(R.id.compose_input_bcc);
        bccEdit.setAdapter(contactAdapter);
        bccEdit.setSingleLine(false);
        bccEdit.allowDuplicates(false);
        bccEdit.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
        bccEdit.setOnFocusChangeListener(editFocusChangelistener);
        bccEdit.setLongClickable(true);

        bccLayout = composeView.findViewById(R.id.bcc_layout);
        ccLayout = composeView.findViewById(R.id.cc_layout);

        composeView.findViewById(R.id.backCompose).setOnClickListener(v -> onBackPressed());

        // The toolbar send button uses the current action and the present moment as send time.
        composeView.findViewById(R.id.sendCompose).setOnClickListener(view -> askSendIfEmptySubject(action, new Date()));


        View addAttachmentButton = composeView.findViewById(R.id.add_attachment_button);
        addAttachmentButton.setOnClickListener(view -> addAttachment());

        Button toButton = composeView.findViewById(R.id.to_button);
        Button ccButton = composeView.findViewById(R.id.cc_button);
        Button bccButton = composeView.findViewById(R.id.bcc_button);

        // Each contact button first asks for READ_CONTACTS; once granted, onPermissionGranted
        // opens the picker with the request code for that field.
        toButton.setOnClickListener(v -> askPermissionOn(MY_PERMISSIONS_REQUEST_CONTACT_PICK_TO, READ_CONTACTS, this));
        ccButton.setOnClickListener(v -> askPermissionOn(MY_PERMISSIONS_REQUEST_CONTACT_PICK_CC, READ_CONTACTS, this));
        bccButton.setOnClickListener(v -> askPermissionOn(MY_PERMISSIONS_REQUEST_CONTACT_PICK_BCC, READ_CONTACTS, this));

        fileListAdapter = new FileListAdapter(getContext(), R.layout.message_view_attachment_item);
        ExpandableListView attachmentsListView = composeView.findViewById(R.id.compose_attachments_list);
        // The attachment list shows fileListAdapter through an expandable wrapper; tapping a child
        // opens the delete dialog.
        ExpandableListAdapter listAdapter = new ExpandableListAdapter(fileListAdapter, getContext());
        attachmentsListView.setAdapter(listAdapter);
        attachmentsListView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            chooseActionForSelectedFile((ComposeAttachment) listAdapter.getChild(groupPosition, childPosition));
            return true;
        });

        // Forwards every change or invalidation of fileListAdapter to the wrapper, so additions
        // and removals show up in the expandable list.
        fileListAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                listAdapter.notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
                listAdapter.notifyDataSetInvalidated();
            }
        });

        // messageRef may be null here; for a draft it is filled later by getMessageRefAndContinue.
        messageRef = (Message) intent.getSerializableExtra(MESSAGE);
        Envelope envelopeRef = (Envelope) intent.getSerializableExtra(ENVELOPE);
        // If the editor has no HTML yet it gets PRE_BREAK; existing content is kept.
        messageEditText.setHtml(Optional.ofNullable(messageEditText.getHtml()).orElse(PRE_BREAK));
        messageEditText.getSettings().setLoadsImagesAutomatically(prefs.haveToShowImages());
        action = intent.getIntExtra(COMPOSE_ACTION, ACTION_NEW_MESSAGE);
        // The default branch covers new messages, ACTION_SAVE_DRAFT and any unknown code: it loads
        // the signature and focuses the To field.
        switch (action) {
            default:
                addSignature();
                toEdit.requestFocus();
                break;
            case ACTION_REPLY:
                getActivity().setTitle(R.string.replying);
                prepareReply();
                break;
            case ACTION_REPLY_ALL:
                getActivity().setTitle(R.string.replying_all);
                prepareReplyAll();
                break;
            case ACTION_FORWARD:
                getActivity().setTitle(R.string.forwarding);
                prepareForward();
                break;
            case ACTION_CONTINUE_FROM_DRAFT:
                getActivity().setTitle(R.string.compose);
                loader.show();
                // For a draft the loader stays up while the message is fetched; the continuation
                // fills the fields, loads aliases and hides the loader.
                getMessageRefAndContinue(envelopeRef, () -> {
                    prepareCompose();
                    initAliases();
                    loader.hide();
                });
                break;
        }
        // Shared intents are handled after the compose action, so their subject, body and
        // recipients are added on top of what the action filled.
        String intentAction = intent.getAction();
        if (intentAction != null) {
            switch (intentAction) {
                // From API 33 on, READ_EXTERNAL_STORAGE is not requested and the attachment is
                // loaded at once; below that it waits for the permission. onActionSendTo runs
                // immediately either way for recipients, subject and text.
                case Intent.ACTION_SEND:
                    if (AndroidUtils.isPost33()) {
                        onPermissionGranted(MY_PERMISSIONS_REQUEST_ACCESS_ATTACHS_ACTION_SEND);
                    } else {
                        askPermissionOn(MY_PERMISSIONS_REQUEST_ACCESS_ATTACHS_ACTION_SEND, READ_EXTERNAL_STORAGE, this);
                    }
                    onActionSendTo(intent);
                    break;
                // A view intent, such as a mailto link, goes through the same path as
                // ACTION_SENDTO.
                case Intent.ACTION_VIEW:
                    onActionView(intent);
                    break;
                // Multiple shared files follow the same permission split as ACTION_SEND, but only
                // the attachments are taken from the intent.
                case Intent.ACTION_SEND_MULTIPLE:
                    if (AndroidUtils.isPost33()) {
                        onPermissionGranted(MY_PERMISSIONS_REQUEST_ACCESS_ATTACHS_ACTION_SEND_MULTIPLE);
                    } else {
                        askPermissionOn(MY_PERMISSIONS_REQUEST_ACCESS_ATTACHS_ACTION_SEND_MULTIPLE, READ_EXTERNAL_STORAGE, this);
                    }
                    break;
                case Intent.ACTION_SENDTO:
                    onActionSendTo(intent);
                    break;

            }
        }

        bottomDialogButton = composeView.findViewById(R.id.add_cc_bcc_button);
        bottomDialogButton.setOnClickListener(v -> showCcBccFromLayout());
        showReplyMessageButton = composeView.findViewById(R.id.show_reply_message);
        showReplyMessageButton.setOnClickListener(v -> showReplyMessage());
        // From here on attachments can be added and the message sent.
        isReady = true;
    }

    /**
     * Swaps the collapsed reply layout for the full quoted message view.
     */
    private void showReplyMessage() {
        composeView.findViewById(R.id.message_content_reply_layout).setVisibility(View.GONE);
        composeView.findViewById(R.id.message_content_reply_view).setVisibility(View.VISIBLE);
    }

    /**
     * Shows both CC and BCC rows; the button is set INVISIBLE rather than GONE, so it keeps its
     * space in the layout.
     */
    private void showCcBccFromLayout() {
        composeView.findViewById(R.id.cc_layout).setVisibility(View.VISIBLE);
        composeView.findViewById(R.id.bcc_layout).setVisibility(View.VISIBLE);
        composeView.findViewById(R.id.add_cc_bcc_button).setVisibility(View.INVISIBLE);
        setAliasSpinnerVisible();
    }

    @Override
    public boolean onRecordingStarted() {
        // Without RECORD_AUDIO it requests the permission and returns false so AudioRecordView
        // does not treat the recording as started; onPermissionGranted has no case for this
        // request code, so recording starts only on a later attempt.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            askPermissionOn(MY_PERMISSIONS_REQUEST_ACCESS_RECORD_AUDIO_VOICE, Manifest.permission.RECORD_AUDIO, this);
            createToast(getContext().getResources().getString(R.string.cancel));
            return false;
        }
        startRecording();
        createToast(getContext().getResources().getString(R.string.voice_email_hold_toast));
        return true;
    }

    /**
     * Shows a short toast centred on screen, using the custom toast layout with the given text.
     */
    private void createToast(String s) {
        Toast toast = new Toast(getContext());
        toast.setView(LayoutInflater.from(getContext()).inflate(R.layout.toast, null));
        TextView textView = toast.getView().findViewById(R.id.text);
        textView.setText(s);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void onRecordingCompleted() {
        // Does nothing when no recorder is active, for example after a failed prepare in
        // startRecording.
        if (voiceRecorder != null) {
            createToast(getContext().getResources().getString(R.string.voice_att_added));
            try {
                // MediaRecorder.stop throws a RuntimeException when nothing valid was recorded;
                // the recorder is released either way.
                voiceRecorder.stop();
            } catch (RuntimeException stopException) {
                Log.e(TAG, "Error voice recorder stop");
            }
            voiceRecorder.release();
            voiceRecorder = null;
            // The finished file is attached through the normal attachment path, which also checks
            // isReady.
            addSelectedFileToView(Uri.fromFile(new File(voiceMessageFileName)));
            // Only an empty subject is replaced with the voice email subject, so text the user
            // typed is kept.
            if (((EditText) composeView.findViewById(R.id.compose_input_subject)).getText().length() == 0) {
                setSubject(getResources().getString(R.string.subject_voice_email));
            }
        }
    }

    @Override
    public void onRecordingCanceled() {
        // Stops and releases without attaching; the partly written file stays in the cache
        // directory. onBackPressed also calls this.
        if (voiceRecorder != null) {
            try {
                voiceRecorder.stop();
            } catch (RuntimeException stopException) {
                Log.e(TAG, "Error voice recorder stop");
            }
            voiceRecorder.release();
            voiceRecorder = null;
        }
    }

    @Override
    public void onRecordingLocked() {
    }

    /**
     * The Optional chain yields 0 when alias is null, so the spinner is shown only for more than
     * one identity.
     */
    private void setAliasSpinnerVisible() {
        if (ofNullable(alias).map(Alias::getIdentities).map(identities -> identities.length).orElse(0) > 1) {
            composeView.findViewById(R.id.alias_view).setVisibility(View.VISIBLE);
        }
    }

    private void startRecording() {
        // A call while a recorder is live stops it and clears the field instead of starting a new
        // recording.
        if (voiceRecorder != null) {
            voiceRecorder.stop();
            voiceRecorder = null;
            return;
        }
        // The path is rebuilt on each start, so every recording gets its own file, e.g.
        // voice_message_<millis>.m4a in the external cache directory.
        voiceMessageFileName = getContext().getExternalCacheDir().getAbsolutePath();
        voiceMessageFileName += "/" + VOICE_MESSAGE_NAME;
        voiceMessageFileName += System.currentTimeMillis() + ".m4a";
        voiceRecorder = new MediaRecorder();
        voiceRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // Mono AAC inside an MPEG-4 container, which matches the .m4a file name.
        voiceRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        voiceRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        voiceRecorder.setAudioChannels(1);
        voiceRecorder.setOutputFile(voiceMessageFileName);
        try {
            // On a failed prepare the recorder is released and cleared, so a later
            // onRecordingCompleted does nothing.
            voiceRecorder.prepare();
        } catch (IOException e) {
            Log.e(TAG, "prepare startRecording failed");
            voiceRecorder.release();
            voiceRecorder = null;
            return;
        }
        voiceRecorder.start();
    }

    private void initAliases() {
        Account account = fragArgs.getAccount();
        // Reads the identities of the account on an IO thread and handles the result on the main
        // thread.
        subscriptions.add(identityApiService.readAlias()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(alias -> {
                    this.alias = alias;
                    // Several identities fill and wire the alias spinner; a single identity sets
                    // the sender fields directly.
                    if (alias.getIdentities().length > 1) {
                        aliasFromSpinner = composeView.findViewById(R.id.alias_selector);
                        // The spinner is filled 200 ms after the result arrives, posted on the
                        // spinner view.
                        aliasFromSpinner.postDelayed(() -> {
                            // The retained fragment builds its view again, e.g. on rotation.
                            identitiesList.clear();
                            for (Identity identity : alias.getIdentities()) {
                                HashMap<String, String> hashMap = new HashMap<>();
                                hashMap.put(FULL_NAME, identity.getFullname());
                                // An identity without its own from address falls back to the
                                // account name.
                                hashMap.put(FROM_MAIL, ofNullable(identity.getFromemail()).orElse(account.name));
                                identitiesList.add(hashMap);
                            }
                            AutoCompleteAliasAdapter aliasAdapter = new AutoCompleteAliasAdapter(getContext(), identitiesList, R.layout.alias_item, new String[]{FULL_NAME, FROM_MAIL}, new int[]{R.id.contact_name, R.id.contact_email});

                            aliasFromSpinner.setAdapter(aliasAdapter);
                            // The default identity is selected first; setAliasIfEmailExist may
                            // then move the selection to the identity that matches the referenced
                            // message.
                            aliasFromSpinner.setSelection(alias.getDefault_identity());
                            setAliasIfEmailExist();
                            aliasFromSpinner.setOnFocusChangeListener(editFocusChangelistener);
                            aliasFromSpinner.setLongClickable(true);

                            // The selected item id is cast to int and used as an index into the
                            // identity array, which holds only while ids equal positions.
                            setAliasEmailProperties(account, (int) aliasFromSpinner.getSelectedItemId());

                            aliasFromSpinner.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    // Hides the soft keyboard when the spinner is touched;
                                    // returning false lets the spinner still handle the touch.
                                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                    return false;
                                }
                            });
                            aliasFromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    // Every selection reloads the name, address and signature of
                                    // that identity.
                                    setAliasEmailProperties(account, position);
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                    addSignature();
                                }
                            });
                        }, 200);

                    } else {
                        // With exactly one identity its values are taken; with none, signatureId
                        // and personalFrom keep their previous values.
                        for (Identity identity : alias.getIdentities()) {
                            signatureId = identity.getSignature_id();
                            personalFrom = identity.getFullname();
                        }
                        // In this branch the sender address is always the account name, even if
                        // the identity has its own from address.
                        emailFrom = account.name;
                        addSignature();
                    }
                }, exception -> {
                    Log.e(TAG, "Failure to retrieve alias data", exception);
                    showExceptionToast(exception);
                }));
    }

    private void setAliasIfEmailExist() {
        // Nothing to match without a referenced message or when both its To and From lists are
        // empty.
        if (messageRef == null || (messageRef.getTo().length <= 0 && messageRef.getFroms().length <= 0)) {
            return;
        }
        EmailAddress[] replyAddressTo;
        // Replies and forwards match the address the message was sent to; other actions, such as a
        // draft, match its sender.
        if (action == ACTION_REPLY || action == ACTION_REPLY_ALL || action == ACTION_FORWARD) {
            replyAddressTo = messageRef.getTo();
        } else {
            replyAddressTo = messageRef.getFroms();
        }

        // Walks identities from last to first and sets the selection on each match, so the lowest
        // matching index wins; e.g. with matches at 2 and 1 the selection ends at 1. Index 0 maps
        // to the default identity rather than position 0.
        for (int j = identitiesList.size() - 1; j >= 0; j--) {
            for (EmailAddress userAddressFrom : replyAddressTo) {
                if (Objects.equals(identitiesList.get(j).get(FROM_MAIL), userAddressFrom.getAddress())) {
                    aliasFromSpinner.setSelection(j == 0 ? alias.getDefault_identity() : j);
                }
            }
        }
    }

    /**
     * pos must be a valid index into alias.getIdentities(); missing values fall back to an empty
     * name, the account address and signature id 0, and the signature is then reloaded.
     */
    private void setAliasEmailProperties(Account account, int pos) {
        Identity[] identities = alias.getIdentities();
        personalFrom = ofNullable(identities[pos].getFullname()).orElse("");
        emailFrom = ofNullable(identities[pos].getFromemail()).orElse(account.name);
        signatureId = ofNullable(identities[pos].getSignature_id()).orElse(0);
        addSignature();
    }

    /**
     * Used by actualSend as the explicit From only when there is more than one identity.
     */
    private InternetAddress aliasToAddress() {
        return new InternetAddress(emailFrom, personalFrom);
    }

    /**
     * Clears and hides the other pane, so at most one signature pane shows at a time; the chosen
     * pane is filled in a post on its own view.
     */
    private void createSignatureView(RichEditor signatureEditText, Signature signature, boolean isSigFirst) {
        RichEditor otherEditor = isSigFirst ? signatureBottom : signatureTop;
        otherEditor.setVisibility(View.GONE);
        otherEditor.setHtml("");
        signatureEditText.post(() -> {
            signatureEditText.setVisibility(View.VISIBLE);
            signatureEditText.setHtml(signature.getSignature());
        });
    }

    private void addSignature() {
        // Requests the signature for the current signatureId; calls made before the alias arrives
        // are ignored by the null check in the callback.
        subscriptions.add(identityApiService.signatureById(signatureId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(signature -> {
                    // A mail reopened from the outbox already holds its signature in the body.
                    if (alias == null || queueId > 0) {
                        return;
                    }
                    // A missing or blank signature empties both panes.
                    if (signature.getSignature() == null || signature.getSignature().trim().equals("")) {
                        signatureTop.setHtml("");
                        signatureBottom.setHtml("");
                    } else {
                        Identity[] identities = alias.getIdentities();
                        boolean isSigFirst = true;
                        // Finds the identity that uses this signature and takes its placement; if
                        // several share it the last wins, and if none matches the signature goes
                        // on top.
                        for (Identity identity : identities) {
                            if (identity.getSignature_id() == signatureId) {
                                isSigFirst = identity.isSigFirst();
                            }
                        }
                        createSignatureView(isSigFirst ? signatureTop : signatureBottom, signature, isSigFirst);
                    }
                    // Replies, drafts and other actions move focus to the body; new messages and
                    // forwards keep it in the To field.
                    if (action != ACTION_FORWARD && action != ACTION_NEW_MESSAGE) {
                        focusKeyboard();
                    }
                }, exception -> {
                    Log.e(TAG, "Failure to retrieve data", exception);
                    // 404: the identity has no signature, as an empty one.
                    if (exception instanceof HttpException && ((HttpException) exception).code() == 404) {
                        // Same guard as the success path: without an alias, or for an outbox
                        // message, the panes are left alone.
                        if (alias != null && queueId <= 0) {
                            signatureTop.setHtml("");
                            signatureBottom.setHtml("");
                        }
                        return;
                    }
                    showExceptionToast(exception);
                }));
    }

    private List<InternetAddress> getAddressFromEditField(ContactsCompletionView addressEdit) throws AddressException {
        List<InternetAddress> addresses = new LinkedList<>();
        String[] recipientArray = addressEdit.getText().toString().split(",");

        for (String recipient : recipientArray) {
            recipient = recipient.trim();
            if (recipient.equals("")) {
                continue;
            }
            if (recipient.startsWith("+")) {
                continue;
            }
            addresses.add(new InternetAddress(recipient));
        }

        return addresses;
    }

    private void parseAddressInput(ContactsCompletionView editText) {
        String[] split = editText.getText().toString().split(",");
        for (String part : split) {
            part = part.trim();
            if (part.contains("@")) {
                javax.mail.inbox.Address address = new InternetAddress(part);
                new Contact(null, address.getPersonal(), address.getAddress(), null);
            }
        }
    }

    /**
     * The picker's result comes back to onActivityResult with the same request code.
     */
    private void launchContactSelector(int requestContactPickTo) {
        startActivityForResult(new Intent(getActivity(), ContactsPickerActivity.class), requestContactPickTo);
    }

    /**
     * Also requires the fragment to be attached, since attachment and send callbacks may arrive
     * after it has left its activity.
     */
    private boolean isReady() {
        return isReady && isAdded();
    }

    private void getMessageRefAndContinue(final Envelope env, final Runnable doAfterMessageSet) {
        final Account account = fragArgs.getAccount();
        // Fetches an access token first, then loads the draft as HTML from the mail API of the
        // same account.
        subscriptions.add(authenticationHelper.getAccessTokenSync(account)
                .flatMap((accessToken) -> {
                    MailApiService mailApiService = serviceBuilderFactory.create(appConf.getMapiEndpoint(), Optional.of(account)).build(MailApiService.class);
                    return mailApiService.message(account.name, env.getFolder(), env.getMsguid(), "html", true, false, 128000L);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((newMsg) -> {
                    // The fetched message replaces messageRef before the continuation runs, so
                    // prepareCompose and setAliasIfEmailExist see it.
                    messageRef = newMsg;
                    doAfterMessageSet.run();
                }, (throwable) -> {
                    // On error only the loader is hidden; the continuation does not run, so the
                    // draft fields stay empty.
                    Toast.makeText(getActivity().getApplicationContext(), throwable.getMessage(), Toast.LENGTH_SHORT).show();
                    loader.hide();
                }, () -> {
                    loader.hide();
                }));
    }

    /**
     * The only choice on a tapped attachment is to delete it from the list.
     */
    private void chooseActionForSelectedFile(final ComposeAttachment fileReference) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setNegativeButton(R.string.cancel, (d, w) -> {
        });
        builder.setPositiveButton(R.string.delete, (d, w) -> {
            removementFileClicked(fileReference);
        });
        builder.setMessage(R.string.choose_your_action);
        builder.show();
    }

    private void onActionSendTo(Intent intent) {

        Uri uri = intent.getData();

        // A mailto URI is applied first: body, CC, subject and each To address.
        if (MailTo.isMailTo(uri)) {
            MailTo mailTo = MailTo.parse(uri);
            setBody(mailTo.getBody());

            for (Address cc : mailTo.getCc()) {
                setCC(cc.toEncodedString());
            }

            setSubject(mailTo.getSubject());

            for (Address to : mailTo.getTo()) {
                setTo(to.toEncodedString());
            }
        }

        // Reads the queue id from this intent, the same extra that onCreateView already read.
        setQueue(intent);

        // Extra addresses are added after the mailto ones; each To entry becomes a token, while CC
        // and BCC are joined with commas and replace the field text.
        ArrayList<String> emailString = getAddressesExtra(intent, Intent.EXTRA_EMAIL);
        if (emailString != null) {
            for (String to : emailString) {
                setTo(to);
            }
        }

        ArrayList<String> bcc = getAddressesExtra(intent, Intent.EXTRA_BCC);
        if (bcc != null) {
            setBCC(StringUtils.join(bcc, ","));
        }

        ArrayList<String> cc = getAddressesExtra(intent, Intent.EXTRA_CC);
        if (cc != null) {
            setCC(StringUtils.join(cc, ","));
        }

        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        if (subject != null) {
            setSubject(subject);
        }

        // Shared text replaces the whole body, including a mailto body set above.
        String body = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (body != null) {
            setHtmlBody(body);
        }

        // Finally picks up any EXTRA_STREAM list as attachments.
        onActionSendMultiple(intent);
    }

    /**
     * Other apps put the addresses as a String[], the outbox as an ArrayList.
     */
    private ArrayList<String> getAddressesExtra(Intent intent, String key) {
        // The String[] form is tried first and copied into a new list; null means the key holds
        // neither form.
        String[] array = intent.getStringArrayExtra(key);
        return array != null ? new ArrayList<>(Arrays.asList(array)) : intent.getStringArrayListExtra(key);
    }

    private void setQueue(Intent intent) {
        // Stores -1 when the intent has no queue id, which marks a new message.
        this.queueId = intent.getLongExtra(MessageQueueFragment.QUEUE_ID, -1);
    }

    private void onActionView(final Intent intent) {
        onActionSendTo(intent);
    }

    private void loadAttachmentView(Observable<ComposeAttachment> observable) {
        // Resolves attachments on an IO thread; null items are skipped, and completion refreshes
        // the list and hides the loader.
        subscriptions.add(observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(fileReference -> {
            if (fileReference != null) {
                fileListAdapter.add(fileReference);
            }
        }, e -> {
            Log.e(TAG, "Got error on attachment handling");
        }, () -> {
            fileListAdapter.notifyDataSetChanged();
            loader.hide();
        }));
    }

    private void onActionSendMultiple(final Intent intent) {
        // Posted to the compose view, so it runs after the current UI work rather than inside
        // prepareView.
        composeView.post(() -> {
            ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (list == null) {
                return;
            }
            List<Observable<ComposeAttachment>> observableList = new LinkedList<>();
            for (final Uri uri : list) {
                // File URIs that point into this app's data directory are not attached.
                if (isAppPrivateFile(uri)) {
                    Log.e(TAG, "Skipping attachment from application data directory");
                    continue;
                }
                observableList.add(IsFileComposeAttachmentAdapter.uriToAttachment(getContext(), uri));
            }

            // Merge resolves all URIs concurrently, and items are added to the list in the order
            // they finish.
            loadAttachmentView(Observable.merge(observableList));
        });
    }

    private void onActionSend(Intent intent) {
        Uri streamUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // Shared text in the first ClipData item replaces the body; ClipData on intents needs
        // Jelly Bean.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ClipData clip = intent.getClipData();
            if (clip != null) {
                ClipData.Item clipItem = clip.getItemAt(0);
                if (clipItem != null) {
                    CharSequence body = clipItem.getText();
                    if (body != null) {
                        setHtmlBody(body.toString());
                    }
                }
            }
        }

        if (streamUri == null) {
            return;
        }
        // Same private-file check as for multiple files, applied to the single stream URI.
        if (isAppPrivateFile(streamUri)) {
            Log.e(TAG, "Skipping attachment from application data directory");
            return;
        }
        loadAttachmentView(IsFileComposeAttachmentAdapter.uriToAttachment(getContext(), streamUri));
    }

    private boolean isAppPrivateFile(Uri uri) {
        // Only file: URIs are checked; content: and other schemes return false and are allowed.
        if (uri == null || !"file".equalsIgnoreCase(uri.getScheme()) || uri.getPath() == null) {
            return false;
        }
        try {
            // Canonical paths resolve ".." and symbolic links, so a path like /sdcard/../data/...
            // is compared by where it really points.
            String dataDir = new File(getContext().getApplicationInfo().dataDir).getCanonicalPath();
            String path = new File(uri.getPath()).getCanonicalPath();
            // The app's own copies (queued attachments, forwarded messages) live in the cache dir.
            if (path.startsWith(getContext().getCacheDir().getCanonicalPath() + File.separator)) {
                return false;
            }
            // The separator suffix keeps a sibling directory whose name starts with the same text,
            // e.g. dataDir plus "2", from counting as inside.
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // If a path cannot be resolved the file is treated as private and skipped.
            return true;
        }
    }

    private void setReplyViewVisible() {
        composeView.findViewById(R.id.message_content_reply_layout).setVisibility(View.VISIBLE);
    }

    private void prepareReply() {
        // Without the referenced message there is nothing to reply to, so the user sees a toast
        // and the form stays empty.
        if (messageRef == null) {
            Log.e(TAG, "MessageRef is null, probably no internet");
            Toast.makeText(getActivity(), R.string.could_not_fetch_message, Toast.LENGTH_SHORT).show();
            return;
        }

        ((EditText) composeView.findViewById(R.id.compose_input_subject)).setText("RE: " + messageRef.getSubject());

        // Reply-To takes precedence over From; null entries are skipped.
        if (messageRef.getReplyTo().length > 0) {
            for (EmailAddress replyTo : messageRef.getReplyTo()) {
                if (replyTo != null) {
                    toEdit.addObject(emailAddressToContact(replyTo));
                }
            }
        } else if (messageRef.getFroms().length > 0) {
            for (EmailAddress from : messageRef.getFroms()) {
                if (from != null) {
                    toEdit.addObject(emailAddressToContact(from));
                }
            }
        }

        // The quoted text goes into the reply view, then the reply layout is shown and the body
        // focused.
        createReplyView();
        setReplyViewVisible();
        focusKeyboard();

    }

    private void focusKeyboard() {
        messageEditText.focusEditor();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard only as a soft request, which the system may ignore.
        imm.showSoftInput(messageEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    private Observable<StringBuilder> createHtmlForReply() {
        // Emits the quoted reply once and completes; createReplyView subscribes to it on an IO
        // thread.
        return Observable.create(subscriber -> {
            subscriber.onNext(getQuotedMessage(getString(R.string.reply_message), true));
            subscriber.onCompleted();
        });
    }

    private void createReplyView() {
        // Builds the quoted HTML off the main thread and writes it into replyMessageView on the
        // main thread.
        subscriptions.add(createHtmlForReply().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(sb -> {
                    replyMessageView.setHtml(sb.toString());
                }));
    }

    private void prepareReplyAll() {
        if (messageRef == null) {
            Log.e(TAG, "MessageRef is null, probably no internet");
            Toast.makeText(getActivity(), R.string.could_not_fetch_message, Toast.LENGTH_SHORT).show();
            return;
        }
        ((EditText) composeView.findViewById(R.id.compose_input_subject)).setText("RE: " + messageRef.getSubject());
        // The account's own address and any address already in the To text are skipped; the check
        // is a substring test on the field text.
        if (messageRef.getTo() != null) {
            for (EmailAddress to : messageRef.getTo()) {
                // We don't want ourself in the To recipients
                if (!to.getAddress().equals(fragArgs.getAccountName()) && !toEdit.getText().toString().contains(to.getAddress())) {
                    toEdit.addObject(emailAddressToContact(to));
                } else {
                }
            }
        }

        // Reply-To and From are added without the self check; the field refuses duplicate tokens.
        for (EmailAddress to : messageRef.getReplyTo()) {
            toEdit.addObject(emailAddressToContact(to));
        }

        for (EmailAddress from : messageRef.getFroms()) {
            toEdit.addObject(emailAddressToContact(from));
        }

        for (EmailAddress cc : messageRef.getCCs()) {
            // We don't want ourself in the CC recipients
            if (!cc.getAddress().equals(fragArgs.getAccountName()) && !toEdit.getText().toString().contains(cc.getAddress())) {
                ccEdit.addObject(emailAddressToContact(cc));
            }
            // The CC row is shown for every CC entry, even when all of them were filtered out.
            showCC();
        }

        for (EmailAddress bcc : messageRef.getBCCs()) {
            // We don't want ourself in the BCC recipients
            if (!bcc.getAddress().equals(fragArgs.getAccountName()) && !toEdit.getText().toString().contains(bcc.getAddress())) {
                bccEdit.addObject(emailAddressToContact(bcc));
            }
            showBcc();
        }
        createReplyView();
        setReplyViewVisible();

    }

    private String escapeEmail(String text) {
        return HtmlEscape.escapeHtml(text, HtmlEscapeType.HTML4_NAMED_REFERENCES_DEFAULT_TO_DECIMAL, HtmlEscapeLevel.LEVEL_1_ONLY_MARKUP_SIGNIFICANT);
    }

    /**
     * wrapInBlockquote=true, as replies pass it, leaves out the Subject and To header lines; false
     * adds them.
     */
    private StringBuilder getQuotedMessage(String preMessageLine, boolean wrapInBlockquote) {
        StringBuilder messageToAppend = new StringBuilder();
        messageToAppend.append(PRE_BREAK);
        messageToAppend.append(preMessageLine);
        messageToAppend.append("<br />");

        if (!wrapInBlockquote) {
            messageToAppend.append("<b>Subject: </b>").append(messageRef.getSubject()).append("<br />");
        }

        messageToAppend.append("<b>Date: </b>");
        messageToAppend.append(messageRef.getRecievedDateTimeAsIs());
        messageToAppend.append("<br />");
        messageToAppend.append("<b>From: </b>");
        messageToAppend.append(escapeEmail(messageRef.toMailPrintableAddress()));
        messageToAppend.append("<br />");

        if (!wrapInBlockquote) {
            messageToAppend.append("<b>To: </b>");
            for (EmailAddress addr : messageRef.getTo()) {
                messageToAppend.append(escapeEmail(addr.toMailPrintableAddress()));
                messageToAppend.append(", ");
            }
            try {
                // Drops the comma after the last To address, e.g. "a, b, " becomes "a, b " with
                // the trailing space kept; StringBuilder.delete with -1 throws, which the catch
                // absorbs.
                int lastCommaIndex = messageToAppend.lastIndexOf(",");
                messageToAppend.delete(lastCommaIndex, lastCommaIndex + 1);
            } catch (Exception e) {
                // no comma left
            }
            messageToAppend.append("<br />");
        }

        if (messageRef.getCCs().length > 0) {
            messageToAppend.append("<b>CC: </b>");
            for (EmailAddress addr : messageRef.getCCs()) {
                messageToAppend.append(escapeEmail(addr.toMailPrintableAddress()));
                messageToAppend.append(", ");
            }
            messageToAppend.append("<br />");
        }

        messageToAppend.append("<br />");
        messageToAppend.append("<blockquote>");
        // The original message HTML is inserted unescaped inside the blockquote.
        messageToAppend.append(messageRef.getMessageText());
        messageToAppend.append("</blockquote>");

        return messageToAppend;
    }

    private void prepareForward() {
        if (messageRef == null) {
            Log.e(TAG, "MessageRef is null, probably no internet");
            Toast.makeText(getActivity(), R.string.could_not_fetch_message, Toast.LENGTH_SHORT).show();
            return;
        }

        ((EditText) composeView.findViewById(R.id.compose_input_subject)).setText("FWD: " + messageRef.getSubject());

        createReplyView();

        // Original attachments are listed as references to the source folder and uid rather than
        // as local files.
        for (Attachment attachment : messageRef.getAttachments()) {
            fileListAdapter.add(new AttachmentRefAdapter(attachment, messageRef.getFolder(), messageRef.getMsguid()));
        }
        fileListAdapter.notifyDataSetChanged();
        // Loads the signature here since the forward branch in prepareView does not.
        addSignature();
        toEdit.requestFocus();

        createReplyView();
        setReplyViewVisible();

    }

    private void prepareCompose() {
        if (messageRef == null) {
            Log.e(TAG, "MessageRef is null, probably no internet");
            Toast.makeText(getActivity(), R.string.could_not_fetch_message, Toast.LENGTH_SHORT).show();
            return;
        }

        ((EditText) composeView.findViewById(R.id.compose_input_subject)).setText(messageRef.getSubject());

        // The body is set after 500 ms, so it overwrites the PRE_BREAK placed by prepareView.
        messageEditText.postDelayed(() -> {
            messageEditText.setHtml(messageRef.getMessageText());
            messageEditText.requestFocus();
        }, 500);

        // Draft recipients become tokens; the CC and BCC rows are shown only when the draft has
        // entries for them.
        for (EmailAddress to : messageRef.getTo()) {
            toEdit.addObject(emailAddressToContact(to));
        }

        if (messageRef.getCCs().length > 0) {
            for (EmailAddress cc : messageRef.getCCs()) {
                ccEdit.addObject(emailAddressToContact(cc));
            }
            showCC();
        }
        if (messageRef.getBCCs().length > 0) {
            for (EmailAddress bcc : messageRef.getBCCs()) {
                bccEdit.addObject(emailAddressToContact(bcc));
            }
            showBcc();
        }

        // Draft attachments are also listed as references to the stored message.
        for (Attachment attachment : messageRef.getAttachments()) {
            fileListAdapter.add(new AttachmentRefAdapter(attachment, messageRef.getFolder(), messageRef.getMsguid()));
        }
        fileListAdapter.notifyDataSetChanged();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            // Queue actions exist only when onCreateOptionsMenu inflated the queue menu, i.e.
            // queueId above 0; both close the screen afterwards.
            case R.id.message_queue_action_delete:
                MessageQueueFragment.deleteMessage(new long[]{queueId}, fragArgs.getAccount(), getContext(), folderSync);
                getActivity().finish();
                return true;

            case R.id.flush_queue:
                MessageQueueFragment.flushQueue(fragArgs.getAccount(), appConf.getContentAuthority(), getContext());
                getActivity().finish();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    private void askSendIfEmptySubject(final int action, final Date sendOn) {
        // A non-empty subject sends at once with the present time; an empty one asks first and, on
        // OK, sends with sendOn.
        if (((EditText) composeView.findViewById(R.id.compose_input_subject)).getText().length() > 0) {
            send(action, new Date());
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.sure_to_send_with_empty_subject);

        builder.setNegativeButton(R.string.cancel, (dialog, which) -> setMenuItemState(true));
        builder.setPositiveButton(R.string.ok, (dialog, which) -> send(action, sendOn));
        builder.setOnDismissListener(dialog -> setMenuItemState(true));
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled pickers and results without data are ignored.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (data == null) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_PICK_FILE:
                addAttachmentsFromResultIntent(data);
                break;
            case REQUEST_CONTACT_PICK_TO:
                for (Contact contact : intentToContact(data)) {
                    addRecipient(toEdit, contact);
                }
                break;
            case REQUEST_CONTACT_PICK_CC:
                for (Contact contact : intentToContact(data)) {
                    addRecipient(ccEdit, contact);
                }
                break;
            case REQUEST_CONTACT_PICK_BCC:
                for (Contact contact : intentToContact(data)) {
                    addRecipient(bccEdit, contact);
                }
                break;
        }
    }

    @TargetApi(16)
    private void addAttachmentsFromResultIntent(Intent data) {
        Uri uri = null;
        // From KitKat a multi-select result comes as ClipData; each non-null URI is attached and
        // the single-URI path is skipped, even when the clip has no items.
        if (AndroidUtils.isPostKitKat()) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    uri = clip.getItemAt(i).getUri();
                    if (uri != null) {
                        addSelectedFileToView(uri);
                    }
                }
                return;
            }
        }
        // Single selection arrives as the intent's data URI.
        uri = data.getData();
        if (uri == null) {
            return;
        }
        addSelectedFileToView(uri);
    }

    private void addRecipient(ContactsCompletionView addressEdit, Contact contact) {
        if (contact == null) {
            Toast.makeText(getContext(), R.string.contact_has_no_email, Toast.LENGTH_SHORT).show();
            return;
        }
        // The contact becomes a token and the field takes focus, so the user sees where it landed.
        addressEdit.addObject(contact);
        addressEdit.requestFocus();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Only reopened outbox messages get the queue menu with delete and flush.
        if (queueId > 0) {
            menuInflater.inflate(R.menu.compose_menu_queue, menu);
        }
    }

    public void removementFileClicked(ComposeAttachment item) {
        fileListAdapter.remove(item);
        fileListAdapter.notifyDataSetChanged();
    }

    private void setTo(String toString) {
        if (toString == null) {
            return;
        }
        // Unparseable strings, for which EmailAddress.from returns null, are dropped without
        // notice.
        EmailAddress emailAddress = EmailAddress.from(toString);
        if (emailAddress != null) {
            toEdit.addObject(emailAddressToContact(emailAddress));
        }
    }

    private void setCC(String ccString) {
        if (ccString == null) {
            return;
        }
        // Replaces the CC text with the raw string instead of adding tokens; actualSend later
        // splits it on commas.
        ccEdit.setText(ccString);
        showCC();
    }

    private void setBCC(String bccString) {
        if (bccString == null) {
            return;
        }
        bccEdit.setText(bccString);
        showBcc();
    }

    private void setSubject(final String subject) {
        if (subject == null) {
            return;
        }
        ((EditText) composeView.findViewById(R.id.compose_input_subject)).setText(subject);
    }

    private void setBody(final String body) {
        if (body == null) {
            return;
        }

        ((RichEditor) composeView.findViewById(R.id.compose_input_message)).setHtml(body);
    }


    private void setHtmlBody(final String body) {
        if (body == null) {
            return;
        }

        RichEditor message = composeView.findViewById(R.id.compose_input_message);
        message.setHtml(body);
    }

    private void showCC() {
        // Also moves focus, so when several rows are shown the last one called keeps it.
        ccLayout.setVisibility(View.VISIBLE);
        ccEdit.requestFocus();
    }

    private void showBcc() {
        bccLayout.setVisibility(View.VISIBLE);
        bccEdit.requestFocus();
    }

    private void addAttachment() {
        // From Android 10, as AndroidUtils.isPost10 decides, the picker opens without storage
        // permission; before that a grant routes back here through
        // MY_PERMISSIONS_REQUEST_ACCESS_ATTACHS.
        if (AndroidUtils.isPost10() || ContextCompat.checkSelfPermission(getActivity(), READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            // Any openable file type; the chooser has no title.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");

            startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE_PICK_FILE);

        } else {
            askPermissionOn(MY_PERMISSIONS_REQUEST_ACCESS_ATTACHS, READ_EXTERNAL_STORAGE, this);
        }
    }

    private void addSelectedFileToView(Uri uri) {
        // Files picked before prepareView finishes, or after the fragment is detached, are logged
        // and dropped.
        if (!isReady()) {
            Log.e(TAG, "View is not ready");
            return;
        }
        loadAttachmentView(IsFileComposeAttachmentAdapter.uriToAttachment(getContext(), uri));
    }

    private void reAddAttachments(ComposeAttachment[] attachmentActs) {
        fileListAdapter.clear();
        for (ComposeAttachment attachmentAct : attachmentActs) {
            if (attachmentAct.getUri() != null) {
                addSelectedFileToView(attachmentAct.getUri());
            } else if (attachmentAct.isRef()) {
                fileListAdapter.add(attachmentAct);
            }
        }
    }

    /**
     * Tokens are converted first, then typed text; Address.parse lets one entry expand to several
     * addresses. An entry that fails to parse shows a toast and is left out while the rest
     * continue.
     */
    private InternetAddress[] listOfContactsToInternetAddressArray(List<Contact> addrList, List<InternetAddress> addrStringsFromEdit) throws AddressException {
        List<InternetAddress> stringList = new LinkedList<>();
        for (Contact contact : addrList) {
            try {
                for (javax.mail.inbox.Address address : javax.mail.inbox.Address.parse(contact.getEmail())) {
                    // The token's display name is kept as the personal part of each parsed
                    // address.
                    stringList.add(new InternetAddress(address.getAddress(), contact.getName()));
                }
            } catch (Exception ignored) {
                Toast.makeText(getContext(), R.string.address_is_invalid, Toast.LENGTH_SHORT).show();
            }
        }
        for (InternetAddress addressFromEdit : addrStringsFromEdit) {
            try {
                for (javax.mail.inbox.Address address : javax.mail.inbox.Address.parse(addressFromEdit.getAddress())) {
                    stringList.add(new InternetAddress(address.getAddress(), address.getPersonal()));
                }
            } catch (Exception ignored) {
                Toast.makeText(getContext(), R.string.address_is_invalid, Toast.LENGTH_SHORT).show();
            }
        }
        return stringList.toArray(new InternetAddress[0]);
    }

    private ComposeAttachment[] getAttachments() {
        int totalAttachmentCount = fileListAdapter.getCount();
        ComposeAttachment[] attachments = new ComposeAttachment[totalAttachmentCount];
        long size = 0;
        // Sums the attachment sizes in list order.
        for (int i = 0; i < totalAttachmentCount; i++) {
            attachments[i] = fileListAdapter.getItem(i);
            size += attachments[i].getSize();
        }


        // An oversized total, e.g. 30 MB against a 25 MB limit, throws with a readable message
        // that actualSend shows as a toast.
        if (size > appConf.getMaxMessageSize()) {
            throw new IllegalArgumentException(getContext().getString(R.string.message_size_limit) + " " + StringUtils.bytesToHumanReadable(size) + " " + getContext().getString(R.string.of) + " " + StringUtils.bytesToHumanReadable(appConf.getMaxMessageSize()));
        }

        return attachments;
    }

    public void send(final int action, final Date sendOn) {
        // On mobile data with attachments limited to Wi-Fi, the user chooses: allow mobile data
        // from now on and send, keep the setting and only queue, or allow mobile data for this
        // message alone.
        if (AndroidUtils.isMobileData(getContext()) && prefs.isAttachmentsAllowedOnlyWifi() && fileListAdapter.getCount() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.attachment_data_network);
            builder.setMessage(R.string.attachment_sending_via_data_network_is_disabled);
            builder.setPositiveButton(R.string.enable_and_send, (dialog, which) -> {
                prefs.setAttachmentDataNetwork(Prefs.ATTACHMENT_DATA_NETWORK_WIFI_AND_MOBILE);
                actualSend(action, sendOn, Prefs.ATTACHMENT_DATA_NETWORK_WIFI_AND_MOBILE);
            });
            builder.setNeutralButton(R.string.just_put_in_outbox, (dialog, which) -> actualSend(action, sendOn, prefs.getAttachmentDataNetwork()));
            builder.setNegativeButton(R.string.send_just_this, (dialog, which) -> actualSend(action, sendOn, Prefs.ATTACHMENT_DATA_NETWORK_WIFI_AND_MOBILE));
            builder.setOnCancelListener(dialog -> setMenuItemState(true));
            builder.show();

        } else {
            // Otherwise the stored network preference goes with the message unchanged.
            actualSend(action, sendOn, prefs.getAttachmentDataNetwork());
        }
    }

    public void actualSend(final int action, final Date sendOn, int attachmentNetwork) {
        if (!isReady()) {
            Log.e(TAG, "View is not ready");
            return;
        }
        InternetAddress[] toAddress;
        try {
            // Each field combines its tokens with any typed text; one bad address stops the send
            // with a toast.
            toAddress = listOfContactsToInternetAddressArray(toEdit.getObjects(), getAddressFromEditField(toEdit));
        } catch (AddressException e1) {
            Toast.makeText(getContext(), e1.getMessage(), Toast.LENGTH_SHORT).show();
            setMenuItemState(true);
            return;
        }

        InternetAddress[] ccAddress;
        try {
            ccAddress = listOfContactsToInternetAddressArray(ccEdit.getObjects(), getAddressFromEditField(ccEdit));
        } catch (AddressException e1) {
            Toast.makeText(getContext(), e1.getMessage(), Toast.LENGTH_SHORT).show();
            setMenuItemState(true);
            return;
        }

        InternetAddress[] bccAddress;
        try {
            bccAddress = listOfContactsToInternetAddressArray(bccEdit.getObjects(), getAddressFromEditField(bccEdit));
        } catch (AddressException e1) {
            Toast.makeText(getContext(), e1.getMessage(), Toast.LENGTH_SHORT).show();
            setMenuItemState(true);
            return;
        }

        // At least one recipient across To, CC and BCC is required.
        if (toAddress.length == 0 && ccAddress.length == 0 && bccAddress.length == 0) {
            Toast.makeText(getContext(), R.string.address_is_invalid, Toast.LENGTH_SHORT).show();
            setMenuItemState(true);
            return;
        }

        String subject = ((EditText) composeView.findViewById(R.id.compose_input_subject)).getText().toString();
        String body;
        // A normal send joins body, top signature, quoted text and bottom signature with double
        // breaks; empty parts add nothing but the breaks stay. A draft keeps only body and quoted
        // text.
        if (action != ACTION_SAVE_DRAFT) {
            body = messageEditText.getHtml() + "<br><br>" + ofNullable(signatureTop.getHtml()).orElse("") + "<br><br>" + ofNullable(replyMessageView.getHtml()).orElse("") + "<br><br>" + ofNullable(signatureBottom.getHtml()).orElse("");
        } else
            body = ofNullable(messageEditText.getHtml()).orElse("") + "<br><br>" + ofNullable(replyMessageView.getHtml()).orElse("");


        ComposeAttachment[] attachments;

        try {
            attachments = getAttachments();
        } catch (Exception e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            setMenuItemState(true);
            return;
        }

        loader.show();
        // Messages without a reference send a null folder and uid 0.
        String refFolder = messageRef == null ? null : messageRef.getFolder();
        long uid = messageRef == null ? 0 : messageRef.getMsguid();


        // An explicit From goes only with more than one identity; otherwise it is null.
        InternetAddress[] from = (alias != null && alias.getIdentities() != null && alias.getIdentities().length > 1) ? new InternetAddress[]{aliasToAddress()} : null;
        MessageQueueingTask.MessageData messageData = new MessageQueueingTask.MessageData(personalFrom, toAddress, ccAddress, bccAddress, subject, body, attachments, refFolder, uid, attachmentNetwork, from);
        Intent intent = new Intent(getContext(), MessageQueueingTask.class);
        // The send time in milliseconds and the queue id, -1 for a new message, travel in the
        // intent next to the message data.
        intent.putExtra(MessageQueueingTask.KEY_SEND_ON, sendOn.getTime());
        intent.putExtra(MessageQueueFragment.QUEUE_ID, queueId);
        MessageQueueingTask.fillIntent(intent, messageData, fragArgs.getAccount(), action);
        closeKeyboard();

        // The callback checks isAdded because the fragment may be gone when queueing ends; on
        // failure it shows an error, on success it reports the result and closes the activity.
        new MessageQueueingTask(folderSync, getContext(), (queued) -> {
            if (isAdded()) {
                loader.hide();
                if (!queued) {
                    Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
                    setMenuItemState(true);
                    return;
                }
                if (action == ACTION_SAVE_DRAFT) {
                    Toast.makeText(getContext(), R.string.message_has_been_saved_to_draft, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getContext(), R.string.message_has_been_added_to_outbox, Toast.LENGTH_LONG).show();
                }
                resultBackIntent();
                getActivity().finish();
            }
        }).execute(intent);

        // Joins To, CC and BCC in that order; e.g. 2, 1 and 0 addresses give an array of 3 with
        // the CC at index 2.
        InternetAddress[] returnVal = new InternetAddress[toAddress.length + ccAddress.length + bccAddress.length];
        System.arraycopy(toAddress, 0, returnVal, 0, toAddress.length);
        System.arraycopy(ccAddress, 0, returnVal, toAddress.length, ccAddress.length);
        System.arraycopy(bccAddress, 0, returnVal, toAddress.length + ccAddress.length, bccAddress.length);

        addrsToSave = returnVal;
        // The contact save is requested right after queueing starts, without waiting for its
        // result; a grant saves addrsToSave.
        askPermissionOn(MY_PERMISSIONS_REQUEST_CONTACT_SAVE, WRITE_CONTACTS, this);
    }

    private void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(composeView.getWindowToken(), 0);
    }

    /**
     * Tells the calling activity that a message was queued, through MESSAGE_SEND in a RESULT_OK
     * intent.
     */
    private void resultBackIntent() {
        Intent intent = new Intent();
        intent.putExtra(MESSAGE_SEND, true);
        getActivity().setResult(Activity.RESULT_OK, intent);
    }

    private void showDelayDialog(int action) {
        DateTimePickerDialog dateTimePickerDialog = new DateTimePickerDialog();
        dateTimePickerDialog.setTargetFragment(this, REQUEST_DATETIME_PICKED);
        dateTimePickerDialog.show(getSupportActivity().getSupportFragmentManager(), "dialog");
    }

    private void addContactFromAddress(final InternetAddress[] addresses) {
        // Checks WRITE_CONTACTS again before touching the address book.
        if (!hasPermissions(new String[]{Manifest.permission.WRITE_CONTACTS})) {
            Log.e(TAG, "Some bizzare thing happened, contacts granted but perms not here");
            return;
        }
        final LocalAddressBook localAddressBook = localAddressBookFactory.createLocal(fragArgs.getAccount());
        Observable
                .defer(() -> Observable.create(subscriber -> {
                    for (javax.mail.inbox.Address address : addresses) {
                        try {
                            String name = address.getPersonal() == null ? address.getAddress().split("@")[0] : address.getPersonal();
                            ContactBuilder contact = new ContactBuilder();
                            contact.addEmail(address.getAddress(), true);
                            contact.setName(name, "", "");
                            // Only missing contacts are added; a failure on one address is logged
                            // and the loop goes on.
                            localAddressBook.addIfNotExists(contact.build());
                        } catch (Exception e) {
                            Log.e(TAG, "Failure to add contact", e);
                        }
                    }
                    try {
                        // All additions are committed once after the loop.
                        localAddressBook.commit();
                    } catch (LocalStorageException e) {
                        Log.e(TAG, "Failure to commit contacts", e);
                    }
                    subscriber.onCompleted();
                }))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> {
                }, e -> {
                    Log.e(TAG, "Failure to add contact", e);
                    showExceptionToast(e);
                });
    }

    @Override
    public void onBackPressed() {
        // Any running recording is stopped and discarded before the dialog opens.
        onRecordingCanceled();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.discard_message);
        builder.setMessage(R.string.changes_will_be_lost);
        builder.setNegativeButton(R.string.discard, (dialog, which) -> getActivity().finish());
        // Saving a copy takes the normal send path with ACTION_SAVE_DRAFT, so the mobile data
        // dialog can still appear.
        builder.setPositiveButton(R.string.save_copy, (dialog, which) -> send(ACTION_SAVE_DRAFT, new Date()));
        builder.show();
    }

    private Contact[] intentToContact(Intent data) {
        // Reads the list of Bundles under "key_result" returned by ContactsPickerActivity, one
        // contact per entry with its display name and address.
        ArrayList arrayList = data.getParcelableArrayListExtra("key_result");
        int size = arrayList.size();
        Contact[] addresses = new Contact[size];

        for (int i = 0; i < size; i++) {
            Bundle bundle = (Bundle) arrayList.get(i);
            addresses[i] = new Contact(null, bundle.getString("key_display_name"), bundle.getString("key_address"), "0");
        }
        return addresses;
    }

    /**
     * Builds a recipient token from a parsed address, keeping its personal name.
     */
    private Contact emailAddressToContact(EmailAddress emailAddress) {
        return new Contact(null, emailAddress.getPersonal(), emailAddress.getAddress(), null);
    }

    public static ComposeFragment newInstance(FragmentArgs.ArgBuilder argBuilder) {
        ComposeFragment composeFragment = new ComposeFragment();
        // The arguments are read back by FragmentArgs.newInstance in onCreate, which reads the
        // account from them.
        Bundle bundle = argBuilder.build();
        composeFragment.setArguments(bundle);
        return composeFragment;
    }

    @Override
    public void onSuccess(Date delay) {
        // A picked date and time becomes the send time, with the current compose action.
        send(action, delay);
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked; a denial does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Timer waitOnUiTimer = new Timer();
            // The Timer runs on a background thread, so the work is handed back to the UI thread
            // and runs after the permission callback has returned.
            waitOnUiTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(() -> onPermissionGranted(requestCode));
                }
            }, 0);
        }
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        // Also called directly from prepareView on API 33 and later, where the storage permission
        // is skipped.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_ATTACHS:
                addAttachment();
                break;
            case MY_PERMISSIONS_REQUEST_CONTACT_PICK_TO:
                launchContactSelector(REQUEST_CONTACT_PICK_TO);
                break;
            case MY_PERMISSIONS_REQUEST_CONTACT_PICK_CC:
                launchContactSelector(REQUEST_CONTACT_PICK_CC);
                break;
            case MY_PERMISSIONS_REQUEST_CONTACT_PICK_BCC:
                launchContactSelector(REQUEST_CONTACT_PICK_BCC);
                break;
            case MY_PERMISSIONS_REQUEST_CONTACT_SAVE:
                addContactFromAddress(addrsToSave);
                break;
            case MY_PERMISSIONS_REQUEST_ACCESS_ATTACHS_ACTION_SEND:
                // Uses the activity's current intent, which must still be the one that shared the
                // files.
                onActionSend(getActivity().getIntent());
                break;

            case MY_PERMISSIONS_REQUEST_ACCESS_ATTACHS_ACTION_SEND_MULTIPLE:
                onActionSendMultiple(getActivity().getIntent());
                break;
        }
    }

    private void setMenuItemState(boolean state) {
        if (sendMenuItem != null) {
            sendMenuItem.setEnabled(state);
        }
    }
}
