// Stand-in for androidx.core's toUri, which no registry here serves: only the member NetCheck calls.
package androidx.core.net

import android.net.Uri

fun String.toUri(): Uri = Uri.parse(this)
