/*
 * Tests LoginActivity against the stub server. loginWith fills both fields, clicks the login
 * button and returns the activity so each test can wait on the asynchronous outcome. A success
 * finishes into Home and stores the user id, the email and a token the stub issued; a failure
 * stays on the screen with a message. setUp starts a fresh stub for each test and tearDown stops
 * it.
 */
package kr.gartelin.kepi.ui

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import kr.gartelin.kepi.R
import kr.gartelin.kepi.TestSupport.prefs
import kr.gartelin.kepi.TestSupport.startServer
import kr.gartelin.kepi.TestSupport.waitUntil
import kr.gartelin.kepi.ui.home.HomeActivity
import kr.gartelin.kepi.ui.login.LoginActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.SupabaseStub

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    private lateinit var stub: SupabaseStub

    @Before fun setUp() { stub = startServer() }
    @After fun tearDown() = stub.stop()

    private fun loginWith(email: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.et_login_email).setText(email)
        activity.findViewById<EditText>(R.id.et_login_password).setText(password)
        activity.findViewById<Button>(R.id.btn_do_login).performClick()
        return activity
    }

    private fun message(activity: LoginActivity) = activity.findViewById<TextView>(R.id.tv_login_message).text.toString()

    @Test
    fun goodCredentialsLandOnHome() {
        val activity = loginWith("kim@kepi.test", "kepi-pass-1")
        // Login runs asynchronously, so the activity finishing is the signal that it completed.
        waitUntil { activity.isFinishing }
        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals("user-kim", prefs.userId)
        assertEquals("kim@kepi.test", prefs.userEmail)
        // The stored token must be one the stub actually issued, not merely a non-empty string.
        assertTrue(stub.issuedTokens.containsKey(prefs.accessToken))
    }

    @Test
    fun wrongPasswordShowsMessageAndReenablesButton() {
        val activity = loginWith("kim@kepi.test", "wrong")
        val button = activity.findViewById<Button>(R.id.btn_do_login)
        // The button is re-enabled once the request fails; waiting for that marks the attempt as
        // done.
        waitUntil { button.isEnabled }
        assertEquals("이메일 또는 비밀번호를 확인해 주세요.", message(activity))
        // A failed login leaves no token in prefs.
        assertEquals("", prefs.accessToken)
    }

    @Test
    fun emptyFieldSendsNothing() {
        val activity = loginWith("kim@kepi.test", "")
        // An empty password is caught before any request: the message shows at once and the stub
        // issues no token.
        assertEquals("이메일과 비밀번호를 입력해 주세요.", message(activity))
        assertTrue(stub.issuedTokens.isEmpty())
    }

    @Test
    fun missingServerSettingsAreReported() {
        // Without a server URL, the screen reports the missing settings and opens nothing.
        prefs.supabaseUrl = ""
        val activity = loginWith("kim@kepi.test", "kepi-pass-1")
        assertEquals("서버 연결 설정을 먼저 완료해 주세요.", message(activity))
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
