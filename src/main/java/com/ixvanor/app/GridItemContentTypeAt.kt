/*
 * Turns an item-based content type function into one that takes a position in items.
 */
package com.ixvanor.app

private class GridItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
