/*
 * Signs out through the API client, called on the IO dispatcher.
 */
package dev.calvatix.app

suspend fun MainViewModel.logoutApi() {
    api.logout()
}
