/*
 * Tests the upload worker against a local stub server, running it either through WorkManager's
 * test driver or directly with TestListenableWorkerBuilder. Each test then checks what reached the
 * stub and how the local rows changed. setUp seeds two pending events, e1 stamped now and e2 five
 * seconds earlier, and tearDown stops the stub and wipes the database. Tests that log in through
 * the stub and then overwrite the access token drive the refused-upload path.
 */
package kr.gartelin.kepi.service

import android.app.NotificationManager
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import kr.gartelin.kepi.KepApplication
import kr.gartelin.kepi.TestSupport
import kr.gartelin.kepi.TestSupport.app
import kr.gartelin.kepi.TestSupport.dao
import kr.gartelin.kepi.TestSupport.event
import kr.gartelin.kepi.TestSupport.insert
import kr.gartelin.kepi.TestSupport.logIn
import kr.gartelin.kepi.TestSupport.prefs
import kr.gartelin.kepi.TestSupport.startServer
import kr.gartelin.kepi.TestSupport.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.SupabaseStub

@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {

    private lateinit var stub: SupabaseStub
    /**
     * Captured once per test instance; the seeded timestamps and the retry-time check are all
     * relative to it.
     */
    private val now = Instant.now()

    @Before fun setUp() {
        TestSupport.initWorkManager()
        stub = startServer()
        insert(event("e1", now.toString()), event("e2", now.minusSeconds(5).toString()))
    }

    @After fun tearDown() {
        stub.stop()
        TestSupport.resetDatabase()
    }

    /**
     * Calls doWork directly, skipping scheduling and constraints, so the result reflects one pass
     * of the worker.
     */
    private fun runWorker() = runBlocking { TestListenableWorkerBuilder<SyncWorker>(app).build().doWork() }

    private fun uniqueWork(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()

    @Test
    fun runNowUploadsPendingEvents() {
        logIn(stub)
        SyncWorker.runNow(app)
        val work = uniqueWork("kepi_sync_now").single()
        // runNow enqueues unique work that its constraints hold back; the test driver marks them
        // met so the work actually runs, and the test then waits for the pending count to reach
        // zero.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        waitUntil { runBlocking { dao.pendingCount() } == 0 }

        assertEquals(setOf("e1", "e2"), stub.rawEvents.keys)
        val row = stub.rawEvents.getValue("e1")
        assertEquals("ws-plant-1", row.getString("workspace_id"))
        // Local bookkeeping columns must be left out of the uploaded row.
        assertFalse(row.has("retry_count") || row.has("next_retry_at") || row.has("synced"))
        val nm = app.getSystemService(NotificationManager::class.java)
        // A finished sync is expected to post a notification on the sync channel.
        assertTrue(shadowOf(nm).allNotifications.any { it.channelId == KepApplication.CHANNEL_SYNC })
    }

    @Test
    fun refusedUploadStaysPendingUntilRetryTime() {
        logIn(stub)
        // Replaces the issued token with one the stub never issued, so the upload is refused.
        prefs.accessToken = "token-the-server-never-issued"
        runWorker()

        val rows = runBlocking { dao.getAllEvents() }
        // Each refused row gets retryCount 1 and a nextRetryAt in the future.
        assertEquals(listOf(1, 1), rows.map { it.retryCount })
        val retryAt = rows[0].nextRetryAt!!
        // The retry time must be UTC ISO-8601 with exactly three fractional digits and a Z suffix,
        // the form Instant.parse reads back on the next line.
        assertTrue(retryAt, Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d\.\d{3}Z""").matches(retryAt))
        assertTrue(Instant.parse(retryAt).isAfter(now))
        // Rows that are waiting for their retry time still count as pending, but getPendingEvents
        // leaves them out, so the next run won't resend them early.
        assertEquals(2, runBlocking { dao.pendingCount() })
        assertTrue(runBlocking { dao.getPendingEvents() }.isEmpty())
        assertTrue(stub.rawEvents.isEmpty())
    }

    @Test
    fun notLoggedInUploadsNothing() {
        // With no login the worker sends nothing and leaves retry counts at 0, so being logged out
        // is not counted as a failed attempt.
        runWorker()
        assertTrue(stub.rawEvents.isEmpty())
        assertEquals(listOf(0, 0), runBlocking { dao.getAllEvents() }.map { it.retryCount })
    }

    @Test
    fun oldRowsAreRemovedAfterTheirRetention() {
        // The expected list encodes the retention rule: a synced row 8 days old is deleted, a
        // pending row 8 days old stays, and a pending row 31 days old is deleted.
        insert(
            event("synced-8d", now.minus(8, ChronoUnit.DAYS).toString(), synced = true),
            event("pending-8d", now.minus(8, ChronoUnit.DAYS).toString()),
            event("pending-31d", now.minus(31, ChronoUnit.DAYS).toString()),
        )
        logIn(stub)
        // The refused token keeps the remaining rows unsynced, so the list shows exactly what
        // cleanup kept, oldest first.
        prefs.accessToken = "token-the-server-never-issued"
        runWorker()
        assertEquals(listOf("pending-8d", "e2", "e1"), runBlocking { dao.getAllEvents() }.map { it.clientId })
    }

    @Test
    fun appStartSchedulesPeriodicSyncOnlyWhenLoggedInAndConfigured() {
        // onCreate is invoked again on the running application; with an empty server URL no
        // periodic work may be scheduled, even though the login fields are set.
        prefs.supabaseUrl = ""
        prefs.accessToken = "token"
        prefs.userId = "user-kim"
        app.onCreate()
        assertTrue(uniqueWork("kepi_sync_periodic").isEmpty())

        prefs.supabaseUrl = stub.url
        // Once the URL is set, a second onCreate leaves exactly one periodic unique work.
        app.onCreate()
        assertEquals(1, uniqueWork("kepi_sync_periodic").size)
    }
}
