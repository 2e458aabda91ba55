/*
 * Declares two search domain constants, APP and INCLUDE_EXTENSIONS.
 */
package app.solvotix.patch.search

enum class SearchDomain { APP, INCLUDE_EXTENSIONS }
