/*
 * A single-method listener, so Kotlin lambdas convert to it.
 */
package rs.core.event

fun interface EventListener<in T> {
    fun onEvent(value: T)
}
