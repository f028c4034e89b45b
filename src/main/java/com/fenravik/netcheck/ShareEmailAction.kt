/*
 * Shares a diagnostics report by email, with the report's brand name in the subject and
 * buildReportText output as the body.
 */
package com.fenravik.netcheck

import android.content.Context

import com.fenravik.netcheck.share.DiagnosticsReport
import com.fenravik.netcheck.share.ShareHelper

class ShareEmailAction(
    private val context: Context,
) : (DiagnosticsReport) -> Unit {
        override fun invoke(r: DiagnosticsReport) {
            ShareHelper.shareViaEmail(context, "${r.brandName} Net Check — отчёт", ShareHelper.buildReportText(r))
        }
    }
