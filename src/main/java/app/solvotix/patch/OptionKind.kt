/*
 * Lists the value types an option may declare, including lists and paths.
 */
package app.solvotix.patch

enum class OptionKind {
    STRING,
    BOOL,
    INT,
    FLOAT,
    STRING_LIST,
    PATH,
}
