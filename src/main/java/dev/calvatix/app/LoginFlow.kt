/*
 * Holds one login flow's id, verifier, user code, URL and expiry.
 */
package dev.calvatix.app

data class LoginFlow(val id: String, val verifier: String, val userCode: String, val url: String, val expiresIn: Int)
