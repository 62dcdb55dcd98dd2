package de.robv.android.xposed;

/** Test data: a hooking framework's class on the class path, as on a hooked device. */
public final class XposedBridge {}
