/*
 * Turns a content type function that takes an item into a lookup by list index.
 */
package com.belvirel.schools.ui

private class ItemContentTypeProvider(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
