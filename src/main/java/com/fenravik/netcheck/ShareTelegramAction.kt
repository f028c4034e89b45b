/*
 * Sends a diagnostics report's text through ShareHelper.shareViaTelegram; unlike the email action,
 * it passes no subject.
 */
package com.fenravik.netcheck

import android.content.Context

import com.fenravik.netcheck.share.DiagnosticsReport
import com.fenravik.netcheck.share.ShareHelper

class ShareTelegramAction(
    private val context: Context,
) : (DiagnosticsReport) -> Unit {
        override fun invoke(r: DiagnosticsReport) {
            ShareHelper.shareViaTelegram(context, ShareHelper.buildReportText(r))
        }
    }
