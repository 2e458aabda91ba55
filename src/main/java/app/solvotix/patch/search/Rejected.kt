package app.solvotix.patch.search

/** A candidate paired with the reason it was rejected. */
class Rejected<T>(val value: T, val failure: String)
