/*
 * Key adapter that passes both the position and items[index] to the key function.
 */
package com.ixvanor.app

private class GridIndexedItemKeyAt(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
