/*
 * Holds four non-final static int fields named as icon resources.
 */
package com.zenvinor.app;

public abstract class IconRes {

    public static int iconPrimary = 2131230805;
    public static int iconSecondary = 2131230840;
    public static int iconTertiary = 2131230864;
    public static int iconQuaternary = 2131230905;
}
