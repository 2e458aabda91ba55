/*
 * Classifies how an edit changed a method's instructions, as passed to MethodEdits.relocated.
 */
package app.solvotix.patch.run

internal enum class EditKind { INSERT, REPLACE, REMOVE, GROW }
