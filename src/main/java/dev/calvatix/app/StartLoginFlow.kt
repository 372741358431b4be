/*
 * Starts a login flow through the API client, on the IO dispatcher.
 */
package dev.calvatix.app

fun MainViewModel.startLoginFlow(): LoginFlow = api.startLogin()
