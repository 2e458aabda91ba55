// Stand-in for the patcher program: it loads an app into the engine stand-in, runs patches through
// the SDK's host entry points and writes the output. It does the patcher's part and no more.
package app.solvotix.stubs.host

import app.solvotix.patch.OutputRuntime
import app.solvotix.patch.PatchRun
import app.solvotix.patch.PatchRuntime
import app.solvotix.patch.Savepoint
import app.solvotix.patch.SolvotixPatch
import app.solvotix.stubs.engine.Engine
import java.io.File
import java.lang.reflect.Modifier

/** Runs patches on an app description, as the patcher does. */
public object Host {
    init {
        System.loadLibrary("boltffi_jni")
    }

    /**
     * The output of a run: the output file as it stands after the after-write step, each failed
     * patch with its error, and the lines that step logged.
     */
    public class Outcome(public val dump: String, public val failures: List<Pair<SolvotixPatch, Throwable>>, public val afterWriteLog: List<String>)

    /**
     * Loads [description] (bundle files and path options relative to [folder]), sets the host
     * [options], runs each of [patches] in a savepoint (rolled back when it fails), writes the dump
     * to [out], then runs the after-write step of each patch that was applied.
     */
    public fun run(
        description: String,
        patches: List<SolvotixPatch>,
        options: Map<String, String> = emptyMap(),
        folder: File = File("."),
        out: File = File.createTempFile("solvotix-output", ".txt").apply { deleteOnExit() },
    ): Outcome {
        Engine.load(description, folder)
        options.forEach(Engine::setOption)
        Engine.setOutput(out.path)
        val run = PatchRun()
        val runtime = PatchRuntime(run)
        val failures = mutableListOf<Pair<SolvotixPatch, Throwable>>()
        val applied = mutableListOf<SolvotixPatch>()
        for (patch in patches) {
            val savepoint = Savepoint()
            run.openSavepoint(savepoint)
            Engine.openSavepoint(savepoint)
            try {
                Engine.beginInvocation()
                runtime.invokeExecute(patch)
                applied += patch
            } catch (failure: Throwable) {
                failures += patch to failure
                run.rollbackTo(savepoint)
                Engine.rollbackSavepoint(savepoint)
            } finally {
                run.releaseSavepoint(savepoint)
                Engine.releaseSavepoint(savepoint)
            }
        }
        out.writeText(Engine.dump())
        val logged = Engine.logs.size
        val output = OutputRuntime()
        for (patch in applied) {
            try {
                Engine.beginInvocation()
                output.invokeAfterWrite(patch)
            } catch (failure: Throwable) {
                failures += patch to failure
            }
        }
        return Outcome(out.readText(), failures, Engine.logs.drop(logged).map { (level, line) -> "$level: $line" })
    }
}

/**
 * `host <app description> [--option key=value]... [--out file] <patch class>...`: a patch class is
 * a Kotlin object or a class with a no-argument constructor. Prints each failure, what the
 * after-write step logged, and the output when there is no `--out`.
 */
public fun main(args: Array<String>) {
    val options = LinkedHashMap<String, String>()
    var out: File? = null
    val names = mutableListOf<String>()
    val rest = args.iterator()
    val description = File(rest.next())
    while (rest.hasNext()) {
        when (val arg = rest.next()) {
            "--option" -> rest.next().let { options[it.substringBefore('=')] = it.substringAfter('=') }
            "--out" -> out = File(rest.next())
            else -> names += arg
        }
    }
    val patches = names.map { name ->
        val type = Class.forName(name)
        val instance = type.declaredFields.firstOrNull { it.name == "INSTANCE" && Modifier.isStatic(it.modifiers) }?.get(null)
        (instance ?: type.getDeclaredConstructor().newInstance()) as SolvotixPatch
    }
    val file = out ?: File.createTempFile("solvotix-output", ".txt")
    val outcome = Host.run(description.readText(), patches, options, description.absoluteFile.parentFile, file)
    outcome.failures.forEach { (patch, failure) -> System.err.println("${patch.name ?: patch} failed: ${failure.message ?: failure.cause?.message}") }
    outcome.afterWriteLog.forEach(System.err::println)
    if (out == null) {
        print(outcome.dump)
        file.delete()
    }
}
