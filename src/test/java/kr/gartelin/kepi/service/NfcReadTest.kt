/*
 * Exercises NFC collection under Robolectric from both ends: the phone-node HCE service answering
 * command APDUs, and the reader service turning a dispatched tag into database events. PeerIsoDep
 * replaces IsoDep so that whatever the reader sends over ISO-DEP is answered by a lambda. One test
 * wires that lambda straight to a live PhoneNodeHceService, so the two services talk to each
 * other. setUp fixes the active workspace, the HCE switch and the token in prefs before any
 * service is built, and tearDown empties the database so event counts start at zero. Reader work
 * is asynchronous, so tests poll the database or the logged lines with waitUntil.
 */
package kr.gartelin.kepi.service

import android.bluetooth.BluetoothManager
import android.nfc.NfcAdapter
import android.nfc.tech.IsoDep
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kr.gartelin.kepi.TestSupport
import kr.gartelin.kepi.TestSupport.app
import kr.gartelin.kepi.TestSupport.dao
import kr.gartelin.kepi.TestSupport.prefs
import kr.gartelin.kepi.TestSupport.waitUntil
import kr.gartelin.kepi.util.SensorCollector
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep
import org.robolectric.shadows.ShadowLog

/** An ISO-DEP peer whose answers come from [answer], whichever IsoDep instance the service makes. */
@Implements(IsoDep::class)
class PeerIsoDep : ShadowIsoDep() {
    /**
     * Companion state, so every IsoDep the reader service creates shares one answer; a test that
     * needs a peer assigns it before tapping. The default empty array carries no status word.
     */
    companion object { var answer: (ByteArray) -> ByteArray = { byteArrayOf() } }

    /**
     * Stands in for the radio exchange: each command goes to answer, and the bytes it returns are
     * the response.
     */
    @Implementation
    override fun transceive(data: ByteArray): ByteArray = answer(data)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PeerIsoDep::class])
class NfcReadTest {

    /**
     * Command the phone node must accept: a four-byte header, a length byte of 8, eight payload
     * bytes and a trailing 0x00. The tests check only the response, so the payload is used as it
     * stands.
     */
    private val select = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, 0x08,
        0xF0.toByte(), 0x43, 0x41, 0x52, 0x45, 0x4C, 0x4F, 0x57, 0x00)
    /**
     * Shadowed adapter from TestSupport.enableNfc; tap dispatches tags through it.
     */
    private lateinit var adapter: NfcAdapter

    @Before fun setUp() {
        TestSupport.initWorkManager()
        adapter = TestSupport.enableNfc()
        prefs.activeWorkspaceId = "ws-plant-1"
        prefs.hceEnabled = true
        prefs.hceToken = "token-0123456789"
        ShadowLog.clear()
    }

    @After fun tearDown() = TestSupport.resetDatabase()

    /**
     * Builds a new instance on each call, so a test that changes prefs between calls gets a
     * service created after the change.
     */
    private fun phoneNode() = Robolectric.buildService(PhoneNodeHceService::class.java).create().get()

    /** Starts the service as the Home switch does and lets a tag reach its reader callback. */
    private fun tap(tech: Int) {
        // Only create is driven, with no start command, so the dispatched tag reaching the reader
        // depends on what the service sets up in creation.
        Robolectric.buildService(NfcReaderService::class.java).create()
        // In these tests, tech 1 gives a sticker that records an nfc_tag row, and tech 3 gives an
        // ISO-DEP peer answered by PeerIsoDep.
        shadowOf(adapter).dispatchTagDiscovered(TestSupport.tag(tech))
    }

    /**
     * Blocks on the suspend DAO call so assertions and waitUntil conditions can read rows
     * synchronously.
     */
    private fun events() = runBlocking { dao.getAllEvents() }

    /**
     * Matches a substring of any message logged under the reader service's tag. setUp clears
     * ShadowLog, so lines from earlier tests don't count.
     */
    private fun logged(text: String) = ShadowLog.getLogsForTag("NfcReaderService").any { text in it.msg }

    @Test
    fun phoneNodeAnswersSelect() {
        // The response is a UTF-8 JSON body followed by a two-byte trailer, and 90 00 is expected
        // as that trailer.
        val resp = phoneNode().processCommandApdu(select, null)
        assertArrayEquals(byteArrayOf(0x90.toByte(), 0x00), resp.copyOfRange(resp.size - 2, resp.size))
        // Decodes everything but the last two bytes; the JSON must carry the workspace, device id
        // and token held in prefs.
        val json = JSONObject(String(resp, 0, resp.size - 2, Charsets.UTF_8))
        assertEquals("ws-plant-1", json.getString("workspaceId"))
        assertEquals(prefs.deviceId, json.getString("deviceId"))
        assertEquals("token-0123456789", json.getString("token"))
    }

    @Test
    fun phoneNodeRefusesWhenOffOrAskedOtherwise() {
        // A command other than select is refused with 6A 82 even while HCE is on.
        assertArrayEquals(byteArrayOf(0x6A, 0x82.toByte()), phoneNode().processCommandApdu(byteArrayOf(0x00, 0xB0.toByte(), 0, 0), null))
        prefs.hceEnabled = false
        // With hceEnabled false, the same select gets 69 85 instead of the JSON.
        assertArrayEquals(byteArrayOf(0x69, 0x85.toByte()), phoneNode().processCommandApdu(select, null))
    }

    @Test
    fun stickerTapRecordsTagAndSensorsAndSyncs() {
        // With accelerometer consent on, one sticker tap is expected to yield two rows: the tag
        // and a sensor reading.
        prefs.consentAccelerometer = true
        tap(1)
        waitUntil { events().size == 2 }
        val rows = events()
        assertEquals(setOf("nfc_tag", "multi_axis_sensor"), rows.map { it.sourceKind }.toSet())
        // Both rows must share one tapSessionId, which ties the sensor sample to the tap.
        assertEquals(1, rows.map { it.tapSessionId }.distinct().size)
        assertEquals("041A2B3C", JSONObject(rows.first { it.sourceKind == "nfc_tag" }.payloadJson).getString("tag_uid"))
        // The tap must also enqueue the one-off sync under the unique name that SyncWorker.runNow
        // uses in SyncWorkerTest.
        waitUntil { WorkManager.getInstance(app).getWorkInfosForUniqueWork("kepi_sync_now").get().isNotEmpty() }
    }

    @Test
    fun phoneNodeTapIsRecorded() {
        val node = phoneNode()
        // Loops the reader's ISO-DEP commands into a real phone-node service, so the stored row
        // shows that both ends agree on the exchange.
        PeerIsoDep.answer = { cmd -> node.processCommandApdu(cmd, null) }
        tap(3)
        waitUntil { events().isNotEmpty() }
        val row = events().single()
        assertEquals("phone_nfc_node", row.sourceKind)
        // The recorded hce_device_id is this phone's own, because the same prefs back both
        // services.
        assertEquals(prefs.deviceId, JSONObject(row.payloadJson).getString("hce_device_id"))
    }

    @Test
    fun otherWorkspaceOrBadStatusIsIgnored() {
        // A well-formed answer with a success trailer but a different workspace; the reader must
        // drop it and log the mismatch.
        PeerIsoDep.answer = { """{"workspaceId":"ws-other","deviceId":"d","token":"t"}""".toByteArray() + byteArrayOf(0x90.toByte(), 0x00) }
        tap(3)
        waitUntil { logged("워크스페이스 불일치") }
        // The right workspace with a failing trailer: the status word must be checked and logged,
        // and no row written.
        PeerIsoDep.answer = { """{"workspaceId":"ws-plant-1"}""".toByteArray() + byteArrayOf(0x6A, 0x82.toByte()) }
        tap(3)
        waitUntil { logged("HCE SW 오류") }
        // Checked once, after both log lines appeared, so it covers both refused taps.
        assertTrue(events().isEmpty())
    }

    @Test
    fun bleScanStopsWhenCancelled() {
        prefs.consentBle = true
        val bt = app.getSystemService(BluetoothManager::class.java).adapter
        // The adapter is enabled so the scan has a scanner to register with, and an empty callback
        // list afterwards then shows that the callback was removed.
        shadowOf(bt).setEnabled(true)
        // withTimeoutOrNull cancels the 2000 ms scan after 100 ms, so the assertion checks the
        // cancellation path rather than a normal finish.
        runBlocking { withTimeoutOrNull(100) { SensorCollector(app, prefs).scanBleOnce(2000) } }
        assertTrue(shadowOf(bt.bluetoothLeScanner).scanCallbacks.isEmpty())
    }

    @Test
    fun noActiveWorkspaceRecordsNothing() {
        // An empty id counts as no active workspace: the tap is only logged and nothing is stored.
        prefs.activeWorkspaceId = ""
        tap(1)
        waitUntil { logged("워크스페이스 미설정") }
        assertTrue(events().isEmpty())
    }
}
