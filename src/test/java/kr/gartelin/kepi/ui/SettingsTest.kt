/*
 * Walks SettingsActivity through its sections in one long test and covers the refusals in separate
 * tests. Each step acts through the UI and then checks prefs, since the screen's job is to persist
 * what is entered: server config, login, the active and recent workspaces, role, consents and the
 * phone-node switch. Network steps go to the stub server started in setUp and are awaited with
 * waitUntil, and toasts are read from ShadowToast.
 */
package kr.gartelin.kepi.ui

import android.Manifest
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import kr.gartelin.kepi.R
import kr.gartelin.kepi.TestSupport.logIn
import kr.gartelin.kepi.TestSupport.prefs
import kr.gartelin.kepi.TestSupport.startServer
import kr.gartelin.kepi.TestSupport.waitUntil
import kr.gartelin.kepi.ui.login.LoginActivity
import kr.gartelin.kepi.ui.settings.SettingsActivity
import kr.gartelin.kepi.util.WorkspaceEntry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.SupabaseStub

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private lateinit var stub: SupabaseStub

    @Before fun setUp() { stub = startServer() }
    @After fun tearDown() = stub.stop()

    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun SettingsActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun SettingsActivity.type(id: Int, text: String) = findViewById<TextInputEditText>(id).setText(text)
    private fun SettingsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun settingsScreenJobs() {
        // Keeps the configured URL and clears it before opening the screen, so saving it back
        // through the screen is what makes prefs configured again.
        val url = prefs.supabaseUrl
        prefs.supabaseUrl = ""
        val activity = open()

        // server settings, opened from the login screen
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Only checks that Login's settings button opens this screen; the steps after it keep
        // using the activity opened above.
        login.findViewById<Button>(R.id.btn_go_settings).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        activity.type(R.id.et_supabase_url, url)
        activity.click(R.id.btn_save_config)
        assertEquals(url, prefs.supabaseUrl)
        assertTrue(prefs.isConfigured())

        // sign in, with the status line and its dot following
        assertEquals("로그인되지 않음", activity.text(R.id.tv_login_status))
        val dot = activity.findViewById<View>(R.id.view_status_dot)
        // The dot's color while logged out, kept so the test can check that logging in changes it.
        val offColor = (dot.background as ColorDrawable).color
        activity.type(R.id.et_email, "kim@kepi.test")
        activity.type(R.id.et_password, "kepi-pass-1")
        activity.click(R.id.btn_login)
        // Login is asynchronous, so the test waits for prefs to report logged in before reading
        // the status line.
        waitUntil { prefs.isLoggedIn() }
        assertEquals("로그인됨: kim@kepi.test", activity.text(R.id.tv_login_status))
        assertTrue((dot.background as ColorDrawable).color != offColor)

        // workspaces from the server; each one chosen becomes active and goes first in the recent list
        activity.click(R.id.btn_load_workspaces)
        val spinner = activity.findViewById<Spinner>(R.id.spinner_workspace)
        // The stub returns two workspaces, and the spinner's adapter fills once the load finishes.
        waitUntil { spinner.adapter?.count == 2 }
        // Selecting an entry makes it active. Selecting ws-plant-2 after ws-plant-1 puts
        // ws-plant-2 first in the saved list, so the list runs from most recent.
        spinner.setSelection(0)
        waitUntil { prefs.activeWorkspaceId == "ws-plant-1" }
        spinner.setSelection(1)
        waitUntil { prefs.activeWorkspaceId == "ws-plant-2" }
        assertEquals("2공장", prefs.activeWorkspaceName)
        val recent = listOf(WorkspaceEntry("ws-plant-2", "2공장"), WorkspaceEntry("ws-plant-1", "1공장"))
        assertEquals(recent, prefs.savedWorkspaceList)

        // role, a consent (with its permission asked) and the phone-node switch
        activity.findViewById<Spinner>(R.id.spinner_role).setSelection(2)
        // Setting the role spinner to position 2 stores the role manager.
        waitUntil { prefs.deviceOwnerRole == "manager" }
        // Checking the GPS consent both stores it and requests fine location permission.
        activity.findViewById<CheckBox>(R.id.cb_gps).isChecked = true
        assertTrue(prefs.consentGps)
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in
            shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // Turning on the phone-node switch stores it and leaves a non-empty token in prefs, the
        // token the HCE service sends in NfcReadTest.
        activity.findViewById<Switch>(R.id.switch_hce).isChecked = true
        assertTrue(prefs.hceEnabled)
        assertTrue(prefs.hceToken.isNotEmpty())

        // links and version
        activity.click(R.id.btn_link_manual)
        // The manual button opens a view intent for the manual's address, and the version line
        // shows the app version.
        assertEquals("https://help-portal.example/manual", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals("앱 버전 1.0.0", activity.text(R.id.tv_app_version))

        // log out
        activity.click(R.id.btn_logout)
        // Logging out clears the login state and the status line but keeps the recent workspace
        // list.
        assertEquals(false, prefs.isLoggedIn())
        assertEquals("로그인되지 않음", activity.text(R.id.tv_login_status))
        assertEquals(recent, prefs.savedWorkspaceList)
    }

    @Test
    fun emptyServerFieldIsRefused() {
        val activity = open()
        // Clearing only the key field is enough to refuse saving, and the stored anon key keeps
        // its earlier value.
        activity.type(R.id.et_supabase_key, "")
        activity.click(R.id.btn_save_config)
        assertEquals("서버 URL과 anon key를 모두 입력해 주세요.", ShadowToast.getTextOfLatestToast())
        assertEquals("local-anon-key", prefs.supabaseAnonKey)
    }

    @Test
    fun workspacesNeedLogin() {
        val activity = open()
        // While logged out, loading workspaces is refused with a toast and no request is sent.
        activity.click(R.id.btn_load_workspaces)
        assertEquals("먼저 로그인해 주세요.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refusedWorkspaceLoadIsReported() {
        // A token the stub never issued makes the workspace request fail, so the screen shows a
        // toast and leaves the spinner empty.
        prefs.accessToken = "token-the-server-never-issued"
        prefs.userId = "user-kim"
        val activity = open()
        activity.click(R.id.btn_load_workspaces)
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("워크스페이스를 불러오지 못했습니다.", ShadowToast.getTextOfLatestToast())
        assertEquals(0, activity.findViewById<Spinner>(R.id.spinner_workspace).adapter.count)
    }

    @Test
    fun savedWorkspacesShowBeforeLoadWithActiveSelected() {
        logIn(stub)
        // The saved workspaces fill the spinner on open without any load.
        prefs.savedWorkspaceList = listOf(WorkspaceEntry("ws-a", "A"), WorkspaceEntry("ws-b", "B"))
        prefs.activeWorkspaceId = "ws-b"
        prefs.activeWorkspaceName = "B"
        val spinner = open().findViewById<Spinner>(R.id.spinner_workspace)
        assertEquals(2, spinner.adapter.count)
        // The active entry is preselected, and opening the screen must not switch the active
        // workspace to the first entry.
        assertEquals(1, spinner.selectedItemPosition)
        assertEquals("ws-b", prefs.activeWorkspaceId)
    }
}
