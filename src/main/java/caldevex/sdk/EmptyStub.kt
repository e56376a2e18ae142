/*
 * Declares EmptyStub, a class with no members, state or behavior.
 */
package caldevex.sdk

class EmptyStub
