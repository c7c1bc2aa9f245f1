/*
 * Shows stored raw events in a list with three filter buttons. onCreate wires the views and then
 * calls loadEvents, which reads events through the database DAO inside lifecycleScope and keeps
 * them in allEvents. Every filter click and the finished load call applyFilter. applyFilter
 * derives the visible list from allEvents and currentFilter, then switches between the list and
 * the empty view.
 */
package kr.gartelin.kepi.ui.session

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch
import kr.gartelin.kepi.R
import kr.gartelin.kepi.data.local.AppDatabase
import kr.gartelin.kepi.data.model.RawEventEntity

/**
 * SessionActivity.
 * 수집된 이벤트 세션 목록을 표시한다.
 * DB에서 최근 이벤트 목록을 조회하여 RecyclerView에 표시한다.
 */
class SessionActivity : AppCompatActivity() {

    private lateinit var adapter: EventAdapter
    /**
     * Holds the full loaded set, and filter clicks re-slice it without querying again. It stays
     * empty until the load finishes, so a click before then shows a count of 0 and the empty view.
     */
    private var allEvents: List<RawEventEntity> = emptyList()
    private var currentFilter = Filter.ALL

    private enum class Filter { ALL, PENDING, SYNCED }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_session)

        findViewById<ImageButton>(R.id.btn_back).setOnClickListener { finish() }

        val rv = findViewById<RecyclerView>(R.id.rv_events)
        // Starts empty so the RecyclerView has an adapter before any data arrives.
        adapter = EventAdapter(emptyList())
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        findViewById<Button>(R.id.btn_filter_all).setOnClickListener {
            currentFilter = Filter.ALL; applyFilter()
        }
        findViewById<Button>(R.id.btn_filter_pending).setOnClickListener {
            currentFilter = Filter.PENDING; applyFilter()
        }
        findViewById<Button>(R.id.btn_filter_synced).setOnClickListener {
            currentFilter = Filter.SYNCED; applyFilter()
        }

        loadEvents()
    }

    private fun loadEvents() {
        lifecycleScope.launch {
            val dao = AppDatabase.getInstance(this@SessionActivity).rawEventDao()
            // Passes 500 to the DAO, and all filtering works only over the rows this call returns.
            allEvents = dao.getAllEvents(500)
            // lifecycleScope resumes on the main thread, so applyFilter can update views directly
            // here.
            applyFilter()
        }
    }

    private fun applyFilter() {
        val filtered = when (currentFilter) {
            Filter.ALL    -> allEvents
            Filter.PENDING -> allEvents.filter { !it.synced }
            Filter.SYNCED  -> allEvents.filter { it.synced }
        }
        // Counts the filtered list. For example, 10 loaded events with 3 unsynced show 총 3건 under
        // PENDING.
        findViewById<TextView>(R.id.tv_event_count).text = "총 ${filtered.size}건"

        // On an empty result the list is hidden and the adapter is left as it was, so the empty
        // layout takes its place.
        if (filtered.isEmpty()) {
            findViewById<LinearLayout>(R.id.layout_empty).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.rv_events).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.layout_empty).visibility = View.GONE
            findViewById<RecyclerView>(R.id.rv_events).visibility = View.VISIBLE
            adapter.updateData(filtered)
        }
    }
}
