package com.fenravik.netcheck

/** State of a diagnostics stage. */
enum class StageState { PENDING, ACTIVE, DONE, ERROR }
