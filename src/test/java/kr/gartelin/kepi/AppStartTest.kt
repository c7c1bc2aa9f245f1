package kr.gartelin.kepi

import android.app.NotificationManager
import android.content.Intent
import kr.gartelin.kepi.TestSupport.app
import kr.gartelin.kepi.TestSupport.prefs
import kr.gartelin.kepi.ui.home.HomeActivity
import kr.gartelin.kepi.ui.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    private fun launch() = Robolectric.buildActivity(
        Class.forName(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.className)
            .asSubclass(android.app.Activity::class.java)
    ).setup().get()

    @Test
    fun startRegistersChannelsAndOpensLogin() {
        val nm = app.getSystemService(NotificationManager::class.java)
        for (id in listOf(KepApplication.CHANNEL_SYNC, KepApplication.CHANNEL_NFC, KepApplication.CHANNEL_PUSH)) {
            assertNotNull(id, nm.getNotificationChannel(id))
        }
        val activity = launch()
        assertEquals(LoginActivity::class.java, activity.javaClass)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun loggedInLaunchGoesHome() {
        prefs.accessToken = "token"
        prefs.userId = "user-kim"
        val activity = launch()
        val next: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, next.component!!.className)
        assert(activity.isFinishing)
    }
}
