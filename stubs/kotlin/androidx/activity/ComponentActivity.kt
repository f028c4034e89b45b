// Stand-in for androidx.activity's ComponentActivity, which no registry here serves: an Activity
// that keeps the Compose content given to setContent, for the host (the start example, the tests)
// to show with the Compose desktop test host.
package androidx.activity

import android.app.Activity
import androidx.compose.runtime.Composable

open class ComponentActivity : Activity() {
    var content: (@Composable () -> Unit)? = null
}
