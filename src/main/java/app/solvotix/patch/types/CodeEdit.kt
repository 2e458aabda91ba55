/*
 * Encodes and decodes a two-case edit as a U32 tag (0 for Grow, 1 for Insert) followed by one
 * MethodEdit payload. toByteArray sizes a pooled buffer from wireSize, writes into it and returns
 * its bytes, while fromReader reads the tag before the payload.
 */
package app.solvotix.patch.types

sealed class CodeEdit {
	data class Grow(val field0: MethodEdit) : CodeEdit() {
		override fun wireSize(): Int {
			// Four bytes for the tag plus the payload; this sizes the buffer acquired in
			// toByteArray.
			return 4 + field0.wireSize()
		}

		override fun writeTo(writer: WireWriter) {
			writer.writeU32(0u)
			field0.writeTo(writer)
		}
	}

	data class Insert(val field0: MethodEdit) : CodeEdit() {
		override fun wireSize(): Int {
			return 4 + field0.wireSize()
		}

		override fun writeTo(writer: WireWriter) {
			writer.writeU32(1u)
			field0.writeTo(writer)
		}
	}

	internal abstract fun wireSize(): Int
	internal abstract fun writeTo(writer: WireWriter)

	internal fun toByteArray(): ByteArray {
		val wireBuffer = WireWriterPool.acquire(wireSize())
		val writer = wireBuffer.writer
		try {
			writeTo(writer)
			return wireBuffer.bytes()
		} finally {
			// Runs even if writeTo throws, so the pooled buffer is always closed.
			wireBuffer.close()
		}
	}


	companion object {
		internal fun fromReader(reader: WireReader): CodeEdit {
			val caseIndex = reader.readU32()
			// Any tag other than 0 or 1 throws before any payload bytes are read.
			return when (caseIndex) {
				0u -> Grow(
					MethodEdit.fromReader(reader)
				)
				1u -> Insert(
					MethodEdit.fromReader(reader)
				)
				else -> throw IllegalArgumentException("unknown CodeEdit tag: $caseIndex")
			}
		}

		internal fun fromByteArray(bytes: ByteArray): CodeEdit {
			return fromReader(WireReader(bytes))
		}
	}
}
