/*
 * Declares an empty class with no members or behavior.
 */
package caldevex.sdk

class SdkPlaceholder
