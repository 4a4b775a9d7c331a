/*
 * Holds one static method that takes no arguments and does nothing.
 */
package com.ixvanor.app

internal object ExternalSyntheticApiModelOutline1 {
    @JvmStatic
    fun noop() {
    }

}
