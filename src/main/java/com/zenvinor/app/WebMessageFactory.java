/*
 * Wraps the WebMessage constructor to build a message carrying only string data.
 */
package com.zenvinor.app;

import android.webkit.WebMessage;

public abstract class WebMessageFactory {

    public static WebMessage create(String data) {
        return new WebMessage(data);
    }
}
