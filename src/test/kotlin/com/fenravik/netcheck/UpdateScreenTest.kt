/*
 * Checks the update flow. After start the app offers version 1.3.15. Tapping the update button
 * must save the APK under cache/updates and start an install VIEW intent through a FileProvider
 * content URI with read permission. The saved file must match the source APK byte for byte. The
 * final assertion calls parseUpdateInfo directly with the running build's version code.
 */
package com.fenravik.netcheck

import android.content.Intent
import androidx.compose.ui.test.hasText
import com.fenravik.netcheck.update.parseUpdateInfo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateScreenTest {
    @Test
    fun `a newer version is offered, downloaded whole and handed to the installer`() = runApp { activity ->
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText("Доступна версия 1.3.15")).fetchSemanticsNodes().isNotEmpty() }
        tap("Обновить")
        waitUntil(timeoutMillis = 30_000) { shadowOf(activity).peekNextStartedActivity() != null }
        val install = startedIntents(activity).single()
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The cached file is named with 22, while the source file under stubs carries the version
        // name.
        assertEquals("content://com.fenravik.netcheck.fileprovider/updates/netcheck-22.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The read grant lets the installer open the content URI of the cached APK.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val apk = File(activity.cacheDir, "updates/netcheck-22.apk")
        // Compared as lists because ByteArray equality checks identity, not contents.
        assertEquals(File("stubs/updates/netcheck-1.3.15.apk").readBytes().toList(), apk.readBytes().toList())

        // A manifest with this build's own version code offers nothing.
        assertNull(parseUpdateInfo("""{"versionCode": ${BuildConfig.VERSION_CODE}, "versionName": "1.3.14", "apkUrl": "https://updates.provider.example/a.apk"}"""))
    }
}
