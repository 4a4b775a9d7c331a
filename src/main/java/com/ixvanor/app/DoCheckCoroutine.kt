/*
 * Puts the outcome of a finished check into three Compose states: it clears the checking flag,
 * stores the result r and records the current local time as HH:mm:ss.
 */
package com.ixvanor.app

import androidx.compose.runtime.MutableState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class DoCheckCoroutine(
    private val r: String,
    private val checkingDelegate: MutableState<Boolean>,
    private val stateDelegate: MutableState<String>,
    private val checkedAtDelegate: MutableState<String>
) {
    fun run() {
        checkingDelegate.value = false
        stateDelegate.value = r
        checkedAtDelegate.value = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
    }
}
