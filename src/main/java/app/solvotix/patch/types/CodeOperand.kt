/*
 * Writes a register followed by a length-prefixed type descriptor string, and reads them back in
 * that order.
 */
package app.solvotix.patch.types

data class CodeOperand(
	val register: CodeRegister,
	val typeDescriptor: String,
) {
	internal fun wireSize(): Int {
		var size = 0
		size += register.wireSize()
		// Four bytes for the string's length prefix plus Utf8Codec.maxBytes of the descriptor.
		size += 4 + Utf8Codec.maxBytes(typeDescriptor)
		return size
	}


	internal fun writeTo(writer: WireWriter) {
		register.writeTo(writer)
		writer.writeString(typeDescriptor)
	}

	internal fun toByteArray(): ByteArray {
		val wireBuffer = WireWriterPool.acquire(wireSize())
		val writer = wireBuffer.writer
		try {
			writeTo(writer)
			return wireBuffer.bytes()
		} finally {
			wireBuffer.close()
		}
	}

	companion object {
		internal fun fromReader(reader: WireReader): CodeOperand {
			// The register must be read before the string, mirroring writeTo.
			return CodeOperand(
				CodeRegister.fromReader(reader),
				reader.readString()
			)
		}

		internal fun fromByteArray(bytes: ByteArray): CodeOperand {
			return fromReader(WireReader(bytes))
		}
	}
}
