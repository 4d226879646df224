/*
 * Shows one mail message: onCreateView reads the envelope, row id and folder from the arguments,
 * fills the header views, installs a WebViewClient that fetches mail API resources with a bearer
 * token, then calls loadMessage. loadMessage reloads the envelope row, fetches the body through
 * the cached message API and, after a short delay, renders a print-only header plus the themed
 * body into the WebView, storing the Message that reply, forward, attachment and menu code read
 * later. Attachments either go through DownloadManager, with a receiver that opens the finished
 * file, or are fetched into the cache directory and opened through a FileProvider. Options menu
 * items drive remote images, print, move, hide and compose actions, and folder actions are bound
 * once per menu through menuPrepared.
 */
package lv.inbox.mailapp.activity.message;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.gemius.sdk.Config;
import com.github.dmstocking.optional.java.util.Optional;
import com.jakewharton.rxbinding.view.RxView;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.inject.Inject;

import lv.inbox.mailapp.MailAppApplication;
import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.PermissionGranted;
import lv.inbox.mailapp.activity.compose.ComposeActivity;
import lv.inbox.mailapp.activity.compose.ComposeFragment;
import lv.inbox.mailapp.activity.main.EnvelopeListFragment;
import lv.inbox.mailapp.activity.main.LanguageContextWrapper;
import lv.inbox.mailapp.activity.main.MainActivity;
import lv.inbox.mailapp.activity.message.action.FolderActionDispatch;
import lv.inbox.mailapp.activity.message.attachment.AttachmentListDialogFragment;
import lv.inbox.mailapp.dal.envelope.EnvelopeTable;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.rest.model.Attachment;
import lv.inbox.mailapp.rest.model.EmailAddress;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.rest.model.Message;
import lv.inbox.mailapp.rest.retrofit.CachedMessageApiService;
import lv.inbox.mailapp.rest.retrofit.MailApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.rest.retrofit.UriDownloader;
import lv.inbox.mailapp.rest.retrofit.converter.FileConverterFactory;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.DateUtil;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.util.StringUtils;
import lv.inbox.mailapp.widget.BubbleSpan;
import lv.inbox.mailapp.widget.FullScreenLoadingProgress;
import lv.inbox.mailapp.widget.InboxFragment;
import lv.inbox.v2.folders.FolderListFragment;
import lv.inbox.v2.folders.MoveToDialogFragmentBuilder;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class MessageFragment extends InboxFragment implements PermissionGranted {


  private static final String SHOW_REMOTE_IMAGES =
          MessageFragment.class.getName() + ".SHOW_REMOTE_IMAGES";
  private final static String TAG = MessageFragment.class.getName();
  /**
   * Request code passed to askPermissionOn and matched in onPermissionGranted, which reopens the
   * attachment list once write access to external storage is granted.
   */
  public static final int MY_PERMISSIONS_REQUEST_DOWNLOAD_ATTACH = 2;
  /**
   * Matches either a fixed https host prefix or an img tag anywhere in the raw body; a match makes
   * the "show remote images" menu item visible when the image preference is off.
   */
  private static final Pattern IMAGE_IN_MESSAGE = Pattern.compile("https://b.adbox.lv|<img");
  private final Timber.Tree log = Timber.tag("MessageFragment");
  public View view;
  private Envelope envelope;
  /**
   * Hidden in onPause and when forwarding finishes; update(bytes) can put a byte count into its
   * dialog text.
   */
  private FullScreenLoadingProgressWithBytesLoaded loading;
  /**
   * Database row id of the envelope, taken from the arguments; used to reload the envelope, to
   * compare with the activity's cursor row, to bind folder actions, and by move and hide.
   */
  private long rowid;
  public Context originalContext;
  /**
   * Null until the delayed render step in loadMessage runs; reply, forward, reply-all visibility
   * and the attachment list read it, so any of them used before that step sees null.
   */
  private Message message;
  private WebView webView;
  private LinearLayout showAttachmentsContainer;
  private TextView attachmentCount;
  private AttachmentListDialogFragment attachmentDialog;
  private String folder;
  private FragmentArgs fragArgs;
  private Button showRemoteImagesButton;
  private TextView showAttachments;
  private TextView showDetails;
  private LinearLayout messageDetails;
  /**
   * Set after folder actions are bound in onPrepareOptionsMenu and cleared in onCreateOptionsMenu,
   * so the binding happens once for each menu instance.
   */
  private boolean menuPrepared = false;
  /**
   * Set on every load from IMAGE_IN_MESSAGE; together with the image preference it decides whether
   * the show-remote-images item is visible.
   */
  private boolean imageInMessage;
  @Inject
  public OkHttpClient okHttpClientBuilder;
  /**
   * Shared by all instances of this fragment; created lazily under the class lock on the first
   * intercepted API request and kept for the life of the process.
   */
  private static OkHttpClient resourceClient;
  @Inject
  public FolderActionDispatch.Factory folderActions;
  @Inject
  public CachedMessageApiService.Factory cachedMessageApiServiceFactory;
  @Inject
  public RXEnvelopeDataSource.Factory rxenvelopeDatasource;
  @Inject
  public ServiceBuilder.Factory serviceBuilderFactory;
  @Inject
  public UriDownloader.Factory urlDownloaderFactory;
  private ConstraintLayout failedAuthNotification;
  /**
   * Registered each time a download is enqueued; on its first broadcast it unregisters itself,
   * then opens the finished file by download id with the MIME type that DownloadManager reports. A
   * broadcast without an id yields 0.
   */
  public BroadcastReceiver attachmentDownloadCompleteReceive = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Unregistering first means one registration serves one completion broadcast; the step is
      // skipped when the fragment has no activity.
      if (getActivity() != null) {
        getActivity().unregisterReceiver(this);
      }
      String action = intent.getAction();
      if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {

        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

        DownloadManager downloadManager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);

        Uri fileUri = downloadManager.getUriForDownloadedFile(downloadId);
        String contentType = downloadManager.getMimeTypeForDownloadedFile(downloadId);

        try {
          Intent i = new Intent();
          i.setAction(Intent.ACTION_VIEW);
          // The viewer app needs read permission to open the content URI that DownloadManager
          // returns.
          i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          i.setDataAndType(fileUri, contentType);
          context.startActivity(i);
        } catch (ActivityNotFoundException anfe) {
          new AlertDialog.Builder(context)
                  .setMessage(context.getString(R.string.attachment_handler_not_found_for_type) +
                          ": " + contentType.toLowerCase())
                  .setNeutralButton(R.string.ok, (dialog, which) -> {
                  })
                  .show();
        }

      }
    }
  };
  private TextView fromView;
  private TextView fromLabelView;
  private TextView subjectView;
  private TextView toView;
  private TextView ccView;
  private TextView dateView;

  /**
   * The framework uses this constructor when it recreates the fragment; originalContext stays null
   * in that case.
   */
  public MessageFragment() {

  }

  /**
   * Keeps the caller's context; newInstance creates fragments through this constructor.
   */
  public MessageFragment(Context context) {
    this.originalContext = context;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Injection must run before any @Inject field is read, and onCreateView and the menu callbacks
    // read them.
    MailAppApplication.getComponent(getContext()).inject(this);
    LanguageContextWrapper.create(getContext(),
            LanguageContextWrapper.getUserPreferLanguage(getContext()));
    // fragArgs supplies the account, account name, folder and origin flag used by later actions.
    this.fragArgs = FragmentArgs.newInstance(this);
    loading = new FullScreenLoadingProgressWithBytesLoaded(getActivity());
    // Without this call the fragment's options menu callbacks are not invoked.
    setHasOptionsMenu(true);
  }

  @Override
  public void onPause() {
    // Dismisses the progress dialog so it does not outlive the visible fragment.
    loading.hide();
    super.onPause();
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Requires arguments holding a serialized envelope under MESSAGE_ENVELOPE; without it the
    // first envelope call below throws NullPointerException. A missing row id reads as 0.
    Bundle args = getArguments();
    this.envelope = (Envelope) args.getSerializable(EnvelopeListFragment.MESSAGE_ENVELOPE);
    this.rowid = args.getLong(EnvelopeListFragment.ENVELOPE_ROWID);
    this.folder = args.getString("FOLDER_KEY");
    this.view = inflater.inflate(R.layout.message_view_layout, container, false);

    attachmentCount = view.findViewById(R.id.attachments_label);
    ImageView flagView = view.findViewById(R.id.message_view_flag);
    ImageView importantView = view.findViewById(R.id.message_view_important);

    if (envelope.isImportant()) {
      importantView.setVisibility(View.VISIBLE);
    } else {
      importantView.setVisibility(View.GONE);
    }

    // The icon starts visible and is hidden only when neither flag is set; a message both answered
    // and forwarded shows only the replied dot.
    flagView.setVisibility(View.VISIBLE);
    if (envelope.isAnswered()) {

      flagView.setImageDrawable(getResources().getDrawable(R.drawable.dot_replied));
    } else if (envelope.isForwarded()) {
      flagView.setImageDrawable(getResources().getDrawable(R.drawable.dot_forwarded));
    } else {
      flagView.setVisibility(View.GONE);
    }

    fromView = view.findViewById(R.id.message_view_from);
    fromLabelView = view.findViewById(R.id.from_label_textview);
    subjectView = view.findViewById(R.id.message_view_subject);

    toView = view.findViewById(R.id.message_view_to);
    ccView = view.findViewById(R.id.message_view_cc);
    dateView = view.findViewById(R.id.message_view_date_recieved);
    webView = view.findViewById(R.id.message_content_view);


    // The client is installed only when an access token is emitted for the cached account; the
    // token is captured and sent with every intercepted API request. With no token the WebView
    // keeps its default client.
    authenticationHelper.getAccessToken(authenticationHelper.getCachedAccount(), getActivity())
            .forEach(accessToken -> {
              webView.setWebViewClient(new WebViewClient() {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                  String realUrl = url.replaceFirst("access_token=[^&]+&","");
                  log.d("Requesting to load: " +  realUrl);
                  // Only URLs under the mail API endpoint are fetched here; the superclass returns
                  // null for the rest, and the WebView loads those itself.
                  if (realUrl.startsWith(appConf.getMapiEndpoint())) {
                    log.d("Loading: " +  realUrl);
                    try {

                      String contentTypeValue;
                      InputStream data;
                      String encodingValue;

                      OkHttpClient client;
                      // One client and one cache for the process: a cache folder takes one Cache.
                      synchronized (MessageFragment.class) {
                        if (resourceClient == null) {
                          // Cache limit is 1000 * 1024 * 1024 = 1,048,576,000 bytes, stored in
                          // "http_cache" under the application cache directory.
                          resourceClient = new OkHttpClient.Builder()
                                  .cache(new Cache(
                                          new File(view.getContext().getApplicationContext().getCacheDir(),
                                                  "http_cache"), 1000 * 1024 * 1024)).build();
                        }
                        client = resourceClient;
                      }
                      // The token travels in an Authorization header instead of the stripped query
                      // string.
                      Headers headers = new Headers.Builder()
                              .add("Authorization", "Bearer " + accessToken).build();
                      // maxAge of 30 days lets the disk cache answer repeat requests for a month;
                      // execute is a blocking call, which WebView permits because it calls
                      // shouldInterceptRequest off the main thread.
                      Response response = client.newCall(
                              new Request.Builder()
                                      .url(realUrl)
                                      .get().headers(headers)
                                      .cacheControl(new CacheControl.Builder()
                                              .maxAge(30, TimeUnit.DAYS)
                                              .build())
                                      .build()).execute();


                      log.d("Loaded, response code: " + response.code());

                      // A missing body, content type or charset each become null in the
                      // WebResourceResponse rather than failing the request.
                      ResponseBody responseBody = response.body();
                      if (responseBody != null) {
                        MediaType contentType = responseBody.contentType();
                        if (contentType != null) {
                          contentTypeValue = contentType.toString();
                          Charset charset = contentType.charset();
                          encodingValue = charset != null ? charset.toString() : null;
                        } else {
                          contentTypeValue = null;
                          encodingValue = null;
                        }
                        // The WebView reads the body from this stream, so it is handed over open.
                        data = responseBody.byteStream();
                      } else {
                        encodingValue = null;
                        contentTypeValue = null;
                        data = null;
                      }

                      log.d("Loaded: " +  realUrl + ", contentTypeValue=" + contentTypeValue
                              + ", encodingValue=" + encodingValue );

                      return new WebResourceResponse(contentTypeValue,
                              encodingValue,
                              data);
                    } catch (Exception e) {
                      // Any failure, network errors included, falls back to the WebView's own
                      // loading of the stripped URL.
                      log.e("Failed to load custom resource, falling back to default", e);
                      return super.shouldInterceptRequest(view, realUrl);
                    }
                  } else {
                    return super.shouldInterceptRequest(view, realUrl);
                  }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                  Intent i = new Intent();
                  i.setAction(Intent.ACTION_VIEW);
                  i.addCategory(Intent.CATEGORY_BROWSABLE);
                  i.setData(Uri.parse(url));

                  try {
                    if(envelope.getFolder().equalsIgnoreCase("INBOX/spam")) {
                      showSpamFolderLinkWarning();
                      return true;
                    } else {
                      startActivity(i);
                      return true;
                    }
                  } catch (Exception e) {
                    return false;
                  }

                }
              });
            });
    // requireNonNull throws if the fragment has no activity at this point.
    Objects.requireNonNull(getActivity()).registerForContextMenu(webView);


    LinearLayout ccContainer = view.findViewById(R.id.message_view_cc_container);


    // Full printable addresses joined by commas; an empty result hides both the To label and the
    // field.
    String to = addressesToFullStringString(envelope.getTo());

    if (to.length() > 0) {
      toView.setText(to);
    } else {
      view.findViewById(R.id.message_view_to_label).setVisibility(View.GONE);
      toView.setVisibility(View.GONE);

    }

    // The collapsed From row uses bubble spans; the details toggle swaps in the full address
    // string.
    SpannableStringBuilder fromText = addressesToString(envelope.getFroms());
    if (fromText.length() > 0) {
      fromView.setText(fromText);
    } else {
      fromView.setVisibility(View.GONE);
    }

    String cc = addressesToFullStringString(envelope.getCCs());

    if (cc.length() > 0) {
      ccView.setText(cc);
    } else {
      view.findViewById(R.id.message_view_cc_label).setVisibility(View.GONE);
      ccContainer.setVisibility(View.GONE);
    }

    TextView bccView = view.findViewById(R.id.message_view_bcc);
    LinearLayout bccContainer = view.findViewById(R.id.message_view_bcc_container);

    // getBCCs must be non-null here; the length alone decides whether the Bcc row shows.
    if (envelope.getBCCs().length > 0) {
      bccView.setText(addressesToFullStringString(envelope.getBCCs()));
    } else {
      view.findViewById(R.id.message_view_bcc_label).setVisibility(View.GONE);
      bccContainer.setVisibility(View.GONE);
    }

    subjectView.setText(envelope.getSubject());

    // Tapping the sender opens compose addressed to the sender's address.
    subscriptions.add(RxView.clicks(fromView).subscribe(aVoid -> {

      openComposeOnClickOnFromOrTo(envelope.getFromAddress());

    }));

    // The To text may be a comma-joined list; all of it goes into the mailto URI.
    subscriptions.add(RxView.clicks(toView).subscribe(aVoid -> {

      openComposeOnClickOnFromOrTo(to);

    }));

    showAttachmentsContainer = view.findViewById(R.id.show_attachments_container);
    showAttachments = view.findViewById(R.id.show_attachments);
    showAttachments.setText(getUnderLineString(getResources().getString(R.string.show)));
    // Uses the loaded message's attachments; on isPost10 the list opens at once, otherwise storage
    // write permission is requested first and onPermissionGranted opens the list.
    showAttachments.setOnClickListener(view -> {
      if (AndroidUtils.isPost10()) {
        AttachmentListDialogFragment
                .create(message.getAttachments(), getId())
                .show(MessageFragment.this.getFragmentManager(), "Attachments");
      }else {
        askPermissionOn(MY_PERMISSIONS_REQUEST_DOWNLOAD_ATTACH,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, this);
      }


    });

    showDetails = view.findViewById(R.id.show_details);
    messageDetails = view.findViewById(R.id.message_details);

    showDetails.setText(getUnderLineString(getResources().getString(R.string.details)));
    // Collapsing restores the bubble-span sender and hides the From label; expanding shows the
    // details block, the full sender string and the label.
    showDetails.setOnClickListener(view -> {

      if (messageDetails.getVisibility() == View.VISIBLE) {
        showDetails.setText(getUnderLineString(getResources().getString(R.string.details)));
        messageDetails.setVisibility(View.GONE);

        SpannableStringBuilder fromShortText = addressesToString(envelope.getFroms());
        if (fromShortText.length() > 0) {
          fromView.setText(fromShortText);
        } else {
          // INVISIBLE keeps the row's space in the layout, unlike the GONE used in onCreateView.
          fromView.setVisibility(View.INVISIBLE);
        }

        fromLabelView.setVisibility(View.GONE);

      } else {
        showDetails.setText(getUnderLineString(getResources().getString(R.string.hide)));
        messageDetails.setVisibility(View.VISIBLE);
        fromView.setText(addressesToFullStringString(envelope.getFroms()));
        fromLabelView.setVisibility(View.VISIBLE);
      }

    });


    dateView.setText(DateUtil.dateToLongString(envelope.getRecievedDateTime(), getActivity()));

    showRemoteImagesButton = view.findViewById(R.id.show_remote_images);
    // Reloads the whole message with images enabled for this view only; the saved preference is
    // not changed.
    showRemoteImagesButton.setOnClickListener(view -> {
      loadMessage(true);
    });

    failedAuthNotification = view
            .findViewById(R.id.failed_auth_notification);
    // Tapping the authentication warning banner dismisses it.
    failedAuthNotification.setOnClickListener(view -> {
      failedAuthNotification.setVisibility(View.GONE);
    });

    // The first load follows the saved image preference.
    boolean showImages = prefs.haveToShowImages();
    loadMessage(showImages);

    return view;
  }

  /**
   * Builds the mailto URI from the raw string and passes the account name so compose opens under
   * the same user.
   */
  private void openComposeOnClickOnFromOrTo(String addresses) {
    Intent composeIntent = new Intent();
    composeIntent.setAction(Intent.ACTION_SENDTO);
    composeIntent.setData(Uri.parse("mailto:" + addresses));
    composeIntent.setClass(getActivity(), ComposeActivity.class);
    composeIntent.putExtra(Prefs.ACTIVE_USER, fragArgs.getAccountName());
    startActivity(composeIntent);
  }

  private void showSpamFolderLinkWarning() {
    new AlertDialog.Builder(getContext())
            .setMessage(R.string.you_cannot_open_links_from_spam_folder)
            .setNeutralButton(R.string.ok, (dialog, which) -> {
            })
            .show();
  }

  /**
   * Reads the envelope again by rowid, so account, folder and uid come from the database rather
   * than the arguments; each call adds a new subscription and a new fetch.
   */
  private void loadMessage(final boolean showImages) {

    RXEnvelopeDataSource rxenvelopeDatasource = this.rxenvelopeDatasource
            .create(fragArgs.getAccount().name);

    // Holder that carries the envelope's unseen state out of the flatMap lambda to the subscriber,
    // which uses it to decide on the read-receipt dialog.
    AtomicBoolean unseen = new AtomicBoolean(false);

    Observable<Message> msg = rxenvelopeDatasource
            .getEnvelopeByRowId(rowid)
            .flatMap(envelope -> {
              Account account = envelope.getAccount();
              unseen.set(envelope.isUnseen());
              // The token is fetched before the message request; the request asks for format
              // "html", two flags and a limit of 500 * 1024 = 512,000, whose meaning lies in the
              // API service.
              return authenticationHelper.getAccessTokenSync(account)
                      .flatMap(at -> cachedMessageApiServiceFactory.create(account)
                              .message(account.name, envelope.getFolder(), envelope.getMsguid(),
                                      "html", true, false, 500 * 1024));
            });

    // The lookup and fetch run on the io scheduler; rendering runs on the main thread.
    subscriptions.add(msg.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(message -> {

              WebSettings settings = webView.getSettings();
              // The user agent arrives through a callback and is applied whenever it resolves,
              // possibly after the page has loaded.
              Config.getSdkUserAgent(getContext(), new Config.UserAgentCallback() {
                @Override
                public void onUserAgentResolved(final String webViewUserAgent) {
                  settings.setUserAgentString(webViewUserAgent);
                }
              });

              // The read-receipt prompt is decided before rendering, using the unseen state
              // captured before the fetch.
              showNotifySenderBottomDialog(message, fragArgs.getAccount(), unseen.get());

              if (message.hasAuthFail()) {
                showAuthFailWarning();
              }

              // Rendering waits 100 ms; the isAdded check stops work if the fragment detached in
              // the meantime.
              webView.postDelayed(() -> {
                // XXX fragment can be detached/stopped in this place
                if (!isAdded()) return; // XXX use onDetach/onAttach and etc
                this.message = message;

                // Bypasses the WebView HTTP cache; API resources still pass through the
                // interceptor and its own OkHttp cache.
                settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                settings.setSupportZoom(true);
                settings.setBuiltInZoomControls(true);
                if (!AndroidUtils.isPreJB()) {
                  settings.setDisplayZoomControls(false);
                }
                settings.setUseWideViewPort(true);

                // The body is the sender's HTML: its scripts do not run.
                settings.setJavaScriptEnabled(false);
                // With false the WebView skips images; the button and menu item reload with true.
                settings.setLoadsImagesAutomatically(showImages);
                settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                settings.setDefaultTextEncodingName("utf-8");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                  settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                }

                AndroidUtils.addDarkThemeWebView(settings);

                // Scans the raw body before it is wrapped, so the test sees only the sender's
                // markup.
                imageInMessage = IMAGE_IN_MESSAGE.matcher(message.getMessageText()).find();

                String htmlForWebView = getHtmlForWebView(message.getMessageText());
                String content = printHeader(message) + htmlForWebView +
                        "<link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\" />";


                webView.loadDataWithBaseURL("file:///android_asset/",
                        content,
                        "text/html",
                        "UTF-8", null);
                webView.setInitialScale(100);

                Attachment[] attachments = message.getAttachments();

                // The dialog is rebuilt on each load so it lists the attachments of the message
                // just rendered.
                attachmentDialog = AttachmentListDialogFragment.create(attachments, getId());

                // The count label is always updated; the container is shown when there are
                // attachments and never hidden again by a later load.
                attachmentCount.setText(getResources().getQuantityString(R.plurals.attachments_count, attachments.length, attachments.length));
                if (attachments.length > 0) {
                  showAttachmentsContainer.setVisibility(View.VISIBLE);
                }
              }, 100);
            }, e -> {
              // On failure the WebView shows a plain error text instead of a blank page.
              Log.e(TAG, "Failed to load message", e);
              webView.loadDataWithBaseURL(null, "Failed to load message", "text/html", "utf-8", null);
            }));
  }


  /**
   * Posts the message back through the receipt endpoint, using the folder from the arguments; a
   * success needs no action and a failure is only logged.
   */
  private void receiptReadServerCall(Message message, Account account) {
    authenticationHelper.getAccessTokenSync(account)
            .flatMap(at -> serviceBuilderFactory.create(appConf.getMapiEndpoint(), Optional.of(account))
                    .build(MailApiService.class)
                    .receiptRead(account.name, folder, message.getMsguid(), message))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(response -> {

            }, e -> {

              Log.e(TAG, "Failed to call receiptRead", e);

            });
  }


  /**
   * Requires the context to be a MessageActivity; prompts only when the sender asked for a
   * receipt, the envelope was unseen before loading, and this fragment's row is the activity's
   * cursor row.
   */
  private void showNotifySenderBottomDialog(Message message, Account account, boolean unseen) {

    MessageActivity activity = (MessageActivity) getContext();

    if (message.getReadReceipt() && unseen && activity.cursorEnvelopeRowId == rowid) {
      final Dialog dialog = new Dialog(getContext());
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

      dialog.setContentView(R.layout.bottom_sheet_dialog_layout);
      TextView title = dialog.findViewById(R.id.title_text);
      title.setText(getResources().getString(R.string.notify_sender_title));

      dialog.findViewById(R.id.ok).setOnClickListener(
              v -> {
                dialog.dismiss();
                // Dismisses first, then sends the receipt asynchronously; cancelling sends
                // nothing.
                receiptReadServerCall(message, account);
              });

      dialog.findViewById(R.id.cancel).setOnClickListener(
              v -> {

                dialog.dismiss();
              }
      );

      dialog.show();

      // Window size, transparent background, animation and bottom gravity are applied after show,
      // making the dialog a full-width sheet at the bottom edge.
      dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      dialog.getWindow().getAttributes().windowAnimations = R.style.BottomDialogAnimation;
      dialog.getWindow().setGravity(Gravity.BOTTOM);
    }

  }

  private void showAuthFailWarning() {
    failedAuthNotification.setVisibility(View.VISIBLE);
  }


  /**
   * Registers the completion receiver, strips the token query from the link and sends the token in
   * a header. On isPost9 the default save path is used; otherwise the user's path is tried and the
   * default replaces it if enqueue throws.
   */
  public void OnAttachmentDownloadClicked(Attachment attachment, Context context) {

    DownloadManager downloadManager = (DownloadManager) context
            .getSystemService(Context.DOWNLOAD_SERVICE);
    if (downloadManager != null) {
      IntentFilter downloadComplete = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        requireActivity().registerReceiver(attachmentDownloadCompleteReceive, downloadComplete, Context.RECEIVER_EXPORTED);
      } else {
        requireActivity().registerReceiver(attachmentDownloadCompleteReceive, downloadComplete);
      }
      authenticationHelper.getAccessToken(fragArgs.getAccount(), getActivity())
              .forEach(accessToken -> {
                Uri uri = Uri.parse(attachment.href.split("\\?access_token")[0]);

                String saveAttachmentDefaultPath = prefs.getSaveAttachmentDefaultPath();
                String saveAttachmentPath = prefs.getSaveAttachmentPath();

                if (AndroidUtils.isPost9()) {
                  downloadManager.enqueue(makeRequest(uri, accessToken, saveAttachmentDefaultPath, attachment.name, attachment.mime.toLowerCase()));
                }else {
                  try {
                    downloadManager.enqueue(makeRequest(uri, accessToken, saveAttachmentPath, attachment.name, attachment.mime.toLowerCase()));
                  }catch (Exception e) {
                    downloadManager.enqueue(makeRequest(uri, accessToken, saveAttachmentDefaultPath, attachment.name, attachment.mime.toLowerCase()));
                  }
                }
              });
    }
  }

  /**
   * The MIME type is guessed from the destination's extension and falls back to the attachment's
   * type; for "Report.PDF" the lowercased path gives "pdf" and so "application/pdf".
   */
  private DownloadManager.Request makeRequest(Uri uri, String accessToken, String saveAttachmentPath, String attachmentName, String mime) {
    attachmentName = sanitizeFileName(attachmentName);


    Uri destinationUri = Uri.parse("file:" + new File(saveAttachmentPath, attachmentName));
    String subscribingFileMime = MessageFragment.getMimeType(destinationUri.toString().toLowerCase());

    String suitMime = subscribingFileMime == null ? mime : subscribingFileMime;

    return new DownloadManager.Request(uri)
            .addRequestHeader("Authorization", "Bearer " + accessToken)
            .setDestinationUri(destinationUri)
            .setMimeType(suitMime)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDescription("Downloaded to: " + saveAttachmentPath);
  }


  /**
   * Splits on dots, trims each piece, drops blank ones and rejoins with dots before URI-encoding;
   * " my file . .pdf" gives pieces " my file ", " ", "pdf", then "my file.pdf", then
   * "my%20file.pdf". An empty name yields an empty string.
   */
  private String sanitizeFileName(String attachmentName) {
    String[] split = attachmentName.split("\\.");
    List<String> result = new LinkedList<>();
    for (String t : split) {
      if (!t.trim().equals("")) {
        result.add(t.trim());
      }
    }
    return Uri.encode(StringUtils.join(result, "."));

  }

  /**
   * Builds an API service whose converter writes the response into cachedFile, then shows the
   * file; on error the partial file is deleted so the next tap downloads again instead of opening
   * it.
   */
  public void createAttachmentFile(Attachment attachment, File cachedFile) {
    authenticationHelper.getAccessToken(fragArgs.getAccount(), getActivity())
            .subscribe(accessToken -> {

              MailApiService mailApiService = serviceBuilderFactory
                      .create(appConf.getMapiEndpoint(), Optional.of(fragArgs.getAccount()))
                      .setConverterFactory(FileConverterFactory.create(cachedFile))
                      .build(MailApiService.class);

              String hrefWithOutToken = attachment.href.split("\\?access_token")[0];

              mailApiService
                      .getAttachment(hrefWithOutToken)
                      .subscribeOn(Schedulers.io())
                      .observeOn(AndroidSchedulers.mainThread())
                      .subscribe(file -> {

                        // A null result means nothing to open, so nothing is shown.
                        if (file == null) {
                          return;
                        }
                        showAttachmentFile(file.getPath(), attachment);
                      }, e -> {
                        if (cachedFile.exists()) {
                          cachedFile.delete();
                        }

                        log.e("Error by downloading file", e);

                      });


            });
  }

  /**
   * Cache name joins folder, message uid (or attachment id if no message is loaded), attachment id
   * and name, then URL-encodes it: "INBOX/spam", 42, 3, "a b.pdf" gives
   * "INBOX%2Fspam_42_3_a+b.pdf", so the folder slash cannot create a subdirectory. An existing
   * file is opened without downloading.
   */
  public void OnAttachmentShowClickedByDownloadIt(final Attachment attachment) {

    long messageMsgUid = Optional.ofNullable(message).isPresent() ? message.getMsguid() : attachment.id;
    String fileName = URLEncoder.encode(folder + "_" + messageMsgUid + "_" + attachment.id + "_" + attachment.name);

    File cachedFile = new File(getContext().getCacheDir(), fileName);

    if (!cachedFile.exists()) {
      createAttachmentFile(attachment, cachedFile);
    } else {
      showAttachmentFile(cachedFile.getPath(), attachment);
    }


  }

  /**
   * The MIME type comes from the path's extension, else from the attachment; the file is exposed
   * through the FileProvider authority named in resources, with read permission for the viewer.
   */
  private void showAttachmentFile(String path, Attachment attachment) {

    File file = new File(path);
    try {

      Uri filePath = Uri.parse(path);

      String selectedMime = getMimeType(filePath.toString().toLowerCase());
      String mime = selectedMime == null ? attachment.mime.toLowerCase() : selectedMime;

      Intent i = new Intent();
      i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      i.setAction(Intent.ACTION_VIEW);

      i.setDataAndType(FileProvider.getUriForFile(getContext(),
              getContext().getString(R.string.file_provider), file), mime);

      getContext().startActivity(i);
    } catch (ActivityNotFoundException anfe) {

      // Deleting the cached copy makes the next attempt download it again instead of reopening a
      // file nothing can handle.
      if (file.exists()) {
        file.delete();
      }

      new AlertDialog.Builder(getContext())
              .setMessage(getContext().getString(R.string.attachment_handler_not_found_for_type) +
                      ": " + attachment.mime.toLowerCase())
              .setNeutralButton(R.string.ok, (dialog, which) -> {
              })
              .show();
    }
  }

  @Override
  public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
    // A new menu has new items, so the folder actions are bound again.
    menuPrepared = false;
  }

  @Override
  public void onPrepareOptionsMenu(@NonNull Menu menu) {

    // The item shows only when images are off by preference and the body matched IMAGE_IN_MESSAGE.
    if (menu.findItem(R.id.message_view_action_show_remote_images) != null) {
      menu.findItem(R.id.message_view_action_show_remote_images)
              .setVisible(!prefs.haveToShowImages() && imageInMessage);
    }

    // Runs on every prepare, before the early return, because the message may arrive after the
    // first prepare.
    addReplyAllMenu(menu);

    if (menuPrepared) {
      return;
    }

    // Folder actions are bound to this account, folder and row only once per menu, guarded by
    // menuPrepared.
    FolderActionDispatch folderActionDispatch = folderActions
            .create(getActivity(), fragArgs.getAccount(), fragArgs.getFolder(), rowid);

    folderActionDispatch.onPrepareOptionsMenu(menu);

    menuPrepared = true;
  }

  /**
   * Reply-all becomes visible when there is any Cc, more than one To or any Bcc; this method never
   * hides it. getTo must be non-null once a message is loaded.
   */
  private void addReplyAllMenu(Menu menu) {

    boolean replyAllMenuVisible = false;
    if (message != null) {
      replyAllMenuVisible = message.getCCs() != null && message.getCCs().length > 0
              || message.getTo().length > 1
              || message.getBCCs() != null && message.getBCCs().length > 0;
    }
    if (replyAllMenuVisible) {
      if (menu.findItem(R.id.message_view_action_reply_all) != null) {
        menu.findItem(R.id.message_view_action_reply_all).setVisible(true);
      }

    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handled items return true; unknown ones defer to the superclass result.
    boolean result = true;

    switch (item.getItemId()) {
      // If navigation back throws, the error is logged and false reports the item as unhandled.
      case android.R.id.home:
        try {
          showMainActivity();
        } catch (Exception e) {
          Log.e(TAG, e.getMessage(), e);
          return false;
        }
        break;
      case R.id.message_view_action_show_remote_images: {
        showRemoteImages();
        break;
      }
      case R.id.message_view_print: {
        createPDFViaWebView();
        break;
      }
      case R.id.message_view_action_move: {
        showMoveToDialog(new long[]{rowid});
        break;
      }
      case R.id.message_view_action_delete: {
        delete();
        break;
      }
      case R.id.message_view_action_reply: {
        reply();
        break;
      }
      case R.id.message_view_action_reply_all: {
        replyAll();
        break;
      }
      case R.id.message_view_action_forward: {
        forward();
        break;
      }
      case R.id.message_view_action_show_source: {
        showMessageSource();
        break;
      }

      default:
        result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  private String printHeader(Message message) {

    String bodyStart = "<!DOCTYPE html>\n" +
            "<html lang=\"en\">\n" +
            "<head>\n" +
            "    <meta charset=\"UTF-8\">\n" +
            "    <title>Title</title>\n" +
            "    <style>\n" +
            "        .email-header {\n" +
            "            display: none;\n" +
            "        }\n" +
            "        @media print {\n" +
            "            .email-header {\n" +
            "                display: block;\n" +
            "            }\n" +
            "        }\n" +
            "    </style>\n" +
            "</head>\n" +
            "<body>";

    String logo = printLogo();

    String date = "<p style=\"line-height:0.1\"class=\"email-header\">" +
            DateUtil.dateToLongString(envelope.getRecievedDateTime(), getActivity()) +
            "</p>";
    String from = printFromHeader();
    String to = printToHeader();
    String cc = printCcHeader();
    String bcc = printBccHeader();

    // The subject is HTML-escaped so its text cannot add markup to the page.
    String subject = "<p style=\"line-height:0.1\"class=\"email-header\">" + "Subject: " + htmlText(envelope.getSubject()) + "</p>";

    String attachments = printAttachments(message);

    String end = " <hr class=\"email-header\" style=\"line-height:1\">" +
            "</body>\n" +
            "</html>";

    return bodyStart + logo + date + from + to + cc + bcc + subject + attachments + end;
  }

  /**
   * Returns an empty string when there are no attachments; otherwise each escaped name is followed
   * by "; ".
   */
  private String printAttachments(Message message) {

    StringBuilder attachmentsLine = new StringBuilder();
    if (message.getAttachments().length > 0) {
      attachmentsLine = new StringBuilder();
      attachmentsLine.append("<p style=\"line-height:1\"class=\"email-header\">" + "Attachments: ");

      Attachment[] attachments = message.getAttachments();
      for (Attachment attachment : attachments) {
        attachmentsLine.append(htmlText(attachment.name) + "; ");
      }

      attachmentsLine.append("</p>");
    }

    return attachmentsLine.toString();
  }

  /**
   * String.valueOf turns null into the text "null", which is then escaped and shown.
   */
  private static String htmlText(Object value) {
    return TextUtils.htmlEncode(String.valueOf(value));
  }

  /**
   * Reads the account's "domain_name" user data and uses its second dot-separated label as the
   * drawable name: "a.b.c" gives "b_logo.png". A null value or one without a dot throws and gives
   * no logo.
   */
  private String printLogo() {

    AccountManager am = AccountManager.get(getContext());

    String domainName = am.getUserData(fragArgs.getAccount(), "domain_name");

    String logo;

    try {

      String[] split = domainName.split("\\.");

      logo = "<img class=\"email-header\" height=\"60\" width=\"60\" src=\"file:///android_res/drawable/" + split[1] + "_logo.png\" " +
              "style=\"position: absolute; top: 0; right: 0;\"/>\n";
    } catch (Exception e) {
      logo = "";
      Log.e(TAG, "No inbox logo for print");
    }

    return logo;
  }

  /**
   * Uses getFromAddress for the printed line, not the whole froms array.
   */
  private String printFromHeader() {

    if (envelope.getFroms().length > 0) {
      StringBuilder fromLine = new StringBuilder();
      fromLine.append("<p style=\"line-height:1\"class=\"email-header\">").append("From: ").append(htmlText(envelope.getFromAddress())).append("</p>");
      return fromLine.toString();
    }
    return "";
  }

  private String printToHeader() {

    if (envelope.getTo().length > 0) {
      StringBuilder toLine = new StringBuilder();
      toLine.append("<p style=\"line-height:1\"class=\"email-header\">").append("To: ").append(htmlText(addressesToFullStringString(envelope.getTo()))).append("</p>");
      return toLine.toString();
    }
    return "";
  }

  private String printCcHeader() {

    if (envelope.getCCs().length > 0) {
      StringBuilder ccLine = new StringBuilder();
      ccLine.append("<p style=\"line-height:1\"class=\"email-header\">").append("Cc: ").append(htmlText(addressesToFullStringString(envelope.getCCs()))).append("</p>");
      return ccLine.toString();
    }
    return "";
  }

  private String printBccHeader() {

    if (envelope.getBCCs().length > 0) {
      StringBuilder bccLine = new StringBuilder();
      bccLine.append("<p style=\"line-height:1\"class=\"email-header\">").append("Bcc: ").append(htmlText(addressesToFullStringString(envelope.getBCCs()))).append("</p>");
      return bccLine.toString();
    }
    return "";
  }

  /**
   * Prints the WebView's current page, so the print-only header sections appear in the output.
   */
  private void createPDFViaWebView() {

    String jobName = "inbox_pdf";

    PrintManager printManager = (PrintManager) requireActivity().getSystemService(Context.PRINT_SERVICE);
    PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);
    printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
  }

  private void showRemoteImages() {
    loadMessage(true);
  }

  /**
   * Downloads the message as an .eml file into the cache directory, then opens compose with
   * ACTION_SEND, the message and the file URI as EXTRA_STREAM; a null result hides the progress
   * and stops.
   */
  private void forwardAsAttachment() {

    loading.show();

    Account account = fragArgs.getAccount();

    authenticationHelper.getAccessTokenSync(account)
            .flatMap(accessToken -> {
              String folder = message.getFolder();
              long msguid = message.getMsguid();
              // The SHA-1 of account, folder and uid gives each message one stable file name.
              File file = new File(getContext().getCacheDir(), StringUtils.sha1Encode(account.name + "-" + folder + "-" + msguid) + ".eml");
              return serviceBuilderFactory.create(appConf.getMapiEndpoint(), Optional.of(account))
                      .setConverterFactory(FileConverterFactory.create(file))
                      .build(MailApiService.class)
                      .messageEmlAsByteStream(account.name, folder, msguid);

            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(responseBody -> {

              loading.hide();

              if (responseBody == null) {
                return;
              }

              Uri path = Uri.parse("file://" + responseBody.getPath());


              Intent mail = new Intent();
              mail.setClass(getActivity(), ComposeActivity.class);
              mail.putExtra(Prefs.ACTIVE_USER, account.name);
              mail.setAction(Intent.ACTION_SEND);
              mail.putExtra(ComposeFragment.MESSAGE, message);
              mail.putExtra(Intent.EXTRA_STREAM, path);
              startActivity(mail);
            }, e -> {
              Log.e(TAG, "Error while loading message", e);
            });
  }

  /**
   * Passes the argument folder and the envelope's uid to the source screen under the account name.
   */
  private void showMessageSource() {
    Intent srcIntent = new Intent(getActivity(), MessageSourceActivity.class);
    srcIntent.putExtra("FOLDER_KEY", folder);
    srcIntent.putExtra("MSGUID_KEY", envelope.getMsguid());
    srcIntent.putExtra(Prefs.ACTIVE_USER, fragArgs.getAccountName());
    startActivity(srcIntent);
  }

  private void showMainActivity() {
    // When opened from the main activity, finishing is enough to go back; otherwise the main
    // activity starts on this folder, clearing activities above it.
    if (fragArgs.isFromMainActivity()) {
      getActivity().finish();
    } else {
      Intent mainIntent = new Intent(getActivity(), MainActivity.class);
      mainIntent.putExtra(FolderListFragment.Companion.getSELECTED_FOLDER_NAME(),
              folder);
      mainIntent.putExtra(Prefs.ACTIVE_USER, fragArgs.getAccountName());
      mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(mainIntent);
      getActivity().overridePendingTransition(android.R.anim.slide_in_left,
              android.R.anim.slide_out_right);
    }
  }

  /**
   * Passes the loaded Message, which is null if the body has not been rendered yet.
   */
  private void reply() {

    Intent mail = new Intent();
    mail.setClass(getActivity(), ComposeActivity.class);
    mail.putExtra(ComposeFragment.MESSAGE, message);
    mail.putExtra(ComposeFragment.COMPOSE_ACTION, ComposeFragment.ACTION_REPLY);
    mail.putExtra(Prefs.ACTIVE_USER, fragArgs.getAccountName());
    startActivity(mail);
  }

  private void forward() {

    Intent mail = new Intent();
    mail.setClass(getActivity(), ComposeActivity.class);
    mail.putExtra(ComposeFragment.MESSAGE, message);
    mail.putExtra(ComposeFragment.COMPOSE_ACTION, ComposeFragment.ACTION_FORWARD);
    mail.putExtra(Prefs.ACTIVE_USER, fragArgs.getAccountName());
    startActivity(mail);
  }

  private void replyAll() {

    Intent mail = new Intent();
    mail.setClass(getActivity(), ComposeActivity.class);
    mail.putExtra(ComposeFragment.MESSAGE, message);
    mail.putExtra(ComposeFragment.COMPOSE_ACTION, ComposeFragment.ACTION_REPLY_ALL);
    mail.putExtra(Prefs.ACTIVE_USER, fragArgs.getAccountName());
    startActivity(mail);
  }

  /**
   * The move dialog takes an array of rows; here it holds only this message's row.
   */
  private void showMoveToDialog(long[] rowids) {
    MoveToDialogFragmentBuilder.newMoveToDialogFragment(fragArgs.getAccount(), rowids, folder)
            .show(getFragmentManager(), "FolderChooser");
  }

  /**
   * Called from the attachment list: dismisses it, then offers downloading through DownloadManager
   * or showing from the cache through a FileProvider.
   */
  public void onAttachAction(final Attachment attachment, final Context context, AttachmentListDialogFragment attachmentListDialogFragment) {

    attachmentListDialogFragment.dismiss();

    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);

    alertBuilder.setNegativeButton(R.string.cancel, (dialog, which) -> {

    });

    alertBuilder.setPositiveButton(R.string.download_attachment, (dialog, i) -> {
      OnAttachmentDownloadClicked(attachment, context);
    });

    alertBuilder.setNeutralButton(R.string.show_attachment, (dialog, i) -> {
      OnAttachmentShowClickedByDownloadIt(attachment);
    });

    alertBuilder.setMessage(attachment.name);

    alertBuilder.show();
  }

  /**
   * Hides the row by setting STATE_HIDDEN instead of deleting it, and finishes the activity
   * without waiting for the update.
   */
  private void delete() {

    rxenvelopeDatasource
            .create(fragArgs.getAccountName())
            .setEnvelopeState(rowid, EnvelopeTable.STATE_HIDDEN)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .forEach(integer -> {
              Timber.tag(TAG).d("Hidden: " + rowid);
            });

    getActivity().finish();
  }

  /**
   * The underline spans the whole text, from 0 to its length.
   */
  private SpannableString getUnderLineString(String text) {
    SpannableString content = new SpannableString(text);
    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
    return content;
  }

  /**
   * A null array gives an empty builder; bubble spans are appended with no separator.
   */
  private SpannableStringBuilder addressesToString(EmailAddress[] addresses) {
    SpannableStringBuilder sb = new SpannableStringBuilder();

    if (addresses != null) {
      for (EmailAddress a : addresses) {
        CharSequence badge = addressToString(a);
        sb.append(badge);
      }
    }

    return sb;
  }

  /**
   * A null array gives "". A separator ", " goes between entries unless the text already ends with
   * a comma, so printable forms "first" and "second" give "first, second".
   */
  private String addressesToFullStringString(EmailAddress[] addresses) {
    StringBuilder sb = new StringBuilder();

    if (addresses != null) {
      for (EmailAddress a : addresses) {

        if (sb.length() > 0 && !sb.toString().trim().endsWith(",")) {
          sb.append(", ");
        }

        CharSequence badge = a.toMailPrintableAddress();
        sb.append(badge);
      }
    }

    return sb.toString();
  }

  private CharSequence addressToString(EmailAddress address) {
    return new BubbleSpan(getActivity())
            .spanBuilderFromString(address.toMailAddress(), address.getPersonal());
  }

  /**
   * Reads the theme's background, foreground and link colours; the style applies only when the
   * message is null or not HTML and both main resources resolved. loadMessage calls this before
   * storing the new message, so on a first load message is null.
   */
  private String getHtmlForWebView(String body) {

    TypedArray a = getContext().getTheme().obtainStyledAttributes(
            new int[]{android.R.attr.colorBackground,
                    android.R.attr.colorForeground,
                    android.R.attr.textColorHighlight});
    int backgroundResource = a.getResourceId(0, -1);
    int foregroundResource = a.getResourceId(1, -1);
    int foregroundHighlightResource = a.getResourceId(2, -1);
    a.recycle();

    String style = "";
    if ((message == null || !message.isHtml()) && backgroundResource > 0
            && foregroundResource > 0) {

      try {
        String bg = toHtmlColor(getContext().getResources().getColor(backgroundResource));
        String fg = toHtmlColor(getContext().getResources().getColor(foregroundResource));
        String fgHl = toHtmlColor(getContext().getResources().getColor(foregroundHighlightResource));
        style = "body { background-color: " + bg + ";" + "color: " + fg + ";}"
                + "a:link { color: " + fgHl + "; }";
      } catch (Exception e) {
        // If a colour cannot be read, the body gets no theme style at all.
        style = "";
      }
    }

    // The blockquote rule draws a grey left border with small margin and padding around quoted
    // text.
    return "<html><head><style type=\"text/css\">" + style + "blockquote {"
            + "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0border-left: 1px solid #CCC;"
            + "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0margin: 0pt 0pt 0pt 0.8ex;"
            + "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0padding-left: 1ex;"
            + "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0};"
            + "</style>"
            + "<meta name=\"viewport\" "
            + "content=\"width=device-width\"/>"
            + "</head><body>" + body + "</body></html>";
  }

  /**
   * Drops the alpha byte: 0xFF336699 becomes "#336699".
   */
  private String toHtmlColor(int colorId) {
    return String.format("#%06X", 0xFFFFFF & colorId);
  }

  /**
   * Builds the fragment with the caller's context and arguments from the builder; a recreated
   * instance uses the empty constructor and has no original context.
   */
  public static MessageFragment newInstance(FragmentArgs.ArgBuilder builder,
                                            Context originalContext) {
    MessageFragment fragment = new MessageFragment(originalContext);
    fragment.setArguments(builder.build());
    return fragment;
  }

  @Override
  public void onPermissionGranted(int requestCode) {
    switch (requestCode) {
      case MY_PERMISSIONS_REQUEST_DOWNLOAD_ATTACH: {
        // Opens the attachment list only while attached; otherwise
        // showAttachmentsWithNoPermissions is called.
        if (isAdded()) {
          Log.e(TAG, "Permission has been granted");
          AttachmentListDialogFragment
                  .create(message.getAttachments(), getId())
                  .show(MessageFragment.this.getFragmentManager(), "Attachments");
        } else {
          showAttachmentsWithNoPermissions();
        }
      }
    }
  }

  private void showAttachmentsWithNoPermissions() {
  }


  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // Only the first grant result is checked; onPermissionGranted then runs on a Timer thread with
    // zero delay, not on the main thread.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      final Timer timer = new Timer();
      timer.schedule(new TimerTask() {
        @Override
        public void run() {
          onPermissionGranted(requestCode);
        }

      }, 0);
    }
  }

  /**
   * Looks up the URL's extension in MimeTypeMap, so "/cache/x.pdf" gives "application/pdf"; an
   * unknown or missing extension gives null, and callers fall back to the attachment's own type.
   */
  public static String getMimeType(String url) {
    String type = null;
    String extension = MimeTypeMap.getFileExtensionFromUrl(url);

    if (extension != null) {
      type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
    return type;
  }

  /**
   * Progress dialog that can also show how many bytes have loaded so far.
   */
  public static class FullScreenLoadingProgressWithBytesLoaded extends FullScreenLoadingProgress {
    private final Context context;

    public FullScreenLoadingProgressWithBytesLoaded(Context context) {
      super(context);
      this.context = context;
    }

    public void update(long bytesLoaded) {
      // Puts the loading text and a human-readable byte count into the dialog message.
      getProgressDialog().setMessage(context.getString(R.string.loading) + " " + StringUtils.bytesToHumanReadable(bytesLoaded));
    }
  }

}
