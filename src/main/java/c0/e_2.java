package c0;

/**
 * Base of f_2; declares no members.
 */
abstract class e_2 {}
