// Stand-in for parts of the WebView engine: Robolectric's WebView shadow, plus a record of the last
// message the app posted to the page with postWebMessage and its target origin, and the engine's
// reading of a file chooser's result.
package com.zenvinor.stubs;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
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

    @Implements(WebChromeClient.FileChooserParams.class)
    public static class Chooser {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            if (resultCode != Activity.RESULT_OK || data == null) return null;
            ClipData clip = data.getClipData();
            if (clip != null) {
                Uri[] uris = new Uri[clip.getItemCount()];
                for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
                return uris;
            }
            return data.getData() == null ? null : new Uri[] {data.getData()};
        }
    }
}
