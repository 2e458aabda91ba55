package app.solvotix.patch

import app.solvotix.patch.run.RunJournal

/**
 * Maps app module specifiers onto concrete modules; prefix-declared modules are
 * resolved lazily on first lookup.
 */
public class AppModules internal constructor(private val journal: RunJournal) {
    /**
     * Insertion order is kept so prefix lookup is deterministic: the first declared matching
     * prefix wins, not the longest.
     */
    private val modules = linkedMapOf<String, MetroModule>()
    private val prefixes = linkedMapOf<String, (String) -> MetroModule>()

    // Repeating the same declaration is allowed; a different one for the same key is rejected.

    /** Declares the module bound to [specifier]. */
    public fun module(specifier: String, module: MetroModule) {
        // putIfAbsent leaves an existing entry alone, so a conflicting redeclaration fails without
        // overwriting the first.
        val previous = modules.putIfAbsent(specifier, module)
        require(previous == null || previous == module) { "$specifier is declared twice" }
        // Only a new entry is journaled; undoing an identical repeat must not remove the original
        // declaration.
        if (previous == null) journal.record { modules.remove(specifier) }
    }

    /**
     * Declares a module factory for every specifier starting with [prefix].
     * A concrete [module] entry wins; the factory receives the remainder.
     */
    public fun prefix(prefix: String, module: (String) -> MetroModule) {
        // Factories are compared by identity, so an equal-looking but separate lambda counts as a
        // second declaration.
        val previous = prefixes.putIfAbsent(prefix, module)
        require(previous == null || previous == module) { "$prefix is declared twice" }
        if (previous == null) journal.record { prefixes.remove(prefix) }
    }

    /**
     * For example, with prefix "lib:" declared, resolving "lib:net" calls the factory with "net".
     */
    internal fun resolve(specifier: String): MetroModule =
        modules[specifier]
            ?: prefixes.entries.firstOrNull { specifier.startsWith(it.key) }
                ?.let { (prefix, factory) -> factory(specifier.removePrefix(prefix)) }
                ?.also { journal.record { modules.remove(specifier) }; modules[specifier] = it }
            ?: error("No app module is declared for the import $specifier; depend on the patch that declares the app's modules")
}
