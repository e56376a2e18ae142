package caldevex.sdk

/**
 * An abstract class holding a pair of Strings through accessors for both values.
 */
abstract class AbstractStringPair {
    /**
     * Both values are non-null Strings, so setters cannot clear a value with null.
     */
    abstract fun getFirst(): String
    abstract fun setFirst(value: String)
    abstract fun getSecond(): String
    abstract fun setSecond(value: String)
}
