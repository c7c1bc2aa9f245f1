/*
 * Drives HomeActivity under Robolectric through its jobs: the summary counts, workspace switching,
 * the NFC collection switch with foreground dispatch, and navigation to other screens. setUp puts
 * a logged-in session into prefs so Home stays open, and each test builds a fresh activity and
 * reads its text views. The long test runs its steps in order because later steps depend on
 * earlier ones: the tag read after the switch must land in the workspace picked in the dialog.
 */
package kr.gartelin.kepi.ui

import android.content.Intent
import android.nfc.NfcAdapter
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import kr.gartelin.kepi.R
import kr.gartelin.kepi.TestSupport
import kr.gartelin.kepi.TestSupport.app
import kr.gartelin.kepi.TestSupport.dao
import kr.gartelin.kepi.TestSupport.event
import kr.gartelin.kepi.TestSupport.insert
import kr.gartelin.kepi.TestSupport.prefs
import kr.gartelin.kepi.TestSupport.waitUntil
import kr.gartelin.kepi.service.NfcReaderService
import kr.gartelin.kepi.ui.home.HomeActivity
import kr.gartelin.kepi.ui.login.LoginActivity
import kr.gartelin.kepi.ui.session.SessionActivity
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @Before fun setUp() {
        TestSupport.initWorkManager()
        prefs.accessToken = "token"
        prefs.userId = "user-kim"
        prefs.userEmail = "kim@kepi.test"
    }

    @After fun tearDown() = TestSupport.resetDatabase()

    private fun HomeActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun homeScreenJobs() {
        // Enabled before the activity is built so Home sees an NFC adapter; statusTellsNfcMissing
        // skips this call and gets the unsupported message.
        val adapter = TestSupport.enableNfc()
        prefs.savedWorkspaceList = listOf(WorkspaceEntry("ws-plant-1", "1공장"), WorkspaceEntry("ws-plant-2", "2공장"))
        prefs.activeWorkspaceId = "ws-plant-1"
        prefs.activeWorkspaceName = "1공장"
        val now = Instant.now()
        // Three events chosen so the counts differ: two pending in all, two from today, and the
        // last sync taken from the synced row's time.
        insert(
            event("today-pending", now.toString()),
            event("today-synced", now.minusSeconds(60).toString(), synced = true),
            event("old-pending", now.minus(2, ChronoUnit.DAYS).toString()),
        )
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = controller.get()

        // The last-sync line fills after the database read, so waiting until it is non-empty means
        // the summary has loaded.
        waitUntil { home.text(R.id.tv_last_sync).isNotEmpty() }
        assertEquals("대기 중 2건", home.text(R.id.tv_pending_count))
        assertEquals("kim@kepi.test", home.text(R.id.tv_user_name))
        assertEquals("1공장", home.text(R.id.tv_workspace))
        assertEquals("오늘 2건", home.text(R.id.tv_today_count))
        // Only the first 10 characters of the ISO timestamp, its date, are compared with the start
        // of the line.
        assertTrue(home.text(R.id.tv_last_sync).startsWith("마지막 동기화: " + now.minusSeconds(60).toString().take(10)))
        assertEquals("수집 중지됨", home.text(R.id.tv_status))

        // workspace switch
        home.findViewById<Button>(R.id.btn_switch_workspace).performClick()
        // Item 1 of the dialog is the second saved workspace; picking it updates both the label
        // and prefs.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals("2공장", home.text(R.id.tv_workspace))
        assertEquals("ws-plant-2", prefs.activeWorkspaceId)

        // collection switch starts the service and takes tags by foreground dispatch
        home.findViewById<Switch>(R.id.switch_nfc).isChecked = true
        // Checking the switch starts NfcReaderService and changes the status line.
        assertEquals(NfcReaderService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals("NFC 수집 중", home.text(R.id.tv_status))
        // Recovers the pending intent Home registered for foreground dispatch from the shadow
        // adapter, then attaches a tag as the system would before delivering it.
        val dispatch = shadowOf(adapter).intent
        val tagIntent = Intent(shadowOf(dispatch).savedIntent).putExtra(NfcAdapter.EXTRA_TAG, TestSupport.tag(1))
        controller.newIntent(tagIntent)
        // Delivered through onNewIntent, after which the service is built from the intent Home
        // started and given a start command so the tag is processed.
        Robolectric.buildService(NfcReaderService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // The row must carry ws-plant-2, the workspace switched to above, not the one that was
        // active at setup.
        waitUntil { runBlocking { dao.getAllEvents() }.any { it.sourceKind == "nfc_tag" && it.workspaceId == "ws-plant-2" } }

        home.findViewById<Switch>(R.id.switch_nfc).isChecked = false
        // Unchecking stops the same service.
        assertEquals(NfcReaderService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        // buttons to the other screens
        home.findViewById<Button>(R.id.btn_session).performClick()
        assertEquals(SessionActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun notLoggedInOpensLogin() {
        // Clears the session set in setUp, so Home must open login and finish itself.
        prefs.logout()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertTrue(home.isFinishing)
    }

    @Test
    fun noSavedWorkspacesPointsToSettings() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // With no saved workspaces, the label shows a placeholder and the switch button shows a
        // toast pointing to settings instead of opening a dialog.
        assertEquals("워크스페이스 미선택", home.text(R.id.tv_workspace))
        home.findViewById<Button>(R.id.btn_switch_workspace).performClick()
        assertEquals("저장된 워크스페이스가 없습니다. 설정에서 불러와 주세요.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun statusTellsNfcMissing() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // No enableNfc call here, so Home finds no adapter and says so in the status line.
        assertEquals("이 기기는 NFC를 지원하지 않습니다.", home.text(R.id.tv_status))
    }
}
