package com.google.android.gms.common;

import android.app.NotificationChannel;

public abstract class e_2 {

    /**
     * Returns a new channel; callers set its options and register it.
     */
    public static NotificationChannel a(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
