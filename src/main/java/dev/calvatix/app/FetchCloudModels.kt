/*
 * Fetches the remote model list for a scope into view-model state.
 */
package dev.calvatix.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.fetchCloudModels(scope: String) {
    // Only the "mine" scope needs a logged-in api.
    require(scope != "mine" || api.loggedIn) { "请先在「我的」中登录账户" }
    remoteModels = withContext(Dispatchers.IO) { api.models(scope) }
    // These update only after the fetch succeeds.
    cloudScope = scope; cloudLoaded = true
}
