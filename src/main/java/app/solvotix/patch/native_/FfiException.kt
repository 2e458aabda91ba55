package app.solvotix.patch.native_

/** An error the patcher's native engine reported for a bridge call, with its message. */
public class FfiException(message: String) : RuntimeException(message)

/**
 * Thrown by the native side when a call fails; [bytes] holds one wire string, the message that the
 * wrappers hand on as [FfiException].
 */
public class BoltFfiErrorBufferException(public val bytes: ByteArray) : RuntimeException()
