package app.solvotix.patch

import app.solvotix.patch.dex.Opcode
import app.solvotix.patch.native_.cloneMethod
import app.solvotix.patch.native_.removeMethod
import app.solvotix.patch.types.FieldRef
import app.solvotix.patch.types.MethodRef
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals

/** Jobs 5–7: finding classes, methods and fields, and the query rules they rest on. */
class FindingTest {
    /**
     * Ads inherits greet and Drawable from Base, show and fetch both call load, and Color keeps
     * its constants in fields a and b, so each query below has one expected answer.
     */
    private val app = """
        bundle demo 1.0 GPL-3.0 1
        class Lcom/example/Base; flags=0x1 super=Ljava/lang/Object; interfaces=Lcom/example/Drawable;
          method greet()V flags=0x1 registers=1
            return-void
          end
        end
        class Lcom/example/Ads; flags=0x1 super=Lcom/example/Base; source=Ads.java
          field enabled:Z flags=0x9 value=true
          field net:Lcom/example/Net; flags=0x2
          method show(Ljava/lang/String;)Z flags=0x1 registers=4
            const-string v0, "ad_banner"
            invoke-static {v0, p1}, Lcom/example/Net;->load(Ljava/lang/String;Ljava/lang/String;)V
            iget-object v1, p0, Lcom/example/Ads;->net:Lcom/example/Net;
            const v2, 0x7f01
            const/4 v0, 1
            return v0
          end
        end
        class Lcom/example/Net; flags=0x1 super=Ljava/lang/Object;
          method load(Ljava/lang/String;Ljava/lang/String;)V flags=0x9 registers=2
            return-void
          end
          method fetch()V flags=0x9 registers=2
            const-string v0, "ad_url"
            invoke-static {v0, v0}, Lcom/example/Net;->load(Ljava/lang/String;Ljava/lang/String;)V
            return-void
          end
        end
        class Lcom/example/Color; flags=0x4011 super=Ljava/lang/Enum;
          field a:Lcom/example/Color; flags=0x4019
          field b:Lcom/example/Color; flags=0x4019
          method <clinit>()V flags=0x10008 registers=3
            new-instance v0, Lcom/example/Color;
            const-string v1, "RED"
            const/4 v2, 0
            invoke-direct {v0, v1, v2}, Lcom/example/Color;-><init>(Ljava/lang/String;I)V
            sput-object v0, Lcom/example/Color;->a:Lcom/example/Color;
            new-instance v0, Lcom/example/Color;
            const-string v1, "GREEN"
            const/4 v2, 1
            invoke-direct {v0, v1, v2}, Lcom/example/Color;-><init>(Ljava/lang/String;I)V
            sput-object v0, Lcom/example/Color;->b:Lcom/example/Color;
            return-void
          end
          method <init>(Ljava/lang/String;I)V flags=0x10002 registers=3
            invoke-direct {p0, p1, p2}, Ljava/lang/Enum;-><init>(Ljava/lang/String;I)V
            return-void
          end
        end
    """

    private val show = "Lcom/example/Ads;->show(Ljava/lang/String;)Z"
    private val load = "Lcom/example/Net;->load(Ljava/lang/String;Ljava/lang/String;)V"
    private val fetch = "Lcom/example/Net;->fetch()V"

    /** The descriptors [targets] resolve to in a run of [app]. */
    private fun found(app: String = this.app, vararg targets: PatchRuntime.() -> Any?): List<Any?> {
        val seen = mutableListOf<Any?>()
        hostOk(app, patch { targets.forEach { seen.add(it()) } })
        return seen
    }

    @Test
    fun `classes are found by name, by query and by lookup`() {
        val ads = klass("com.example.Ads")
        val subclass = klass("subclass of Base") { extends("com.example.Base"); sourceFile("Ads.java") }
        // Base declares Drawable itself but has no source file. Matching Ads therefore shows that
        // implements also looks through superclasses.
        val drawable = klass("drawable through its superclass") { implements("com.example.Drawable"); sourceFile("Ads.java") }
        val net = classTarget("net") { index.requireClass("Lcom/example/Net;") }
        assertEquals(
            listOf("Lcom/example/Ads;", "Lcom/example/Ads;", "Lcom/example/Ads;", "Lcom/example/Net;"),
            found(targets = arrayOf({ ads.classDef.descriptor }, { subclass.classDef.descriptor }, { drawable.classDef.descriptor }, { net.classDef.descriptor })),
        )
    }

    @Test
    fun `methods are found by every kind of constraint`() {
        val ads = klass("com.example.Ads")
        val loadTarget = method { name("load") }
        // fetch has flags 0x9, so flags(0x8) matching it means only the given bits must be set.
        // load has the same flags and is ruled out by name.
        val fetchTarget = method { name("fetch"); flags(0x8) }
        // Some constraints alone match more than one method. fetch also has const-string then
        // invoke-static, and load also takes a String, so returns("Z") narrows them to show.
        val queries = listOf(
            method { strings("ad_banner") }, method { stringsStartingWith("ad_b") }, method { literals(0x7f01) },
            method { opcode(Opcode.IGET_OBJECT) }, method { opcodeSequence(Opcode.CONST_STRING, Opcode.INVOKE_STATIC); returns("Z") },
            method { params("java.lang.String"); returns("Z") }, method { hasParam("Ljava/lang/String;"); returns("Z") },
            method { calls { owner("com.example.Net"); name("load") }; accesses { name("net") } },
            ads.method("show"), method { calledBy(fetchTarget) }, methodTarget("by hand") { it.index.methodFor(MethodRef("Lcom/example/Net;", "fetch", "()V"))!! },
        )
        // Matches both show and fetch, since each calls load.
        val callers = methods { calls(loadTarget) }
        val inherited = ads.methods(inherited = true) { name("greet") }
        // Callers are sorted so the expected list doesn't rest on match order.
        val seen = found(targets = (queries.map<MethodTarget, PatchRuntime.() -> Any?> { q -> { q.descriptor } } +
            listOf<PatchRuntime.() -> Any?>({ callers.all.map { it.descriptor }.sorted() }, { callers.single { descriptor == fetch }.descriptor }, { inherited.all.single().descriptor })).toTypedArray())
        assertEquals(listOf(show, show, show, show, show, show, show, show, show, load, fetch, listOf(show, fetch), fetch, "Lcom/example/Base;->greet()V"), seen)
    }

    @Test
    fun `fields are found by reference, by class, by type, as enum constants and in a method`() {
        val ads = klass("com.example.Ads")
        // enumConstant("GREEN") gives b because the static initializer stores GREEN's instance
        // there. The last target takes the field of type Net that show reads with iget-object.
        val targets = listOf(
            field("com.example.Ads", "enabled", "Z"), fieldTarget("by hand") { FieldRef("Lcom/example/Ads;", "net", "Lcom/example/Net;") },
            ads.field("enabled"), ads.fieldOfType("com.example.Net"), klass("com.example.Color").enumConstant("GREEN"),
            method { strings("ad_banner") }.field { type("com.example.Net") },
        )
        assertEquals(
            listOf("Lcom/example/Ads;.enabled:Z", "Lcom/example/Ads;.net:Lcom/example/Net;", "Lcom/example/Ads;.enabled:Z",
                "Lcom/example/Ads;.net:Lcom/example/Net;", "Lcom/example/Color;.b:Lcom/example/Color;", "Lcom/example/Ads;.net:Lcom/example/Net;"),
            found(targets = targets.map<FieldTarget, PatchRuntime.() -> Any?> { t -> { t.ref.let { "${it.definingClass}.${it.name}:${it.fieldType}" } } }.toTypedArray()),
        )
    }

    @Test
    fun `a method query matching none or several fails naming what it considered`() {
        // load is the only method named load and it returns V, so the failure must name it as
        // rejected by returns(Z).
        val none = method("none") { name("load"); returns("Z") }
        val two = method("two") { calls(method { name("load") }) }
        // host returns the failures, so each target's message can be read.
        val failures = listOf(none, two).map { target -> host(app, patch { target.method }).failures.single().second.message!! }
        assertContains(failures[0], "none: expected exactly one method, found 0")
        assertContains(failures[0], "rejected $load: fails returns(Z)")
        assertContains(failures[1], "two: expected exactly one method, found 2")
        assertContains(failures[1], "match: $show")
        assertContains(failures[1], "match: $fetch")
    }

    @Test
    fun `a query by name sees a method cloned or removed after that name was first asked for`() {
        val copies = listOf(methods { name("copy") }, methods { name("copy") })
        val fetchTarget = method { name("fetch") }
        val gone = method("gone") { name("fetch") }
        val seen = mutableListOf<String>()
        val outcome = host(app, patch {
            // Asks for copy before any method has that name, so copies[1] must not be answered
            // from what this lookup saw.
            runCatching { copies[0].all }
            // The clone keeps load's owner and signature and takes only the new name.
            cloneMethod(method { name("load") }.method.handle, "copy")
            seen.add(copies[1].all.single().descriptor)
            removeMethod(fetchTarget.method.handle)
            // gone is first resolved after the removal, so it sees no fetch. This is the only
            // failure the run records.
            gone.method
        })
        assertEquals(listOf("Lcom/example/Net;->copy(Ljava/lang/String;Ljava/lang/String;)V"), seen)
        assertContains(outcome.failures.single().second.message!!, "gone: expected exactly one method, found 0")
    }

    @Test
    fun `a class scope holds inherited methods only when asked to`() {
        val declared = klass("com.example.Ads").method("greet")
        val message = host(app, patch { declared.method }).failures.single().second.message!!
        // Without inherited = true the scope holds only Ads's own methods, and the failure points
        // at that flag.
        assertContains(message, "1 inherited method(s) need inClass(target, inherited = true)")
        assertEquals(listOf("Lcom/example/Base;->greet()V"), found(targets = arrayOf({ klass("com.example.Ads").method("greet", inherited = true).descriptor })))
    }

    @Test
    fun `enum constants are named by the string their constructor receives in the static initializer`() {
        val seen = found(targets = arrayOf({ index.enumConstants(klass("com.example.Color").classDef).mapValues { it.value.name } }))
        assertEquals(mapOf("RED" to "a", "GREEN" to "b"), seen.single())
    }

    @Test
    fun `a target resolves anew in each run`() {
        val banner = method { strings("ad_banner") }
        // fetch's string becomes ad_banner and show's becomes none. Only show's const-string is
        // followed by invoke-static {v0, p1}, so the second replace leaves fetch alone.
        val other = app.replace("const-string v0, \"ad_url\"", "const-string v0, \"ad_banner\"").replace("const-string v0, \"ad_banner\"\n            invoke-static {v0, p1}", "const-string v0, \"none\"\n            invoke-static {v0, p1}")
        assertEquals(listOf(show), found(targets = arrayOf({ banner.descriptor })))
        // The same banner target finds fetch here, so nothing resolved in the first run is reused.
        assertEquals(listOf(fetch), found(other, { banner.descriptor }))
    }
}
