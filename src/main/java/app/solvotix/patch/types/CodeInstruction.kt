/*
 * Serializes an instruction as its template, then a count-prefixed operand list, then an optional
 * target. fromReader reads the fields back in that same order.
 */
package app.solvotix.patch.types

data class CodeInstruction(
	val template: Instruction,
	val operands: List<CodeOperand>,
	val target: UInt? = null,
) {
	internal fun wireSize(): Int {
		var size = 0
		size += template.wireSize()
		// Four bytes for the count plus each operand's size, so an empty list costs 4 bytes.
		size += 4 + operands.sumOf { it.wireSize() }
		// One presence byte plus 4 when target is set: target 7u adds 5 bytes, and null adds 1.
		size += 1 + (target?.let { 4 } ?: 0)
		return size
	}


	internal fun writeTo(writer: WireWriter) {
		template.writeTo(writer)
		writer.writeSequence(operands, operands.size) { w, v -> v.writeTo(w) }
		writer.writeOptionalValue(target) { w, v -> w.writeU32(v) }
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
		internal fun fromReader(reader: WireReader): CodeInstruction {
			// Arguments are evaluated in field order, matching the order writeTo writes them.
			return CodeInstruction(
				Instruction.fromReader(reader),
				reader.readSequence { CodeOperand.fromReader(it) },
				reader.readOptionalValue { it.readU32() }
			)
		}

		internal fun fromByteArray(bytes: ByteArray): CodeInstruction {
			return fromReader(WireReader(bytes))
		}
	}
}
