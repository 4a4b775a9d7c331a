/*
 * Looks up the item at an index and returns its computed key.
 */
package com.ixvanor.app

internal class ProjectListItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
