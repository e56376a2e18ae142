/*
 * Declares a class with no members that takes no constructor arguments.
 */
package caldevex.sdk

class EmptyHolder2() {}
