// Stand-in for the web page and the WebView engine around it: reports a page load to the app's
// WebViewClient as the engine would, takes the page's end of the bridge port from the
// "vizo-bridge/1" handshake, and sends bridge requests on it.
package com.zenvinor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvinor.app.R;

import java.util.List;

import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadow.api.Shadow;

public final class Page {
    public final WebView web;
    public RoboWebMessagePort port;

    public Page(Activity activity) {
        web = activity.findViewById(R.id.webview);
    }

    /** Reports the URL the WebView last loaded as started and finished, then takes the port. */
    public String load() {
        String url = shadowOf(web).getLastLoadedUrl();
        load(url);
        return url;
    }

    public void load(String url) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebEngine engine = Shadow.extract(web);
        engine.posted = null;
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
        idle(300);
        Uri page = Uri.parse(url);
        // The engine hands the message over only to a page of the target origin.
        if (engine.posted != null && "vizo-bridge/1".equals(engine.posted.getData())
                && engine.postedOrigin.equals(Uri.parse(page.getScheme() + "://" + page.getHost()))) {
            port = (RoboWebMessagePort) engine.posted.getPorts()[0];
        }
    }

    /** Posts a request on the page's port; returns the next reply, or null after the wait. */
    public String call(String request, long waitMillis) {
        List<String> replies = port.getReceivedMessages();
        int before = replies.size();
        port.postMessage(new android.webkit.WebMessage(request));
        long end = System.currentTimeMillis() + waitMillis;
        while (System.currentTimeMillis() < end) {
            idle(0);
            if (port.getReceivedMessages().size() > before) {
                return port.getReceivedMessages().get(before);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return null;
    }

    public String call(String request) {
        return call(request, 20_000);
    }

    /** Runs the main looper's due tasks, then moves its clock on by the given time. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        if (millis > 0) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }
}
