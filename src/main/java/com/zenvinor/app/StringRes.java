/*
 * Holds five non-final static string resource IDs that the notification code passes to getString.
 */
package com.zenvinor.app;

public abstract class StringRes {

    public static int appName = 2131623965;
    public static int answerLabel = 2131623964;
    public static int callInProgress = 2131623994;
    public static int voiceCallLabel = 2131623990;
    public static int videoCallLabel = 2131623991;
}
