/*
 * Wraps TvAttempt.description() as a function object wherever a (TvAttempt) -> CharSequence is
 * expected.
 */
package com.fenravik.netcheck.network

internal object TvAttemptDescription : (TvAttempt) -> CharSequence {
    override fun invoke(it: TvAttempt): CharSequence = it.description()
}
