/*
 * Holds two lists of Link values, links and actions, both empty by default.
 */
package app.solvotix.patch.settings

public class About(public val links: List<Link> = emptyList(), public val actions: List<Link> = emptyList())
