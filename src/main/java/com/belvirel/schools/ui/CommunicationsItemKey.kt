/*
 * Turns an index into its item's key; the index must lie within the bounds of items.
 */
package com.belvirel.schools.ui

internal class CommunicationsItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
