/*
 * Tests UpdateChecker and Home's update button with no network access by answering HTTPS requests
 * inside the process. The companion's init installs a JVM-wide URL stream handler factory whose
 * connections return the manifest held in a system property. They throw IOException when the host
 * differs or the property is unset, and serve sets or clears that property. dialogFor resets the
 * shadow's dialog record, runs one check to completion on Home's lifecycle scope and reports
 * whether an alert dialog appeared.
 */
package kr.gartelin.kepi.ui

import android.content.DialogInterface
import android.content.Intent
import android.widget.Button
import androidx.lifecycle.lifecycleScope
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import kotlinx.coroutines.launch
import kr.gartelin.kepi.R
import kr.gartelin.kepi.TestSupport.prefs
import kr.gartelin.kepi.TestSupport.waitUntil
import kr.gartelin.kepi.ui.home.HomeActivity
import kr.gartelin.kepi.util.UpdateChecker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * UpdateChecker's manifest address stays as it is: the test answers https://updates.example/ itself,
 * with the manifest in the system property "kepi.test.manifest" (unset: unreachable).
 */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {

    companion object {
        init {
            try {
                // URL.setURLStreamHandlerFactory can be set only once per JVM and throws an Error
                // on a later call, which the catch absorbs. Returning null for other protocols
                // leaves them to the default handlers.
                URL.setURLStreamHandlerFactory { protocol ->
                    if (protocol != "https") null else object : URLStreamHandler() {
                        override fun openConnection(u: URL): URLConnection = object : URLConnection(u) {
                            override fun connect() {}
                            override fun getInputStream(): InputStream {
                                val manifest = System.getProperty("kepi.test.manifest")
                                // Any other host, or no manifest being served, behaves like an
                                // unreachable server.
                                if (u.host != "updates.example" || manifest == null) throw IOException("unreachable: $u")
                                return ByteArrayInputStream(manifest.toByteArray())
                            }
                        }
                    }
                }
            } catch (_: Error) {
                // already installed by an earlier sandbox of this JVM
            }
        }
    }

    private lateinit var home: HomeActivity

    @Before fun setUp() {
        prefs.accessToken = "token"
        prefs.userId = "user-kim"
        // Home is built logged in so it stays open to host the dialogs and the check's coroutine.
        home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    private fun serve(manifest: String?) {
        if (manifest == null) System.clearProperty("kepi.test.manifest") else System.setProperty("kepi.test.manifest", manifest)
    }

    /** Runs a check for [current] to its end and tells whether the forced-update dialog showed. */
    private fun dialogFor(current: String): Boolean {
        // Clears the last recorded dialog so the result reflects only this check.
        ShadowAlertDialog.reset()
        val job = home.lifecycleScope.launch { UpdateChecker.check(home, current) }
        // Waits for the job rather than for a dialog, so cases that show nothing also finish.
        waitUntil { job.isCompleted }
        return ShadowAlertDialog.getLatestAlertDialog() != null
    }

    @Test
    fun homeButtonForcesUpdateBelowMinVersion() {
        // The app reports version 1.0.0, as SettingsTest shows, which is below minVersion 1.2.0.
        // The button therefore shows the forced dialog naming 1.3.0, and its positive button opens
        // the download page and finishes Home.
        serve("""{"version":"1.3.0","minVersion":"1.2.0"}""")
        home.findViewById<Button>(R.id.btn_check_update).performClick()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog
        assertTrue(shadowOf(dialog).message.contains("1.3.0"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { home.isFinishing }
        val browser = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://updates.example/download", browser.dataString)
    }

    @Test
    fun versionComparisonDecidesTheDialog() {
        serve("""{"version":"1.3.0","minVersion":"1.2.0"}""")
        // Each case is measured against minVersion 1.2.0 from the manifest; only 1.1.9-beta falls
        // below it, so only that case shows the dialog.
        assertEquals(false, dialogFor("1.2.0"))       // equal
        assertEquals(false, dialogFor("1.2"))         // missing part counts as 0
        assertEquals(false, dialogFor("1.2.0-beta"))  // suffix dropped
        assertEquals(true, dialogFor("1.1.9-beta"))
        assertEquals(false, dialogFor("1.10.0"))      // numeric, not text order
    }

    @Test
    fun unreachableOrIncompleteManifestShowsNothing() {
        serve(null)
        assertEquals(false, dialogFor("0.1.0"))
        // A manifest without minVersion shows no dialog, even for a far older current version.
        serve("""{"version":"9.0.0"}""")
        assertEquals(false, dialogFor("0.1.0"))
        // Clears the system property so it does not carry into later tests in the same JVM; the
        // null check confirms that the last check recorded no dialog.
        serve(null)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
