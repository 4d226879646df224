// Stand-in for im.delight.android.webview.AdvancedWebView (Android-AdvancedWebView, served by no
// registry here): a WebView that adds the registered HTTP headers to every page it loads.
package im.delight.android.webview;

import android.content.Context;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

public class AdvancedWebView extends WebView {
    private final Map<String, String> httpHeaders = new HashMap<>();

    public AdvancedWebView(Context context) {
        super(context);
    }

    public void addHttpHeader(String name, String value) {
        httpHeaders.put(name, value);
    }

    @Override
    public void loadUrl(String url) {
        loadUrl(url, new HashMap<>());
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        Map<String, String> headers = new HashMap<>(httpHeaders);
        headers.putAll(additionalHttpHeaders);
        super.loadUrl(url, headers);
    }
}
