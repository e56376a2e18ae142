/*
 * Declares EmptyHolder, a class with no members, state or behavior.
 */
package caldevex.sdk

class EmptyHolder
