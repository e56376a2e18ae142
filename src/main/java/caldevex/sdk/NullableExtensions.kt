package caldevex.sdk

/**
 * Call the block statement if receiver is not null casting as a [T] type.
 *
 * @param T the type that needs to be non null
 * @param block function to call statement when the receiver is not null. This will pass in the parameter [it].
 * @return [Unit] when the block ran, null otherwise
 */
inline fun <reified T : Any> T?.ifNotNull(block: (T) -> Unit): Unit? {
    // The block returns Unit, so a non-null result means it ran. A null receiver gives null, which
    // lets a caller chain ?: as an else branch.
    return this?.let { block(this) }
}

/**
 * Call an if block when the receiver is not null with the casted [T]
 *
 * @param T the type that needs to be non null
 * @param ifBlock function to call statement when the receiver is not null.
 * @param elseBlock function for the else statement
 */
inline fun <reified T : Any> T?.ifNotNullElse(ifBlock: (T) -> Unit,
                                              elseBlock: () -> Unit) {
    if (this != null) {
        ifBlock(this)
    } else {
        elseBlock()
    }
}

/**
 * Run the if block with the receiver if the predicate passes, otherwise run the else block.
 *
 * @param T the type for the receiver
 * @param predicate the test applied to the receiver, which may be null
 * @param ifBlock the actions when the predicate passes; gets the receiver, which may be null
 * @param elseBlock the actions when the predicate fails
 */
inline fun <reified T : Any> T?.ifMatchingElse(predicate: (T?) -> Boolean,
                                               ifBlock: (T?) -> Unit,
                                               elseBlock: () -> Unit) {
    // Unlike ifNotNullElse, a null receiver reaches the predicate and may reach ifBlock, so both
    // must handle null.
    if (predicate(this)) {
        ifBlock(this)
    } else {
        elseBlock()
    }
}

/**
 * Format the receiver, or 0 when it is null, with a fixed number of decimal places
 *
 * @param significantPlaces the number of digits after the decimal point
 * @return the string representing the double for the given decimal places
 */
fun Double?.formatDouble(significantPlaces: Int): String {
    // A null receiver prints as zero. For example, null with 2 places gives "0.00" and 3.14159
    // gives "3.14". The default locale is used, so the separator may be a comma.
    return String.format("%." + significantPlaces + "f", this ?: 0.0)
}

/**
 * @see [Double.formatDouble]
 */
fun Float?.formatFloat(significantPlaces: Int): String {
    return String.format("%." + significantPlaces + "f", this ?: 0f)
}
