/*
 * Turns an item-based key function into one that takes a position, by looking up items[index].
 */
package com.ixvanor.app

private class GridItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
