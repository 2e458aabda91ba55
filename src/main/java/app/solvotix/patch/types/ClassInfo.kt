/*
 * Encodes a class's descriptor, flags, optional superclass and source file, interface names, dex
 * index and member counts to and from a binary wire form. fromReader and writeTo walk the fields
 * in the same order, so adding or moving a field means changing both, plus wireSize. toByteArray
 * borrows a pooled writer sized by wireSize and closes it in a finally block.
 */
package app.solvotix.patch.types

data class ClassInfo(
    val descriptor: String,
    val accessFlags: UInt,
    val superclass: String? = null,
    val interfaces: List<String>,
    val sourceFile: String? = null,
    val dexIndex: UInt,
    val directMethodCount: UInt,
    val virtualMethodCount: UInt,
    val staticFieldCount: UInt,
    val instanceFieldCount: UInt,
) {
    companion object {
        internal fun fromReader(reader: WireReader): ClassInfo = ClassInfo(descriptor = reader.readString(), accessFlags = reader.readU32(), superclass = reader.readOptionalValue { r -> r.readString() }, interfaces = reader.readSequence { r -> r.readString() }, sourceFile = reader.readOptionalValue { r -> r.readString() }, dexIndex = reader.readU32(), directMethodCount = reader.readU32(), virtualMethodCount = reader.readU32(), staticFieldCount = reader.readU32(), instanceFieldCount = reader.readU32())

        internal fun fromByteArray(bytes: ByteArray): ClassInfo = fromReader(WireReader(bytes))
    }

    /**
     * Each string adds 4 bytes plus Utf8Codec.maxBytes, each optional adds a 1-byte flag, and each
     * U32 adds 4; with no superclass, interfaces or source file the total is 4+4+1+4+1+20 = 34
     * plus the descriptor's maxBytes.
     */
    internal fun wireSize(): Int {
        var s = 0
        
        s += 4 + Utf8Codec.maxBytes(descriptor)
        
        s += 4
        
        s += 1 + (if (superclass != null) 4 + Utf8Codec.maxBytes(superclass) else 0)

        run {
            var size = 0
            for (item in interfaces) { size += 4 + Utf8Codec.maxBytes(item) }
            s += 4 + size
        }

        s += 1 + (if (sourceFile != null) 4 + Utf8Codec.maxBytes(sourceFile) else 0)
        
        s += 4
        
        s += 4
        
        s += 4
        
        s += 4
        
        s += 4
        return s
    }

    internal fun writeTo(writer: WireWriter) {
        
        writer.writeString(descriptor)
        
        writer.writeU32(accessFlags)
        
        writer.writeOptionalValue(superclass) { w, v -> w.writeString(v) }

        writer.writeSequence(interfaces, interfaces.size) { w, v -> w.writeString(v) }

        writer.writeOptionalValue(sourceFile) { w, v -> w.writeString(v) }
        
        writer.writeU32(dexIndex)
        
        writer.writeU32(directMethodCount)
        
        writer.writeU32(virtualMethodCount)
        
        writer.writeU32(staticFieldCount)
        
        writer.writeU32(instanceFieldCount)
    }

    internal fun toByteArray(): ByteArray {
        val writer = WireWriterPool.acquire(wireSize())
        // close sits in finally, so it runs even when writeTo throws.
        try {
            writeTo(writer.writer)
            return writer.bytes()
        } finally {
            writer.close()
        }
    }
}
