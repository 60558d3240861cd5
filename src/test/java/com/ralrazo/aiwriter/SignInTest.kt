package com.ralrazo.aiwriter

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ralrazo.aiwriter.data.network.RetrofitClient
import com.ralrazo.aiwriter.data.network.TokenManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** Silent sign-in against the backend stand-in, Bearer token, 401 recovery. */
@RunWith(AndroidJUnit4::class)
class SignInTest {
    private val server = StubServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(server).around(compose)

    private val stub get() = server.server

    private fun awaitSignIn(): String {
        compose.waitUntil(10_000) { stub.users().isNotEmpty() && stub.requestsTo("profiles/system").isNotEmpty() }
        return stub.users().single().tokens.last()
    }

    @Test
    fun theStartRegistersTheDeviceAndLaterRequestsCarryTheToken() {
        val token = awaitSignIn()
        val user = stub.users().single()
        assertTrue(user.did.isNotBlank())
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
        assertTrue(prefs.all.values.contains(token))
        assertEquals("Bearer $token", stub.requestsTo("profiles/system").last().authorization)
    }

    @Test
    fun anUnknownTokenGets401AndTheAuthenticatorLogsInAgainAndRetriesOnce() {
        val old = awaitSignIn()
        stub.invalidateAllTokens()
        val response = runBlocking { RetrofitClient.apiService.getStyleProfiles() }
        assertEquals(0, response.code)
        val calls = stub.requestsTo("profiles/")
        assertEquals("Bearer $old", calls[calls.size - 2].authorization)
        assertNotEquals("Bearer $old", calls.last().authorization)
        assertEquals(TokenManager.accessToken, stub.users().single().tokens.last())
    }

    @Test
    fun aRegisterAnswerWithANonZeroCodeFallsBackToLogin() {
        awaitSignIn()
        val did = stub.users().single().did
        stub.clearRequests()
        assertTrue(runBlocking { TokenManager.deviceAuth(did) }.isSuccess)
        assertEquals(listOf("auth/register", "auth/login"), stub.requests().map { it.path.substringAfter("api/v1/") })
        assertEquals(1, stub.users().size)
    }
}
