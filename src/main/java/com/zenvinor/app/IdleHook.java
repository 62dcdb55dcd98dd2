package com.zenvinor.app;

/**
 * Has only a static method and is used without an instance.
 */
public abstract class IdleHook {

    // Has no effect.
    public static void run() {}
}
