/*
 * Gives every position in items a null content type.
 */
package com.ixvanor.app

private class GridIndexedItemContentTypeAt(
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Default content type is null; the lookup still checks the index
        items[index]
        return null
    }
}
