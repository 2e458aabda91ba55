package app.solvotix.patch

import app.solvotix.patch.emit.insertCode
import app.solvotix.patch.types.AnnotationItem
import app.solvotix.patch.types.CodePlacement
import app.solvotix.patch.types.EncodedVal
import app.solvotix.patch.types.NewField
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** An extension class, declared as patches declare theirs. */
private object Elf : ExtClass("app.solvotix.ext.Elf") {
    /**
     * Each declaration gives parameter types and return type; static ones match the extension's
     * static methods, and method matches the instance method check.
     */
    val init by static("Landroid/app/Application;")
    val ready by static(returns = "Z")
    val run by static("I", returns = "Z")
    val check by method("Ljava/lang/String;", returns = "Z")
    val tag by field("Ljava/lang/String;")
}

class BytecodeTest {
    /**
     * show(ILjava/lang/String;)Z has registers=4: this, the int and the String take p0 to p2 (v1
     * to v3), leaving one local, v0.
     */
    private val app = """
        bundle demo 1.0 GPL-3.0 1
        application Lcom/example/App;
        class Lcom/example/App; flags=0x1 super=Landroid/app/Application;
          field store:Lcom/example/Store; flags=0x2
          method onCreate()V flags=0x1 registers=2
            invoke-super {p0}, Landroid/app/Application;->onCreate()V
            iget-object v0, p0, Lcom/example/App;->store:Lcom/example/Store;
            return-void
          end
        end
        class Lcom/example/Store; flags=0x1 super=Ljava/lang/Object;
          field user:Lcom/example/User; flags=0x1
          method user()Lcom/example/User; flags=0x1 registers=2
            iget-object v0, p0, Lcom/example/Store;->user:Lcom/example/User;
            return-object v0
          end
        end
        class Lcom/example/User; flags=0x11 super=Ljava/lang/Object;
          field premium:Z flags=0x1
          field name:Ljava/lang/String; flags=0x1
        end
        class Lcom/example/Mode; flags=0x4011 super=Ljava/lang/Enum;
          field ON:Lcom/example/Mode; flags=0x4019
        end
        class Lcom/example/Ads; flags=0x1 super=Ljava/lang/Object;
          field enabled:Z flags=0x9 value=true
          method <init>()V flags=0x10001 registers=1
            invoke-direct {p0}, Ljava/lang/Object;-><init>()V
            return-void
          end
          method log(Lcom/example/Ads;Lcom/example/Mode;)Z flags=0x9 registers=3
            const/4 v0, 0
            return v0
          end
          method show(ILjava/lang/String;)Z flags=0x1 registers=4
            const-string v0, "ad_banner"
            invoke-static {v0, p2}, Lcom/example/Net;->load(Ljava/lang/String;Ljava/lang/String;)V
            sget-boolean v0, Lcom/example/Ads;->enabled:Z
            return v0
          end
          method size(I)I flags=0xa registers=2
            if-eqz p0, :zero
            return p0
            :zero
            const/4 v0, 0
            return v0
          end
        end
        dex 1 added
        class Lapp/solvotix/ext/Elf; flags=0x1 super=Ljava/lang/Object;
          field tag:Ljava/lang/String; flags=0x9
          method init(Landroid/app/Application;)V flags=0x9 registers=1
            return-void
          end
          method ready()Z flags=0x109 registers=0
          end
          method run(I)Z flags=0x9 registers=1
            return p0
          end
          method run(J)Z flags=0x9 registers=3
            const/4 v0, 0
            return v0
          end
          method check(Ljava/lang/String;)Z flags=0x1 registers=3
            const/4 v0, 0
            return v0
          end
          method secret()V flags=0xa registers=0
            return-void
          end
        end
    """

    private val ads = klass("com.example.Ads")
    private val show = ads.method("show")
    private val log = ads.method("log")
    private val size = ads.method("size")
    private val enabled = ads.field("enabled")

    /** The text of method [name] in [dump]. */
    private fun method(dump: String, name: String) = dump.substringAfter("  method $name").substringBefore("  end\n")

    @Test
    fun `job 8 - code written before an instruction and as a new body`() {
        // Before(0u) puts the block ahead of the first original instruction. The block needs ten
        // new locals, v1 to v10, so registers go from 4 to 14 and the parameters move up while
        // still printed as p0 to p2; the original v0 keeps its number.
        val dump = hostOk(app, patch {
            show.method.insertCode(CodePlacement.Before(0u), {
                // paramOfType finds the String parameter, p2. Labels are named by instruction
                // index, so :L3 marks the fourth instruction.
                whenNull(paramOfType("java.lang.String")) { returnFalse() }
                // The long 5 sits in the pair v5 and v6, and move-wide copies it to v2 and v3 so
                // the range call gets its int and long in the consecutive v1 to v3.
                callStatic("Lcom/example/Net;", "count", "(IJ)V", param(0), long_(5))
                // The call's result is still moved into a register, v9, though nothing reads it.
                call(log, newInstance("com.example.Ads", "()V"), enumValue("com.example.Mode", "ON"))
                setStatic(enabled, bool(false))
            })
            // replace discards the old body; log is static with two parameters, so three new
            // locals give registers=5.
            log.replace {
                whenTrue(staticField(enabled)) { returnValue(int_(1)) }.otherwise { returnFalse() }
            }
        })
        assertEquals("""
            |(ILjava/lang/String;)Z flags=0x1 registers=14
            |    if-nez p2, :L3
            |    const/4 v4, 0
            |    return v4
            |    :L3
            |    const-wide/16 v5, 5
            |    move v1, p1
            |    move-wide v2, v5
            |    invoke-static/range {v1 .. v3}, Lcom/example/Net;->count(IJ)V
            |    new-instance v7, Lcom/example/Ads;
            |    invoke-direct/range {v7 .. v7}, Lcom/example/Ads;-><init>()V
            |    sget-object v8, Lcom/example/Mode;->ON:Lcom/example/Mode;
            |    invoke-static/range {v7 .. v8}, Lcom/example/Ads;->log(Lcom/example/Ads;Lcom/example/Mode;)Z
            |    move-result v9
            |    const/4 v10, 0
            |    sput-boolean v10, Lcom/example/Ads;->enabled:Z
            |    const-string v0, "ad_banner"
            |    invoke-static {v0, p2}, Lcom/example/Net;->load(Ljava/lang/String;Ljava/lang/String;)V
            |    sget-boolean v0, Lcom/example/Ads;->enabled:Z
            |    return v0
            |""".trimMargin(), method(dump, "show"))
        assertEquals("""
            |(Lcom/example/Ads;Lcom/example/Mode;)Z flags=0x9 registers=5
            |    sget-boolean v0, Lcom/example/Ads;->enabled:Z
            |    if-eqz v0, :L4
            |    const/4 v1, 1
            |    return v1
            |    :L4
            |    const/4 v2, 0
            |    return v2
            |""".trimMargin(), method(dump, "log"))
    }

    @Test
    fun `job 9 - appEntry code runs from the Application's onCreate, blocks in order`() {
        val dump = hostOk(app, patch {
            // Both blocks go into one generated AppEntry.onCreate in the order given, called
            // before the invoke-super in the Application's onCreate.
            appEntry { call(Elf.init, application) }
            appEntry { setStatic(Elf.tag, string("started")) }
        })
        assertContains(dump, """
            |  method onCreate()V flags=0x1 registers=2
            |    invoke-static {p0}, Lapp/solvotix/AppEntry;->onCreate(Landroid/app/Application;)V
            |    invoke-super {p0}, Landroid/app/Application;->onCreate()V
            |""".trimMargin())
        assertContains(dump, """
            |class Lapp/solvotix/AppEntry; flags=0x11 super=Ljava/lang/Object;
            |  method onCreate(Landroid/app/Application;)V flags=0x9 registers=2
            |    invoke-static/range {p0 .. p0}, Lapp/solvotix/ext/Elf;->init(Landroid/app/Application;)V
            |    const-string v0, "started"
            |    sput-object v0, Lapp/solvotix/ext/Elf;->tag:Ljava/lang/String;
            |    return-void
            |""".trimMargin())
    }

    @Test
    fun `job 10 - class edits are seen at once and written out`() {
        val dump = hostOk(app, patch {
            val user = klass("com.example.User").classDef
            // definal clears the final flag: 0x11 becomes 0x1, as the later assertion shows.
            user.definal()
            user.setSuperclass("Lcom/example/Base;")
            user.addInterface("Ljava/io/Serializable;")
            user.addField(NewField("count", "I", 0x9u))
            // The new static field's initial value appears as value=4 in the dump.
            user.setStaticFieldValue("count", EncodedVal.IntVal(4))
            user.setFieldAccessFlags("premium", 0x2)
            user.removeField("name")
            user.addAnnotation(AnnotationItem(1u, "Lkotlin/Metadata;", emptyList()))
            user.addFieldAnnotation("premium", AnnotationItem(2u, "Ljava/lang/Deprecated;", emptyList()))
            assertEquals(listOf("Ljava/io/Serializable;"), user.interfaces)
            assertEquals("Lcom/example/Base;" to 0x1u, user.superclass to user.info.accessFlags)
            // removeField drops name, and added fields follow the existing ones.
            assertEquals(listOf("premium" to 0x2u, "count" to 0x9u), user.fields.map { it.name to it.accessFlags })
            // 0x401 adds the abstract bit, 0x400, while keeping public.
            user.setAccessFlags(0x401)
            assertTrue(0x400u and user.info.accessFlags != 0u)
            klass("com.example.Mode").classDef.remove()
            // The removed class is gone from the index within the same patch, not only from the
            // output.
            assertNull(index.classFor("Lcom/example/Mode;"))
        })
        assertContains(dump, """
            |class Lcom/example/User; flags=0x401 super=Lcom/example/Base; interfaces=Ljava/io/Serializable;
            |  annotation Lkotlin/Metadata; visibility=1
            |  field premium:Z flags=0x2
            |    annotation Ljava/lang/Deprecated; visibility=2
            |  field count:I flags=0x9 value=4
            |end
            |""".trimMargin())
        assertFalse("class Lcom/example/Mode;" in dump)
    }

    @Test
    fun `job 11 - extension members resolve in the extension dex, a missing one names its overloads`() {
        val outcome = host(app, patch {
            // ready is native in the extension (flags 0x109); implement gives it a body, and it
            // comes out as 0x9 with four registers, v0 to v3.
            Elf.ready.implement {
                whenTrue(call(Elf.run, int_(2))) { returnTrue() }.otherwise { returnFalse() }
            }
            assertEquals("Lapp/solvotix/ext/Elf;->check(Ljava/lang/String;)Z", Elf.check.target.descriptor)
            assertEquals("Lapp/solvotix/ext/Elf;", Elf.target.classDef.descriptor)
        }, patch("wrong proto") {
            // A declaration with a prototype the extension lacks fails only when its method is
            // resolved, and the message lists the overloads that exist.
            val missing = object : ExtClass("app.solvotix.ext.Elf") { val run by static("Z", returns = "Z") }
            missing.run.target.method
        })
        assertEquals("""
            |()Z flags=0x9 registers=4
            |    const/4 v0, 2
            |    invoke-static/range {v0 .. v0}, Lapp/solvotix/ext/Elf;->run(I)Z
            |    move-result v1
            |    if-eqz v1, :L6
            |    const/4 v2, 1
            |    return v2
            |    :L6
            |    const/4 v3, 0
            |    return v3
            |""".trimMargin(), method(outcome.dump, "ready"))
        assertEquals(
            "Lapp/solvotix/ext/Elf;->run(Z)Z is not in the app or any extension; Elf declares run(I)Z and run(J)Z",
            outcome.failures.single().second.message,
        )
    }

    @Test
    fun `job 12 - bindings emit their paths from a field, a class and a method's result`() {
        val storeUser = klass("com.example.Store").method("user")
        val appStore = klass("com.example.App").field("store")
        val user = bind("user") {
            // The source is the first object field read in com.example.App, which is onCreate's
            // read of store.
            fromField("App.store") { owner("com.example.App"); firstObjectRead() }
            raw { call(storeUser) }
            member("premium") { call(storeUser); field(klass("com.example.User").field("premium")) }
        }
        val application = bind("app") {
            fromClass(klass("com.example.App"))
            raw { field(appStore) }
            bind("user", user) { field(appStore) }
        }
        // The trailing cast makes Ljava/lang/Object; the binding's source type and shows up as a
        // move-object plus check-cast into a fresh register.
        val name = bind("name") { fromMethod(storeUser); raw { field(klass("com.example.User").field("name")); cast("java.lang.Object") } }
        val dump = hostOk(app, patch {
            assertEquals("Lcom/example/App;.store", user.sourceField.ref.let { "${it.definingClass}.${it.name}" })
            assertEquals("Ljava/lang/Object;", name.sourceType)
            klass("com.example.App").method("onCreate").method.insertCode(CodePlacement.BeforeReturns, {
                val store = application.of(thisObject)
                callStatic("LLog;", "u", "(Lcom/example/User;ZLjava/lang/Object;)V",
                    application.member("user", thisObject), user.member("premium", store), name.of(user.of(store)))
            })
        })
        // Each of and member call emits its whole path again with nothing cached between them:
        // store is read three times, and user() is called for each use.
        assertContains(dump, """
            |    iget-object v0, p0, Lcom/example/App;->store:Lcom/example/Store;
            |    iget-object v4, p0, Lcom/example/App;->store:Lcom/example/Store;
            |    iget-object v5, p0, Lcom/example/App;->store:Lcom/example/Store;
            |    invoke-virtual/range {v5 .. v5}, Lcom/example/Store;->user()Lcom/example/User;
            |    move-result-object v6
            |    invoke-virtual/range {v4 .. v4}, Lcom/example/Store;->user()Lcom/example/User;
            |    move-result-object v7
            |    iget-boolean v8, v7, Lcom/example/User;->premium:Z
            |    invoke-virtual/range {v4 .. v4}, Lcom/example/Store;->user()Lcom/example/User;
            |    move-result-object v9
            |    iget-object v10, v9, Lcom/example/User;->name:Ljava/lang/String;
            |    move-object v11, v10
            |    check-cast v11, Ljava/lang/Object;
            |    move-object v1, v6
            |    move v2, v8
            |    move-object v3, v11
            |    invoke-static/range {v1 .. v3}, LLog;->u(Lcom/example/User;ZLjava/lang/Object;)V
            |    return-void
            |""".trimMargin())
    }

    @Test
    fun `parameter registers shift when locals grow, reserved locals follow, and a rollback undoes both`() {
        lateinit var param: MethodLocal
        lateinit var local: MethodLocal
        val outcome = host(app, patch("reserve") {
            // While registers=4, register 3 of show is p2, the String; local 0 is the original v0.
            param = MethodLocal(show.method, 3, "Ljava/lang/String;")
            local = MethodLocal(show.method, 0, "Ljava/lang/String;")
        }, patch("grow, then fail") {
            show.method.insertCode(CodePlacement.Before(0u), { callStatic("LLog;", "i", "(I)V", int_(1)) })
            // One new local lifts registers to 5, so p2 becomes register 4.
            assertEquals(4, param.register)
            error("rolled back")
        }, patch("replace, then fail") {
            show.replace { returnFalse() }
            // Replacing the body loses the parameter's tie to the old code.
            assertTrue(param.lost)
            error("rolled back")
        }, patch("use") {
            // Both failing patches were rolled back, so the register and lost state are back as
            // reserved.
            assertEquals(3 to false, param.register to param.lost)
            // Before(2u) lands ahead of the sget-boolean, the third original instruction.
            show.method.insertCode(CodePlacement.Before(2u), {
                callStatic("LLog;", "s", "(Ljava/lang/String;Ljava/lang/String;I)V", local(param), local(local), int_(7))
            })
            // Five locals plus three parameters make registers=8, so p2 is register 7; the
            // reserved local stays v0, which holds the const-string value.
            assertEquals(0 to 7, local.register to param.register)
        })
        assertEquals(listOf("rolled back", "rolled back"), outcome.failures.map { it.second.message })
        assertEquals("""
            |(ILjava/lang/String;)Z flags=0x1 registers=8
            |    const-string v0, "ad_banner"
            |    invoke-static {v0, p2}, Lcom/example/Net;->load(Ljava/lang/String;Ljava/lang/String;)V
            |    const/4 v4, 7
            |    move-object v1, p2
            |    move-object v2, v0
            |    move v3, v4
            |    invoke-static/range {v1 .. v3}, LLog;->s(Ljava/lang/String;Ljava/lang/String;I)V
            |    sget-boolean v0, Lcom/example/Ads;->enabled:Z
            |    return v0
            |""".trimMargin(), method(outcome.dump, "show"))
    }

    @Test
    fun `BeforeReturns reads the register each return returns, OnEveryPath takes the branches to its instruction`() {
        val dump = hostOk(app, patch {
            // Instruction 2 is const/4 v0, 0, reached only by the branch, so the call goes at the
            // :zero target and not on the fall-through path.
            size.method.insertCode(CodePlacement.OnEveryPath(2u), { callStatic("LLog;", "z", "()V") })
            // result is the register each return hands back, p0 on one path and v0 on the other;
            // no new locals are needed, so registers stays 2.
            size.method.insertCode(CodePlacement.BeforeReturns, { callStatic("LLog;", "r", "(I)V", result) })
        })
        assertEquals("""
            |(I)I flags=0xa registers=2
            |    if-eqz p0, :L3
            |    invoke-static/range {p0 .. p0}, LLog;->r(I)V
            |    return p0
            |    :L3
            |    invoke-static/range {}, LLog;->z()V
            |    const/4 v0, 0
            |    invoke-static/range {v0 .. v0}, LLog;->r(I)V
            |    return v0
            |""".trimMargin(), method(dump, "size"))
    }

    @Test
    fun `branches land on their labels`() {
        // Label numbers are instruction indexes: :L8 is the ninth instruction, the goto. Comparing
        // longs takes cmp-long then if-nez, and the null comparison loads 0 into v7 first.
        val dump = hostOk(app, patch {
            log.replace {
                whenInstanceOf(param(1), "java.lang.Enum") {
                    whenEqual(long_(1), long_(2)) { returnTrue() }
                }.otherwise {
                    whenNotEqual(param(0), nullObject) { callStatic("LLog;", "n", "()V") }.otherwise { returnFalse() }
                }
                returnFalse()
            }
        })
        assertEquals("""
            |(Lcom/example/Ads;Lcom/example/Mode;)Z flags=0x9 registers=12
            |    instance-of v0, p1, Ljava/lang/Enum;
            |    if-eqz v0, :L9
            |    const-wide/16 v1, 1
            |    const-wide/16 v3, 2
            |    cmp-long v5, v1, v3
            |    if-nez v5, :L8
            |    const/4 v6, 1
            |    return v6
            |    :L8
            |    goto :L15
            |    :L9
            |    const/4 v7, 0
            |    if-eq p0, v7, :L13
            |    invoke-static/range {}, LLog;->n()V
            |    goto :L15
            |    :L13
            |    const/4 v8, 0
            |    return v8
            |    :L15
            |    const/4 v9, 0
            |    return v9
            |""".trimMargin(), method(dump, "log"))
    }

    @Test
    fun `wrong code is refused, naming where, before anything is emitted`() {
        val dump = hostOk(app, patch {
            // Each refusal throws while the block is checked; the message names the call, argument
            // or return involved.
            fun refused(block: CodeScope.() -> Unit) = assertFailsWith<RuntimeException> { show.method.insertCode(CodePlacement.Before(0u), block) }.message
            assertEquals("LLog;->x(I)V argument 0: expected I, got J", refused { callStatic("LLog;", "x", "(I)V", long_(1)) })
            assertEquals("Lapp/solvotix/ext/Elf;->secret()V is not accessible from Lcom/example/Ads;", refused { callStatic("Lapp/solvotix/ext/Elf;", "secret", "()V") })
            assertEquals("return from Lcom/example/Ads;->show(ILjava/lang/String;)Z: expected Z, got Ljava/lang/String;", refused { returnValue(param(1)) })
            // result cannot be read at a Before placement.
            assertContains(refused { callStatic("LLog;", "x", "(I)V", result) }!!, "result exists only")
            assertEquals(
                "The replacement for Lcom/example/Ads;->log(Lcom/example/Ads;Lcom/example/Mode;)Z falls off the end of the method; end every path with a return",
                assertFailsWith<IllegalStateException> { log.replace { whenTrue(staticField(enabled)) { returnTrue() } } }.message,
            )
        })
        // Compared with unpatched runs, show and log are unchanged, so nothing from the refused
        // blocks was emitted.
        assertEquals(method(hostOk(app), "show") + method(hostOk(app), "log"), method(dump, "show") + method(dump, "log"))
    }

    @Test
    fun `addMethod gives a new method a frame, and a second addMethod reuses it`() {
        val dump = hostOk(app, patch {
            val user = klass("com.example.User")
            // A second addMethod with the same name and prototype replaces the first body: only
            // the whenEqual version is in the dump.
            val isOn = user.addMethod("isOn", "(I)Z", 0x9) { returnFalse() }
            user.addMethod("isOn", "(I)Z", 0x9) { whenEqual(param(0), int_(3)) { returnTrue() }.otherwise { returnFalse() } }
            // With no flags given, hasAds comes out as 0x11.
            user.addMethod("hasAds", "()Z") { returnValue(call(isOn, int_(3))) }
        })
        assertContains(dump, """
            |  field name:Ljava/lang/String; flags=0x1
            |  method isOn(I)Z flags=0x9 registers=4
            |    const/4 v0, 3
            |    if-ne p0, v0, :L4
            |    const/4 v1, 1
            |    return v1
            |    :L4
            |    const/4 v2, 0
            |    return v2
            |  end
            |  method hasAds()Z flags=0x11 registers=3
            |    const/4 v0, 3
            |    invoke-static/range {v0 .. v0}, Lcom/example/User;->isOn(I)Z
            |    move-result v1
            |    return v1
            |  end
            |end
            |""".trimMargin())
    }
}
