package com.fenravik.netcheck

/** An HTTP(S) endpoint used for site availability or TV channel tests. */
data class TestSite(val id: String, val name: String, val url: String)
