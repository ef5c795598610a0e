package com.dalvitro.evomonitor.api

/**
 * Categorised outcome of a GET: a value, login needed, forbidden, or unavailable.
 */
public sealed interface Fetch<out T> {
    /**
     * A plain class, so two Ok results are equal only when they are the same instance.
     */
    public class Ok<T>(public val value: T) : Fetch<T> {
        // The value is kept out of the string form.
        override fun toString(): String = "Fetch.Ok"
    }
    public data object NeedLogin : Fetch<Nothing>
    public data object Forbidden : Fetch<Nothing>
    public data object Unavailable : Fetch<Nothing>
}
