/*
 * Maps a list position to the key computed for the item at that position.
 */
package com.fenravik.netcheck

class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
