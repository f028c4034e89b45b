// The host's part for the start example and the tests: the phone's network state, set through
// Robolectric's shadows, and small helpers to drive and read the screen in the Compose test host.
package com.fenravik.netcheck

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.RouteInfo
import android.net.wifi.WifiManager
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runDesktopComposeUiTest
import java.io.File
import java.net.InetAddress
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo

/** The phone on Wi-Fi (or on a cable), with its link on interface lo and router and DNS on loopback. */
fun putPhoneOn(context: Context, transport: Int = NetworkCapabilities.TRANSPORT_WIFI) {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val network = cm.activeNetwork!!
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(transport)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(network, caps)
    val loopback = InetAddress.getByName("127.0.0.1")
    shadowOf(cm).setLinkProperties(network, LinkProperties().apply {
        interfaceName = "lo"
        addRoute(RouteInfo(null, loopback, "lo", RouteInfo.RTN_UNICAST))
        setDnsServers(listOf(loopback))
    })
    val wifi = ShadowWifiInfo.newInstance()
    shadowOf(wifi).setSSID("NetProvider-5G")
    shadowOf(wifi).setRssi(-58)
    shadowOf(wifi).setFrequency(5180)
    shadowOf(wifi).setLinkSpeed(433)
    shadowOf(context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(wifi)
}

/**
 * Puts the phone on its network, builds MainActivity, shows its content in the Compose desktop
 * test host (tall enough to compose the whole screen) and waits for the start-up gate check.
 */
@OptIn(ExperimentalTestApi::class)
fun runApp(transport: Int = NetworkCapabilities.TRANSPORT_WIFI, block: ComposeUiTest.(MainActivity) -> Unit) {
    putPhoneOn(RuntimeEnvironment.getApplication(), transport)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    runDesktopComposeUiTest(width = 520, height = 3600) {
        setContent { activity.content!!() }
        waitUntil(timeoutMillis = 30_000) {
            // The first frame shows "IP: —" before the check has even begun.
            onAllNodes(hasText("Проверяем доступ…")).fetchSemanticsNodes().isEmpty() &&
                onAllNodes(hasText("IP: —")).fetchSemanticsNodes().isEmpty()
        }
        block(activity)
    }
}

/** Taps the button with this label. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.tap(label: String) = onNode(hasText(label) and hasClickAction()).performClick()

/** Waits until no job runs: the checks' button is enabled again and no lookup is under way. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.waitUntilIdle(timeoutMillis: Long = 180_000) {
    Thread.sleep(300)
    waitUntil(timeoutMillis = timeoutMillis) {
        onAllNodes(hasText("Полная диагностика") and isEnabled()).fetchSemanticsNodes().isNotEmpty() &&
            onAllNodes(hasText("определяем…", substring = true)).fetchSemanticsNodes().isEmpty()
    }
}

/** Every text on the screen, top to bottom. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.screenText(): String {
    val lines = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.let { texts -> lines += texts.joinToString(" ") { it.text } }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { lines += "[${it.text}]" }
        node.children.forEach(::walk)
    }
    walk(onRoot(useUnmergedTree = true).fetchSemanticsNode())
    return lines.joinToString("\n")
}

/** The intents the app started since the last call, oldest first (Robolectric hands out the newest first). */
fun startedIntents(activity: Activity): List<Intent> =
    generateSequence { shadowOf(activity).nextStartedActivity }.toList().reversed()

fun describe(intent: Intent): String {
    val inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
    return listOfNotNull(
        intent.action, intent.data?.toString(), intent.type, intent.`package`,
        intent.getStringExtra(Intent.EXTRA_SUBJECT)?.let { "subject=$it" },
        intent.getStringExtra(Intent.EXTRA_TEXT)?.let { "text=${it.take(80).replace('\n', ' ')}…" },
        inner?.let { "[${describe(it)}]" },
    ).joinToString(" ")
}

/** Writes a PNG of the screen. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.savePicture(file: File) {
    val image = Image.makeFromBitmap(onRoot().captureToImage().asSkiaBitmap())
    file.parentFile.mkdirs()
    file.writeBytes(image.encodeToData(EncodedImageFormat.PNG)!!.bytes)
}
