/*
 * Checks once whether the pending login flow has finished.
 */
package dev.calvatix.app

fun MainViewModel.pollLoginResult(flow: LoginFlow): Boolean = api.pollLogin(flow)
