package app.solvotix.patch.search

import app.solvotix.patch.ClassQuery
import app.solvotix.patch.PatchRuntime
import app.solvotix.patch.descriptor
import app.solvotix.patch.dex.DexClass
import app.solvotix.patch.native_.findClassesExtending
import app.solvotix.patch.native_.findClassesImplementing
import app.solvotix.patch.native_.findClassesWithInstanceField
import app.solvotix.patch.native_.getAllClasses
import app.solvotix.patch.native_.isAssignable
import app.solvotix.patch.run.Resolution

/** A class query: seeds from the engine's class searches, then every constraint checked on each candidate. */
class ClassQuerySpec : ClassQuery {
    private val superclasses = mutableListOf<String>()
    private val interfaces = mutableListOf<String>()
    private val fieldTypes = mutableListOf<String>()
    private var sourceFile: String? = null

    override fun extends(type: String) {
        // Types are kept as descriptors so they compare equal to the descriptors read from the
        // dex.
        superclasses += type.descriptor()
    }

    override fun implements(type: String) {
        interfaces += type.descriptor()
    }

    override fun hasFieldOfType(type: String) {
        fieldTypes += type.descriptor()
    }

    override fun sourceFile(name: String) {
        sourceFile = name
    }

    /** The one class meeting every constraint; fails naming the candidates otherwise. */
    fun resolveOne(runtime: PatchRuntime, debugName: String): Resolution<DexClass> {
        // Seeds are lambdas, so an engine search runs only if the plan asks for it.
        val seeds = superclasses.map { type -> { Seeded("extends($type)", findClassesExtending(type).toSet()) } } +
            interfaces.map { type -> { Seeded("implements($type)", findClassesImplementing(type).toSet()) } } +
            fieldTypes.map { type -> { Seeded("hasFieldOfType($type)", findClassesWithInstanceField(type).toSet()) } }
        // With no seed constraint, the pool is every class. Twelve are kept as a sample for
        // messages.
        val plan = QueryPlan(seeds, "class(es)", { handles -> handles.map { DexClass(it) } }) {
            val all = getAllClasses().map { DexClass(it) }
            CandidatePool(all, listOf("no selective constraints; considering all ${all.size} classes"), all.size, all.take(12), null)
        }
        val checks = buildList<Pair<String, (DexClass) -> Boolean>> {
            // Only the direct superclass matches. A class further down the hierarchy is rejected.
            superclasses.forEach { type -> add("extends($type)" to { it.superclass == type }) }
            // Unlike extends, this accepts any class assignable to the type, including indirect
            // implementors.
            interfaces.forEach { type -> add("implements($type)" to { isAssignable(it.descriptor, type) }) }
            fieldTypes.forEach { type -> add("hasFieldOfType($type)" to { c -> c.instanceFields.any { it.fieldType == type } }) }
            // The source file has no seed search; it only filters candidates.
            sourceFile?.let { name -> add("sourceFile($name)" to { it.sourceFile == name }) }
        }
        val rejected = mutableListOf<Rejected<DexClass>>()
        // Each failing candidate is recorded in rejected with the check it failed, for the error
        // message.
        val found = plan.narrowedPool().candidates.filter { candidate -> rejected.passes(candidate, checks) { it.value.descriptor } }
        found.singleOrNull()?.let { return Resolution.direct(it, debugName, it.descriptor) }
        // The narrowed pool can stop early, so the exhaustive one is built only for the message.
        val exhaustive = plan.exhaustivePool()
        error(
            buildList {
                add("$debugName: expected exactly one class, found ${found.size}")
                exhaustive.pipeline.forEach { add("  seed $it") }
                exhaustive.exhaustedBy?.let { add("  no candidate left after $it") }
                found.forEach { add("  match: ${it.descriptor}") }
                rejected.forEach { add("  rejected ${it.value.descriptor}: ${it.failure}") }
            }.joinToString("\n"),
        )
    }
}
