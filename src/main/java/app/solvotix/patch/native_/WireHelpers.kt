/*
 * Each helper here handles one value: strings, unsigned 32-bit and signed 64-bit numbers, and raw
 * bytes go straight to the matching WireWriter or WireReader primitive, while structured values
 * such as MethodInfo, Instruction or CodeEdit delegate to that type's own writeTo or fromReader.
 * Lists are built from the per-item helpers through writeSequence and readSequence, so an item
 * helper fixes the encoding of each element. InstructionHit is the exception: it is written and
 * read at an explicit offset in a ByteBuffer rather than through WireWriter or WireReader. Most
 * helpers are private, and only the option and output helpers at the end are internal.
 */
package app.solvotix.patch.native_

import app.solvotix.patch.types.ClassInfo
import app.solvotix.patch.types.CodeEdit
import app.solvotix.patch.types.CodeStep
import app.solvotix.patch.types.FieldInfo
import app.solvotix.patch.types.Instruction
import app.solvotix.patch.types.InstructionHit
import app.solvotix.patch.types.MethodEdit
import app.solvotix.patch.types.MethodInfo
import app.solvotix.patch.types.MethodRef
import app.solvotix.patch.types.RegisterWriters
import app.solvotix.patch.types.WireReader
import app.solvotix.patch.types.WireWriter
import java.nio.ByteBuffer

// Small wire encoding and decoding helpers that move arguments and results between
// the patcher and its native side.

private fun writeResAddInName(w: WireWriter, v: String) = w.writeString(v)
/**
 * The result is read as an unsigned 32-bit UInt, so values above Int.MAX_VALUE stay positive
 * rather than turning negative.
 */
private fun readResAddInResult(r: WireReader): UInt = r.readU32()
private fun writeResAddIdName(w: WireWriter, v: String) = w.writeString(v)
private fun readResAddIdResult(r: WireReader): UInt = r.readU32()
private fun writeResAddRawName(w: WireWriter, v: String) = w.writeString(v)
private fun readResAddRawResult(r: WireReader): UInt = r.readU32()
private fun writeResGetRawName(w: WireWriter, v: String) = w.writeString(v)
/**
 * Unlike the add results above, this result is read as a signed 64-bit Long.
 */
private fun readResGetRawResult(r: WireReader): Long = r.readI64()
private fun writeResSetPackageName(w: WireWriter, v: String) = w.writeString(v)
private fun readXmlGetAttributeResult(r: WireReader): String = r.readString()
private fun writeXmlOpenName(w: WireWriter, v: String) = w.writeString(v)
/**
 * A CodeStep encodes itself, and this helper only routes it to the writer. The edit that comes
 * back is decoded by CodeEdit in the next helper.
 */
private fun writeEmitCodeStep(w: WireWriter, v: CodeStep) = v.writeTo(w)
private fun readEmitCodeResult(r: WireReader): CodeEdit = CodeEdit.fromReader(r)
private fun writeFindMethodsByStringsItem(w: WireWriter, v: String) = w.writeString(v)
private fun writeFindMethodsByProtoReturnType(w: WireWriter, v: String) = w.writeString(v)
private fun writeFindMethodsByProtoParameterType(w: WireWriter, v: String) = w.writeString(v)
/**
 * The count passed to writeSequence is the list's size, and each element goes through the
 * single-type helper above, so an empty list passes a count of 0.
 */
private fun writeFindMethodsByProtoParameterTypes(w: WireWriter, v: List<String>) = w.writeSequence(v, v.size) { writer, value -> writeFindMethodsByProtoParameterType(writer, value) }
private fun writeFindMethodsByProtoParameter(w: WireWriter, v: String) = w.writeString(v)
/**
 * The single-result and list-item readers for a type share one decoder, so a MethodInfo or
 * ClassInfo decodes the same way whether it arrives alone or inside a sequence.
 */
private fun readMethodInfoResult(r: WireReader): MethodInfo = MethodInfo.fromReader(r)
private fun readClassInfoResult(r: WireReader): ClassInfo = ClassInfo.fromReader(r)
private fun readMethodInfosItem(r: WireReader): MethodInfo = MethodInfo.fromReader(r)
private fun readClassInfosItem(r: WireReader): ClassInfo = ClassInfo.fromReader(r)
private fun readClassFieldsItem(r: WireReader): FieldInfo = FieldInfo.fromReader(r)
/**
 * Changing access flags yields a MethodEdit decoded by that type rather than a plain number.
 */
private fun readSetMethodAccessFlagsResult(r: WireReader): MethodEdit = MethodEdit.fromReader(r)
private fun writeCloneMethodNewName(w: WireWriter, v: String) = w.writeString(v)
/**
 * These three instruction writers all delegate to Instruction.writeTo, so a change there changes
 * all three encodings.
 */
private fun writeReplaceBodyInstruction(w: WireWriter, v: Instruction) = v.writeTo(w)
private fun writeInsertInstructionsInstruction(w: WireWriter, v: Instruction) = v.writeTo(w)
private fun writeReplaceInstructionInstruction(w: WireWriter, v: Instruction) = v.writeTo(w)
private fun writeIndexOfFirstFieldAccessFieldType(w: WireWriter, v: String) = w.writeString(v)
private fun writeIndexOfFirstFieldAccessDefiningClass(w: WireWriter, v: String) = w.writeString(v)
private fun readRegisterWritersResult(r: WireReader): RegisterWriters = RegisterWriters.fromReader(r)
private fun readInstructionsItem(r: WireReader): Instruction = Instruction.fromReader(r)
private fun readMethodReferencesItem(r: WireReader): MethodRef = MethodRef.fromReader(r)
/**
 * The caller supplies the byte offset for each hit, and these helpers take no WireWriter or
 * WireReader.
 */
private fun writeCountFollowingCheckCastHit(item: InstructionHit, buf: ByteBuffer, off: Int) = item.writeTo(buf, off)
/**
 * Each find-instruction hit reader here decodes the same way, through InstructionHit.fromBuffer at
 * the given offset.
 */
private fun readFindInstructionsByLiteralHit(buf: ByteBuffer, off: Int): InstructionHit = InstructionHit.fromBuffer(buf, off)
private fun readFindInstructionsByStringHit(buf: ByteBuffer, off: Int): InstructionHit = InstructionHit.fromBuffer(buf, off)
private fun readFindInstructionsByStringContainsHit(buf: ByteBuffer, off: Int): InstructionHit = InstructionHit.fromBuffer(buf, off)
private fun readFindInstructionsByStringPrefixHit(buf: ByteBuffer, off: Int): InstructionHit = InstructionHit.fromBuffer(buf, off)
private fun readInstructionStringRef(r: WireReader): String = r.readString()
private fun readFindCallsMatchingHit(buf: ByteBuffer, off: Int): InstructionHit = InstructionHit.fromBuffer(buf, off)
private fun readFindFieldAccessesMatchingHit(buf: ByteBuffer, off: Int): InstructionHit = InstructionHit.fromBuffer(buf, off)
private fun writeHermesFindFunctionName(w: WireWriter, v: String) = w.writeString(v)
private fun writeHermesFindFunctionStrings(w: WireWriter, v: String) = w.writeString(v)
private fun readHermesModuleImportsItem(r: WireReader): String = r.readString()
private fun readOptionGetStringResult(r: WireReader): String = r.readString()
private fun readOptionGetStringListItem(r: WireReader): String = r.readString()
/**
 * readSequence calls the item reader once per element to build the returned list.
 */
internal fun readOptionGetStringListResult(r: WireReader): List<String> = r.readSequence { reader -> readOptionGetStringListItem(reader) }
internal fun readOptionGetPathResult(r: WireReader): String = r.readString()
private fun readOptionListPathContentsItem(r: WireReader): String = r.readString()
internal fun readOptionListPathContentsResult(r: WireReader): List<String> = r.readSequence { reader -> readOptionListPathContentsItem(reader) }
/**
 * The file contents come back as a raw byte array, with no text decoding done here.
 */
internal fun readOptionReadPathFileResult(r: WireReader): ByteArray = r.readBytes()
internal fun readOutputComponentsItem(r: WireReader): String = r.readString()
/**
 * Path and replacement components are written as plain strings, the same encoding the
 * output-components reader above reads back.
 */
internal fun writeOutputPathComponent(w: WireWriter, v: String) = w.writeString(v)
internal fun writeOutputReplaceComponent(w: WireWriter, v: String) = w.writeString(v)
