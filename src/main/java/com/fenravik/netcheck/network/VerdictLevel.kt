/*
 * Severity scale whose declaration order runs OK, INFO, WARN, FAIL.
 */
package com.fenravik.netcheck.network

enum class VerdictLevel { OK, INFO, WARN, FAIL }
