/*
 * getDescription passes getTitle, which by default is the shared separator value, through the
 * implementer's formatDescription.
 */
package caldevex.sdk

/**
 * Interface for Describable objects
 */
interface Describable {
    fun getTitle(): String {
        return separator
    }

    fun formatDescription(description: String): String

    fun getDescription(): String {
        return formatDescription(getTitle())
    }
}
