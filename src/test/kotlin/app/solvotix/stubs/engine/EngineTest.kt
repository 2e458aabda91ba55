@file:OptIn(ExperimentalUnsignedTypes::class)

package app.solvotix.stubs.engine

import app.solvotix.patch.dex.Opcode
import app.solvotix.patch.native_.*
import app.solvotix.patch.types.BranchInsn
import app.solvotix.patch.types.Instruction
import app.solvotix.patch.types.MethodEdit
import app.solvotix.patch.types.MethodRef
import app.solvotix.patch.types.RegLiteralInsn
import app.solvotix.patch.types.RunningBundleInfo
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class EngineTest {
    private val app = """
        bundle demo 1.0 GPL-3.0 1
        application Lcom/example/App;
        hermes version 96
        hermes module settings-screen imports=react,./store
        class Lcom/example/App; flags=0x1 super=Landroid/app/Application;
          method onCreate()V flags=0x1 registers=1
            invoke-super {p0}, Landroid/app/Application;->onCreate()V
            return-void
          end
        end
        class Lcom/example/Ads; flags=0x1 super=Ljava/lang/Object; source=Ads.java
          field enabled:Z flags=0x9 value=true
          method show(Ljava/lang/String;)Z flags=0x9 registers=3
            const-string v0, "ad_banner"
            invoke-static {v0, p0}, Lcom/example/Net;->load(Ljava/lang/String;Ljava/lang/String;)V
            sget-boolean v1, Lcom/example/Ads;->enabled:Z
            if-eqz v1, :off
            const/4 v1, 0x1
            return v1
            :off
            return v1
          end
        end
        component base
        file assets/a.txt hello\nworld
        resource string app_name 0x7f010001 Demo
    """.trimIndent()

    private val load = MethodRef("Lcom/example/Net;", "load", "(Ljava/lang/String;Ljava/lang/String;)V")

    @BeforeTest
    fun loadApp() {
        System.loadLibrary("boltffi_jni")
        Engine.load(app)
    }

    private fun show(): UInt = classMethodsByName(findClass("Lcom/example/Ads;")!!, "show").single()

    private fun op(o: Opcode) = o.value.toUShort()

    /** A MethodEdit of added locals, as text (its arrays compare by identity). */
    private fun grown(base: UShort, shift: UShort) = MethodEdit(base, shift, uintArrayOf(), uintArrayOf(), uintArrayOf()).toString()

    @Test
    fun `job 24 - bodies, positions, registers, operands, searches and handles through the wrappers`() {
        val m = show()
        assertEquals(0u, indexOfFirstString(m, "ad_banner"))
        assertEquals("ad_banner", instructionStringRef(m, 0u))
        assertEquals(1u, indexOfFirstMethodCall(m, load.definingClass, "load", 0u))
        assertContentEquals(uintArrayOf(5u, 6u), findAllIndices(m, op(Opcode.RETURN)))
        assertEquals(5u, indexOfFirstReversed(m, 5u, op(Opcode.RETURN)))
        assertEquals(2u, indexOfOpcodeSequence(m, intArrayOf(Opcode.SGET_BOOLEAN.value, Opcode.IF_EQZ.value), 0u))
        assertEquals(2u, indexOfFirstFieldAccess(m, Opcode.SGET_BOOLEAN.value.toUInt(), "Z", null, 0u))
        assertEquals(4u, indexOfFirstLiteral(m, 1))
        // v1 reaching `return v1` at 5 comes from const/4 at 4; at 6 (the branch target) from sget at 2.
        assertEquals(listOf(4u), registerWriters(m, 5u, 1u)!!.indices.toList())
        assertEquals(listOf(2u), registerWriters(m, 6u, 1u)!!.indices.toList())
        assertTrue(registerWriters(m, 1u, 2u)!!.fromEntry)
        assertEquals(0.toUShort(), findFreeRegister(m, 4u, shortArrayOf()))

        val edit = insertInstructions(m, 3u, listOf(Instruction.RegLiteral(RegLiteralInsn(0x12u, 1u, 0u, 0))))
        assertContentEquals(uintArrayOf(0u, 1u, 2u, 4u, 5u, 6u, 7u), edit.instructions)
        assertEquals(listOf(3u) to listOf(4u), edit.starts.toList() to edit.ends.toList())
        // The if-eqz moved to 4 and still reaches the `return v1` after :off, now at 7.
        assertEquals(Instruction.Branch(BranchInsn(0x38u, 1u, 3)), getInstructions(m)[4])
        assertContentEquals(uintArrayOf(0u, 1u, 2u, 3u, 3u, 4u, 5u, 6u), removeInstructions(m, 3u, 1u).instructions)
        assertEquals(1u, replaceStrings(m, "ad_banner", "none"))
        assertEquals(listOf(InstructionHitOf(m, 0u)), findInstructionsByString("none").map { InstructionHitOf(it.method, it.index) })
        assertEquals(1u, replaceLiterals(m, 1, 300))
        assertEquals(Instruction.RegLiteral(RegLiteralInsn(0x13u, 1u, 0u, 300)), getInstructions(m)[4])
        val fetch = MethodRef("Lcom/example/Net2;", "fetch", load.proto)
        assertTrue(replaceMethodCall(m, 1u, fetch.definingClass, fetch.name, fetch.proto))
        assertEquals(listOf(fetch), methodReferences(m))

        assertEquals(grown(2u, 2u), growLocalRegisters(m, 2u, shortArrayOf()).toString())
        assertEquals(5.toUShort(), getMethodInfo(m)!!.registerCount)
        assertContentEquals(ushortArrayOf(0u, 4u), (getInstructions(m)[1] as Instruction.Invoke).field0.registers)
        ensureOutsSize(m, 4u)
        assertEquals(4.toUShort(), getMethodInfo(m)!!.outsSize)

        val copy = cloneMethod(m, "show2")
        assertEquals("show2", getMethodInfo(copy)!!.methodName)
        assertEquals(null, setMethodAccessFlags(copy, 0x8u))
        assertTrue(copy in allMethodHandles())
        removeMethod(copy)
        assertNull(getMethodInfo(copy))
        assertTrue(copy !in allMethodHandles())
    }

    private data class InstructionHitOf(val method: UInt, val index: UInt)

    @Test
    fun `job 25 - identity, logs, Hermes version and mutation revision`() {
        assertEquals(RunningBundleInfo("demo", "1.0", "GPL-3.0", "1"), runningBundle())
        logInfo("patched ads")
        logWarn("no banner")
        logDebug("3 sites")
        assertEquals(96u, hermesVersion())
        val before = mutationRevision()
        replaceStrings(show(), "ad_banner", "none")
        assertTrue(mutationRevision() > before)
        assertContains(Engine.dump(), "log info patched ads\nlog warn no banner\nlog debug 3 sites\n")
    }
}
