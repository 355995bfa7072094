/*
 * Exception that carries a numeric status alongside its message.
 */
package com.belvirel.schools.data

class ApiFailure(val status: Int, message: String) : Exception(message)
