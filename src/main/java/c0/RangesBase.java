package c0;

/**
 * Base of Ranges; declares no members.
 */
abstract class RangesBase {}
