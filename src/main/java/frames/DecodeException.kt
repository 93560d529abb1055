/*
 * An exception type that carries a message and an optional cause.
 */
package frames

class DecodeException(message: String, cause: Throwable?) : Exception(message, cause)
