/*
 * Builds a WebMessage carrying string data together with the given message ports to transfer.
 */
package com.zenvinor.app;

import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

public abstract class WebMessageWithPortsFactory {

    public static WebMessage create(String data, WebMessagePort[] ports) {
        return new WebMessage(data, ports);
    }
}
