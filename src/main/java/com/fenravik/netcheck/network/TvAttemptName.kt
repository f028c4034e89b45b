/*
 * Exposes a TvAttempt's name through a reusable function object for transforms.
 */
package com.fenravik.netcheck.network

internal object TvAttemptName : (TvAttempt) -> CharSequence {
    override fun invoke(attempt: TvAttempt): CharSequence = attempt.name
}
