/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.zenvinor.app;

public abstract class UplandStub {}
