package app.solvotix.patch.search

/**
 * How many results a query expects: exactly one ([UNIQUE]) or the first of several ([FIRST]).
 */
enum class QueryMultiplicity {
    /** Exactly one result is a success. */
    UNIQUE,

    /** The first of a list of results is a success. */
    FIRST,
}
