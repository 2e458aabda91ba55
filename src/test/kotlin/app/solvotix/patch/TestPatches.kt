package app.solvotix.patch

import app.solvotix.stubs.host.Host
import java.io.File

/** A patch named [name] that runs [block], and [afterWrite] once the output is written. */
internal fun patch(
    name: String = "test patch",
    afterWrite: (OutputRuntime) -> Unit = {},
    block: PatchRuntime.() -> Unit,
): SolvotixPatch = object : SolvotixPatch {
    override val name: String = name

    override fun execute(ctx: PatchRuntime) = ctx.block()

    override fun afterWrite(output: OutputRuntime) = afterWrite(output)

    override fun toString(): String = name
}

/** Runs [patches] on the app [description] through the stand-in host, as the patcher does. */
internal fun host(
    description: String,
    vararg patches: SolvotixPatch,
    options: Map<String, String> = emptyMap(),
    folder: File = File("."),
): Host.Outcome = Host.run(description.trimIndent(), patches.toList(), options, folder)

/** Like [host], failing the test when a patch failed. */
internal fun hostOk(description: String, vararg patches: SolvotixPatch, options: Map<String, String> = emptyMap()): String =
    host(description, *patches, options = options).also { outcome ->
        outcome.failures.firstOrNull()?.let { (patch, failure) -> throw AssertionError("$patch failed", failure) }
    }.dump
