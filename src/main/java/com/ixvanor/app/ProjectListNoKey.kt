/*
 * Returns null for every item, so no item gets a key.
 */
package com.ixvanor.app

internal object ProjectListNoKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
