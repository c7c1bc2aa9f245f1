package kr.gartelin.kepi

import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.os.Looper
import androidx.room.RoomDatabase
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import kotlinx.coroutines.runBlocking
import kr.gartelin.kepi.data.local.AppDatabase
import kr.gartelin.kepi.data.model.RawEventEntity
import kr.gartelin.kepi.util.PrefManager
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import stubs.SupabaseStub

/** Shared set-up for the Robolectric tests: the app, its prefs, the stand-in server, NFC and the database. */
object TestSupport {

    val app: KepApplication get() = ApplicationProvider.getApplicationContext()

    val prefs: PrefManager get() = PrefManager(app)

    val dao get() = AppDatabase.getInstance(app).rawEventDao()

    /** Runs the main looper until [condition] holds, while IO coroutines and the stand-in server work. */
    fun waitUntil(timeoutMs: Long = 5_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        assertTrue("condition not met within $timeoutMs ms", condition())
    }

    /** Starts the stand-in from stubs/ and points the app at it, as typed in Settings. */
    fun startServer(): SupabaseStub {
        val stub = SupabaseStub(File("stubs/supabase-data.json")).start()
        prefs.supabaseUrl = stub.url
        prefs.supabaseAnonKey = "local-anon-key"
        return stub
    }

    fun logIn(stub: SupabaseStub, email: String = "kim@kepi.test", password: String = "kepi-pass-1") {
        val (token, userId) = kr.gartelin.kepi.data.remote.SupabaseDataSource(prefs).signIn(email, password)
        prefs.accessToken = token!!
        prefs.userId = userId!!
        prefs.userEmail = email
    }

    fun initWorkManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
    }

    fun enableNfc(): NfcAdapter {
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val adapter = NfcAdapter.getDefaultAdapter(app)
        shadowOf(adapter).setEnabled(true)
        return adapter
    }

    /** A tag as the NFC stack hands it over; tech 1 is NfcA, 3 is IsoDep. */
    fun tag(tech: Int, id: ByteArray = byteArrayOf(0x04, 0x1A, 0x2B, 0x3C)): Tag =
        ReflectionHelpers.callStaticMethod(
            Tag::class.java, "createMockTag",
            ClassParameter.from(ByteArray::class.java, id),
            ClassParameter.from(IntArray::class.java, intArrayOf(tech)),
            ClassParameter.from(Array<Bundle>::class.java, arrayOf(Bundle())),
            ClassParameter.from(Long::class.javaPrimitiveType, 1L),
        )

    fun event(id: String, occurredAt: String, synced: Boolean = false, kind: String = "nfc_tag") = RawEventEntity(
        clientId = id, workspaceId = "ws-plant-1", sourceKind = kind, payloadJson = "{}", metadataJson = "{}",
        deviceId = "dev-1", occurredAt = occurredAt, clientClockOffsetMs = null, deviceOwnerRole = "worker",
        tapSessionId = null, synced = synced, createdAt = occurredAt,
    )

    fun insert(vararg events: RawEventEntity) = runBlocking { events.forEach { dao.insert(it) } }

    /** AppDatabase keeps one instance for the process; each test gets a fresh app and so a fresh database. */
    fun resetDatabase() {
        val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as RoomDatabase?)?.close()
        field.set(null, null)
    }
}
