/*
 * Hosts the app's Compose UI: on creation it sets AppRoot as content, passing the activity itself.
 */
package com.fenravik.netcheck

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { AppRoot(this) }
    }
}
