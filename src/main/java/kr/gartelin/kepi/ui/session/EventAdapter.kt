/*
 * Renders each RawEventEntity as one list row. The holder caches a row's five text views once, and
 * onBindViewHolder fills them from the event's source kind, time, degraded flag and sync flag.
 * updateData replaces the whole list and makes the RecyclerView rebind every visible row.
 */
package kr.gartelin.kepi.ui.session

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kr.gartelin.kepi.R
import kr.gartelin.kepi.data.model.RawEventEntity

/**
 * 이벤트 목록 RecyclerView Adapter.
 */
class EventAdapter(
    private var events: List<RawEventEntity>
) : RecyclerView.Adapter<EventAdapter.EventViewHolder>() {

    /**
     * Looks up the views once, when a row is inflated, so binding a recycled row needs no further
     * findViewById calls.
     */
    class EventViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIcon: TextView = view.findViewById(R.id.tv_event_icon)
        val tvType: TextView = view.findViewById(R.id.tv_event_type)
        val tvTime: TextView = view.findViewById(R.id.tv_event_time)
        val tvDetail: TextView = view.findViewById(R.id.tv_event_detail)
        val tvBadge: TextView = view.findViewById(R.id.tv_sync_badge)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_event, parent, false)
        return EventViewHolder(view)
    }

    /**
     * The time keeps the first 19 characters of occurredAt with T turned into a space, so an
     * ISO-8601 value loses any fraction and zone, and a shorter string is kept whole. Every branch
     * below sets its views in both cases, because a recycled holder still shows the previous
     * event's values.
     */
    override fun onBindViewHolder(holder: EventViewHolder, position: Int) {
        val event = events[position]

        // 아이콘 + 타입
        when (event.sourceKind) {
            "multi_axis_sensor" -> { holder.tvIcon.text = "📊"; holder.tvType.text = "센서 데이터" }
            "bluetooth_signal"  -> { holder.tvIcon.text = "🔵"; holder.tvType.text = "블루투스 신호" }
            "nfc_tag"           -> { holder.tvIcon.text = "📡"; holder.tvType.text = "NFC 태그" }
            else                -> { holder.tvIcon.text = "📌"; holder.tvType.text = event.sourceKind }
        }

        // 시간
        holder.tvTime.text = event.occurredAt.take(19).replace("T", " ")

        // 상세 (degraded_mode 등)
        if (event.degradedMode) {
            // The detail row appears only for degraded events, and confidenceLevel is printed as
            // stored.
            holder.tvDetail.visibility = View.VISIBLE
            holder.tvDetail.text = "저하 모드 (신뢰도: ${event.confidenceLevel})"
        } else {
            holder.tvDetail.visibility = View.GONE
        }

        // 동기화 배지
        if (event.synced) {
            holder.tvBadge.text = "완료"
            holder.tvBadge.setBackgroundColor(0xFF2E7D52.toInt())
        } else {
            holder.tvBadge.text = "대기"
            holder.tvBadge.setBackgroundColor(0xFFE07B39.toInt())
        }
    }

    override fun getItemCount(): Int = events.size

    /**
     * Keeps the given list reference without copying it.
     */
    fun updateData(newEvents: List<RawEventEntity>) {
        events = newEvents
        notifyDataSetChanged()
    }
}
