/*
 * Holds one static method that takes no arguments and does nothing.
 */
package com.ixvanor.app

internal object NoOp {
    @JvmStatic
    fun noop() {
    }

}
