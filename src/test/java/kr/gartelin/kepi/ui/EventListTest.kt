/*
 * Checks the session screen's event list as reached from Home: its rows, count, filters and empty
 * state. openFromHome logs in through prefs, clicks Home's session button and builds
 * SessionActivity from the intent Home started, so the list runs with whatever extras Home passes.
 * rows() forces a measure and layout so the RecyclerView binds its children, then reads each row's
 * four text views joined by spaces.
 */
package kr.gartelin.kepi.ui

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kr.gartelin.kepi.R
import kr.gartelin.kepi.TestSupport
import kr.gartelin.kepi.TestSupport.event
import kr.gartelin.kepi.TestSupport.insert
import kr.gartelin.kepi.TestSupport.prefs
import kr.gartelin.kepi.TestSupport.waitUntil
import kr.gartelin.kepi.ui.home.HomeActivity
import kr.gartelin.kepi.ui.session.SessionActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EventListTest {

    @After fun tearDown() = TestSupport.resetDatabase()

    private fun openFromHome(): SessionActivity {
        prefs.accessToken = "token"
        prefs.userId = "user-kim"
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<Button>(R.id.btn_session).performClick()
        val intent = shadowOf(home).nextStartedActivity
        return Robolectric.buildActivity(SessionActivity::class.java, intent).setup().get()
    }

    private fun SessionActivity.count() = findViewById<TextView>(R.id.tv_event_count).text.toString()

    /** The rows as shown: icon, type, time and badge of each. */
    private fun SessionActivity.rows(): List<String> {
        val rv = findViewById<RecyclerView>(R.id.rv_events)
        // Measuring and laying out at a fixed 1080 by 4000 size makes the RecyclerView bind rows
        // as children, and the height leaves room for every row these tests insert.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        return (0 until rv.childCount).map { i ->
            val row = rv.getChildAt(i)
            listOf(R.id.tv_event_icon, R.id.tv_event_type, R.id.tv_event_time, R.id.tv_sync_badge)
                .joinToString(" ") { row.findViewById<TextView>(it).text }
        }
    }

    @Test
    fun listFiltersAndCounts() {
        // Inserted out of time order. The expected rows show the list sorted oldest first, with
        // the pending and synced rows differing in icon, type label and badge.
        insert(
            event("b", "2026-03-02T10:00:00.000Z", synced = true, kind = "multi_axis_sensor"),
            event("a", "2026-03-01T09:30:00.000Z"),
        )
        val list = openFromHome()
        // Loading is asynchronous, so the count text is awaited before any rows are read.
        waitUntil { list.count() == "총 2건" }
        assertEquals(
            listOf("📡 NFC 태그 2026-03-01 09:30:00 대기", "📊 센서 데이터 2026-03-02 10:00:00 완료"),
            list.rows(),
        )

        // The pending filter narrows both the count and the rows to the one unsynced event.
        list.findViewById<Button>(R.id.btn_filter_pending).performClick()
        assertEquals("총 1건", list.count())
        assertEquals(listOf("📡 NFC 태그 2026-03-01 09:30:00 대기"), list.rows())

        // The synced filter shows only the synced sensor row.
        list.findViewById<Button>(R.id.btn_filter_synced).performClick()
        assertEquals(listOf("📊 센서 데이터 2026-03-02 10:00:00 완료"), list.rows())
    }

    @Test
    fun noEventsShowsEmptyState() {
        val list = openFromHome()
        waitUntil { list.count() == "총 0건" }
        // With nothing stored, the empty layout replaces the list instead of showing an empty
        // RecyclerView.
        assertEquals(View.VISIBLE, list.findViewById<LinearLayout>(R.id.layout_empty).visibility)
        assertEquals(View.GONE, list.findViewById<RecyclerView>(R.id.rv_events).visibility)
    }
}
