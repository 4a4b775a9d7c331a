/*
 * Gives the item at an index its content type; null is allowed.
 */
package com.ixvanor.app

internal class ProjectListItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
