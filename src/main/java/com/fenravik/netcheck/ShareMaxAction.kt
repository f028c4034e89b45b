/*
 * Formats a diagnostics report as text with ShareHelper.buildReportText and passes it to
 * ShareHelper.shareViaMax using the given Context.
 */
package com.fenravik.netcheck

import android.content.Context
import com.fenravik.netcheck.share.DiagnosticsReport
import com.fenravik.netcheck.share.ShareHelper

class ShareMaxAction(
    private val context: Context
) : (DiagnosticsReport) -> Unit {
    override fun invoke(r: DiagnosticsReport) {
        ShareHelper.shareViaMax(context, ShareHelper.buildReportText(r))
    }
}
