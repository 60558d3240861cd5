/*
 * Suspend callback that takes a coroutine scope and asks TokenManager to refresh the access token.
 */
package com.ralrazo.aiwriter.ui.screens.user

import com.ralrazo.aiwriter.data.network.TokenManager

import kotlinx.coroutines.CoroutineScope

class TokenRefresh : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        TokenManager.refreshAccessToken()
    }
}
