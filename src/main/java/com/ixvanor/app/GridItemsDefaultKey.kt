/*
 * Key function that ignores its argument and always returns null.
 */
package com.ixvanor.app

private object GridItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
