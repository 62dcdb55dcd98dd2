/*
 * Holds the non-final static small-icon resource ID used by notifications.
 */
package com.zenvinor.app;

public abstract class DrawableRes {

    public static int smallIcon = 2131165299;
}
