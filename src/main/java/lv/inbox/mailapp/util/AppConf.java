/*
 * App configuration for the mail client. Server endpoints and fixed identifiers are constants,
 * each endpoint passed through endpoint() so a JVM system property can redirect them all to one
 * host. GCM, GELF, attachment and version-check settings are read lazily from the bundled appconf
 * XML resource and cached in conf. The OAuth URLs are built on the login endpoint, and the
 * authorize URL also carries the hashed device id from AndroidUtils.
 */
package lv.inbox.mailapp.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.github.dmstocking.optional.java.util.Optional;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

import lv.inbox.mailapp.R;

public class AppConf {
	private static String TAG = AppConf.class.getName();

	private static AppConf instance;
	private Context context;

	private Map<String, String> conf;

	/**
	 * 50 * 1024 * 1024 = 52,428,800 bytes; the l suffixes keep the product in long arithmetic. The
	 * field is not final, so it can be reassigned.
	 */
	public static long DEFAULT_MAX_MESSAGE_SIZE = 50l * 1024l * 1024l;


	/**
	 * JVM system property that points every server base URL at one host, e.g. the stand-in server
	 * at "http://127.0.0.1:8080". When it is not set, the URLs stay as written.
	 */
	public static final String SERVER_PROPERTY = "inbox.server";

	/**
	 * The url with its scheme and host replaced by the SERVER_PROPERTY value, when that is set; the
	 * path stays.
	 */
	public static String endpoint(String url) {
		String server = System.getProperty(SERVER_PROPERTY);
		return server == null ? url : server + url.replaceFirst("^[a-z]+://[^/]+", "");
	}

	public AppConf(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Keeps the first Context it receives for the life of the process; later calls return that
	 * instance and ignore their argument.
	 */
	@Deprecated
	public synchronized static AppConf get(Context context) {
		if (instance == null) {
			instance = new AppConf(context);
		}
		return instance;
	}
	
	public String getAdsBannerEndpoint(){
		return endpoint("https://ads.example");
	}
	
	public int getAdsPortalId(){
		return 0;
	}

	public String getAdsConsumer() {

		return Optional.ofNullable("YOUR_ADS_CONSUMER_ID").orElse("");
	}

	public boolean isNewContactSyncEnabled() {
		return true;
	}
	
	public boolean isAdsEnabled() {
		return false;
	}

	public String getContentAuthority() {

		return "pk.inbox.provider";

	}

	public String getAccountType() {

		return context.getString(R.string.accountType);

	}

	public String getLoginEndPoint() {

		return endpoint("https://login.example");

	}

	public String getCalendarEndPoint() {

		return endpoint("https://calendar.example/dav/cal");

	}

	public String getMapiEndpoint() {

		return endpoint("https://mapi.example");

	}

	public String getOauthAuthorizeEndPoint() {
		return getLoginEndPoint() + "/oauth2/authorize";
	}

	public String getOauthTokenEndPoint() {

		return getLoginEndPoint() + "/oauth2/token";

	}

	public String getOauthClientID() {

		return "YOUR_OAUTH_CLIENT_ID";
	}

	public long getMaxMessageSize(){
		return DEFAULT_MAX_MESSAGE_SIZE;
	}

	public String getPurchaseId() {
		return Optional.ofNullable("YOUR_PURCHASE_ID").orElse("");

	}

	public String getUA(){
		// Joins the lowercased app name, ".MailAppANDR/" and the version code; a failed package
		// lookup makes the suffix 0.
		return context.getString(R.string.app_name).toLowerCase()+".MailAppANDR/" + AndroidUtils.getAppVerionCode(context);
	}

	public String getFullAuthorizeEndpoint(String requestId) {

		String endpoint = getOauthAuthorizeEndPoint();

		// Parameters are appended in a fixed order with '&' after each one except deviceID, so the
		// query ends without a trailing separator. requestId goes into state without encoding.
		StringBuilder b = new StringBuilder(endpoint);

		b.append("?");

		b.append("client_id=").append(getOauthClientID()).append("&");

		b.append("response_type=code&");

		b.append("state=").append(requestId).append("&");

		b.append("scope=mail&");

		b.append("native_view=1&");

		b.append("service=mapi_android&");

		b.append("deviceID=").append(AndroidUtils.getId(context));

		return b.toString();

	}

	public String maxAttachmentBytes() {
		// Returns the raw text of that element, or null when the element is absent.
		return getParsed().get("maxAttachementBytes");

	}

	public String getGCMSenderId() {
		return getParsed().get("GCMSenderID");
	}


    public String getAppVersionCheckUri() {
        return getParsed().get("appVersionCheckUri");
    }

	
	public String getGELFHost() {
		return getParsed().get("GELFEndPoint");
	}

	private Map<String, String> getParsed() {
		// The XML is parsed once and then served from the cache. Text is stored under the most
		// recently opened element name, which is cleared at its end tag. For example,
		// <GCMSenderID>X</GCMSenderID> gives "GCMSenderID" → "X", and a repeated element
		// overwrites the earlier value.
		if (conf != null) {
			return conf;
		}

		conf = new HashMap<String, String>();
		String nodeName = null;
		String val = null;
		XmlResourceParser xpp = null;
		Resources res = context.getResources();
		xpp = res.getXml(R.xml.appconf);
		try {
			int event = xpp.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.END_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					nodeName = xpp.getName();
					break;

				case XmlPullParser.END_TAG:
					nodeName = null;
					break;
				case XmlPullParser.TEXT:
					if (nodeName != null) {
						val = xpp.getText();
						conf.put(nodeName, val);
					}
					break;
				}
				xpp.next();
				event = xpp.getEventType();
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			// On a parse error the cache is reset to null so the next call parses again. This call
			// gets an empty map, which makes every getter return null.
			conf = null;
			return new HashMap<String, String>();
		} finally {
			xpp.close();
		}
		return conf;
	}

	public String getFeedbackEmail() {
		return "feedback@mail.example";
	}

	public String getFeedbackSubject() {
		return "Android Native Application Feedback";
	}

	public boolean isGelfEnabled() {
		// A missing key (null), or any text other than "true" in any letter case, parses as false.
		return Boolean.parseBoolean(getParsed().get("gelfEnabled"));
	}

}
