/*
 * Empty abstract class that declares no members.
 */
package com.zenvinor.app;

public abstract class ReservedTypeB {
}
