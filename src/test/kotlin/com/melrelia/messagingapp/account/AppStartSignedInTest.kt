package com.melrelia.messagingapp.account

import com.melrelia.messagingapp.MainActivity
import com.melrelia.messagingapp.StandIn
import com.melrelia.messagingapp.TestAccounts
import com.melrelia.messagingapp.api.SocketManager
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A1: a phone that is already signed in starts into the shell, not AuthScreen. */
@RunWith(RobolectricTestRunner::class)
class AppStartSignedInTest {
    private lateinit var activity: MainActivity
    private val screen = Screen { activity }

    companion object {
        @JvmStatic
        @BeforeClass
        fun standIn() {
            StandIn.start()
        }
    }

    @After
    fun disconnect() = SocketManager.disconnect()

    @Test
    fun signedInStartOpensTheShellOnTheMap() {
        TestAccounts.signIn(TestAccounts.register())
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        screen.waitFor("Your circle")
        assertTrue(!screen.shows("Welcome Back"))
    }
}
