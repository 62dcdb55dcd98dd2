/*
 * Holds one non-final static int named as the main layout.
 */
package com.zenvinor.app;

public abstract class LayoutRes {

    public static int mainLayout = 2131427356;
}
