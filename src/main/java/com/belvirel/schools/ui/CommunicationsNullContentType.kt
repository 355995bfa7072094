/*
 * Content-type function that returns null for every item, whatever its type.
 */
package com.belvirel.schools.ui

internal val CommunicationsNullContentType = { _: Any -> null }
