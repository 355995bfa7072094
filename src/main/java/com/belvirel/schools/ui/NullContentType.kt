/*
 * Content type function that ignores its item and always returns null.
 */
package com.belvirel.schools.ui

private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
