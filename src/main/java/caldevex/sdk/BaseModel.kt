package caldevex.sdk

/**
 * Base Model
 */
abstract class BaseModel
