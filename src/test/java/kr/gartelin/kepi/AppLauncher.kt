package kr.gartelin.kepi

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.SupabaseStub

/**
 * README's start command: runs the app as a phone would under Robolectric (KepApplication from the
 * manifest, the launcher activity from the manifest's launch intent) with the Supabase stand-in
 * running, and prints the screen that shows and its visible text.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun start() {
        val stub = SupabaseStub(File("stubs/supabase-data.json"), Integer.getInteger("kepi.port", 54321)).start()
        val app = TestSupport.app
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(
            Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch
        ).setup().get()
        println("Supabase stand-in: ${stub.url}  (type it into 설정 with the anon key from stubs/supabase-data.json)")
        println("Screen: ${activity.javaClass.simpleName}")
        printVisibleText(activity.window.decorView)
        stub.stop()
    }

    private fun printVisibleText(view: View) {
        if (!view.isShown) return
        if (view is TextView) {
            val text = view.text.ifEmpty { view.hint ?: "" }
            if (text.isNotEmpty()) println("  [${view.javaClass.simpleName}] $text")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printVisibleText(view.getChildAt(i))
    }
}
