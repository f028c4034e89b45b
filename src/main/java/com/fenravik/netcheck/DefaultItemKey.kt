/*
 * A function object that gives every item a null key, whatever the item.
 */
package com.fenravik.netcheck

object DefaultItemKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
