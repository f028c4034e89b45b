/*
 * Holds the contract text in Compose state and persists it to SharedPreferences under the
 * "contract" key.
 */
package com.fenravik.netcheck

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

class ContractSaver(
    private val prefs: SharedPreferences,
    private val contract: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        contract.value = value
        // Only the stored copy is trimmed; apply() writes asynchronously.
        prefs.edit().putString("contract", value.trim()).apply()
    }
}
