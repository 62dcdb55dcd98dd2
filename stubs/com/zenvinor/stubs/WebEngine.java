// Stand-in for the WebView engine's message delivery: Robolectric's WebView shadow, plus a record
// of the last message the app posted to the page with postWebMessage and its target origin.
package com.zenvinor.stubs;

import android.net.Uri;
import android.webkit.WebMessage;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebEngine extends ShadowWebView {
    WebMessage posted;
    Uri postedOrigin;

    @Implementation
    protected void postWebMessage(WebMessage message, Uri targetOrigin) {
        posted = message;
        postedOrigin = targetOrigin;
    }
}
