/*
 * Exception that carries a numeric status alongside its message.
 */
package dev.calvatix.app

class ApiException(val status: Int, message: String) : Exception(message)
