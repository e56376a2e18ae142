package caldevex.sdk

/**
 * Delimiters
 */
var separator: String = ","
