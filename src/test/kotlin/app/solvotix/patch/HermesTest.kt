package app.solvotix.patch

import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals

class HermesTest {
    /**
     * showAd and useStore are found without a name. settings-screen imports react and lib:net,
     * which export calls must resolve.
     */
    private val app = """
        bundle demo 1.0 GPL-3.0 1
        hermes function isPremium params=0 strings=premium,plan
        hermes function showAd params=2 strings=ad_banner
        hermes function useStore params=1 strings=store
        hermes module settings-screen imports=react,lib:net
    """

    private object Screen : ExtJsModule("settings-screen") {
        val get: JsExport by export()
    }

    private val isPremium = function { name("isPremium"); strings("premium"); paramCount(0) }
    /**
     * showAd is told apart by its string and two parameters rather than by name.
     */
    private val showAd = function { strings("ad_banner"); paramCount(2) }
    private val useStore = function { strings("store") }

    private fun hooks(dump: String) = dump.lines().filter { it.startsWith("hermes hook ") }

    /**
     * Matches how the dump prints a hook's blocks.
     */
    private fun block(vararg statements: String) = "HermesBlock(statements=[${statements.joinToString()}])"

    @Test
    fun `job 13 - hooks on functions found by name, strings and parameter count`() {
        val dump = hostOk(app, patch {
            isPremium.alwaysReturn(true)
            showAd.before { param(1).assign(nullValue) }
            showAd.after { result.assign(string("none")) }
            useStore.alwaysReturnNull()
        })
        assertEquals(
            listOf(
                "isPremium replace" to block("Return(value=Bool(value=true))"),
                "showAd before" to block("Assign(place=Param(index=1), value=Null)"),
                "showAd after" to block("Assign(place=Result, value=Text(value=none))"),
                "useStore replace" to block("Return(value=Null)"),
            ).map { (hook, code) -> "hermes hook $hook HermesCode(blocks=[$code])" },
            hooks(dump),
        )
    }

    @Test
    fun `job 14 - an export call imports the app modules the run declared, a failed patch's rolled back`() {
        val handles = mutableListOf<UInt>()
        val modules = patch("modules") {
            run.appModules.module("react", isPremium.module)
            // Declaring react again with the same module isn't a conflict. conflicting below maps
            // react to another module and fails.
            run.appModules.module("react", isPremium.module)
            run.appModules.prefix("lib:") { showAd.module }
        }
        // Its lib:net mapping is rolled back with it: the import below still resolves lib:net
        // through the prefix to showAd's module.
        val conflicting = patch("conflicting") {
            run.appModules.module("lib:net", useStore.module)
            run.appModules.module("react", useStore.module)
        }
        val outcome = host(app, modules, conflicting, patch {
            handles += listOf(isPremium.resolved, showAd.resolved)
            useStore.after { Screen.get(result) }
        })
        assertEquals(listOf("conflicting"), outcome.failures.map { it.first.name })
        assertContains(outcome.failures.single().second.message!!, "react is declared twice")
        // Imports follow the order settings-screen lists them in.
        val imports = "HermesImport(specifier=react, module=${handles[0]}), HermesImport(specifier=lib:net, module=${handles[1]})"
        assertEquals(
            listOf("hermes hook useStore after HermesCode(blocks=[" +
                block("Call(into=0, module=Bundle(name=settings-screen, imports=[$imports]), export=get, arguments=[Result])") + "])"),
            hooks(outcome.dump),
        )
    }

    @Test
    fun `an unknown import specifier fails naming it, a prefix factory gets the rest of the specifier`() {
        // With no app modules declared, the call fails naming react.
        val unknown = host(app, patch { useStore.replace { Screen.get() } }).failures.single().second
        assertContains(unknown.message!!, "import react")
        val rests = mutableListOf<String>()
        hostOk(app, patch {
            run.appModules.module("react", isPremium.module)
            run.appModules.prefix("lib:") { rests += it; showAd.module }
            // lib:net also starts with li, but only the lib: factory runs, and it receives net.
            run.appModules.prefix("li") { rests += "second $it"; showAd.module }
            useStore.replace { Screen.get() }
        })
        assertEquals(listOf("net"), rests)
    }

    @Test
    fun `whenX {} otherwise {} builds both branches`() {
        val dump = hostOk(app, patch {
            // Blocks are numbered by position: the branch is block 0 and points at its then block
            // 1 and its otherwise block 2.
            showAd.before { whenNull(param(0)) { returnUndefined() }.otherwise { returnFalse() } }
        })
        assertEquals(
            listOf("hermes hook showAd before HermesCode(blocks=[" + listOf(
                block("Branch(condition=Null(value=Param(index=0)), then=1, otherwise=2)"),
                block("Return(value=Undefined)"),
                block("Return(value=Bool(value=false))"),
            ).joinToString() + "])"),
            hooks(dump),
        )
    }
}
