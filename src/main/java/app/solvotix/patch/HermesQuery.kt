package app.solvotix.patch

/** The criteria of a Hermes function lookup, collected from a [HermesFunctionQuery] block. */
public class HermesQuery : HermesFunctionQuery {
    /** The function's name, if given. */
    public var name: String? = null
        /**
         * Set only through the query calls below.
         */
        private set

    private val stringValues = mutableListOf<String>()

    /** Strings the function must use. */
    public val strings: List<String> get() = stringValues

    /** The function's parameter count, if given. */
    public var parameters: UInt? = null
        private set

    override fun name(value: String) {
        name = value
    }

    override fun strings(vararg values: String) {
        // Strings accumulate across calls, and repeated values are kept.
        stringValues += values
    }

    override fun paramCount(count: Int) {
        // A negative count wraps to a large unsigned value; for example, -1 gives 4294967295.
        parameters = count.toUInt()
    }

    /**
     * Lists only the criteria that were given, for example `name f, strings "a", 2 parameters`. It
     * is empty when none were given.
     */
    override fun toString(): String = listOfNotNull(
        name?.let { "name $it" },
        strings.takeIf { it.isNotEmpty() }?.joinToString(prefix = "strings ") { "\"$it\"" },
        parameters?.let { "$it parameters" },
    ).joinToString(", ")
}
