/*
 * Defines the raw_events row that RawEventDao stores, one per captured event, keyed by a
 * caller-supplied client_id. Timestamps are kept as text and compared as strings, and the indices
 * on synced and occurred_at back the DAO's pending filter, time ordering and cutoff deletes.
 */
package kr.gartelin.kepi.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

// ── Room 엔티티 ──

@Entity(
    tableName = "raw_events",
    indices = [Index(value = ["synced"]), Index(value = ["occurred_at"])],
)
/**
 * Defaults make a new row unsynced with zero retries and a null next_retry_at, so it is due for
 * upload immediately; clientClockOffsetMs and tapSessionId may be null.
 */
data class RawEventEntity(
    @PrimaryKey @ColumnInfo(name = "client_id") val clientId: String,
    @ColumnInfo(name = "workspace_id")          val workspaceId: String,
    @ColumnInfo(name = "source_kind")           val sourceKind: String,
    @ColumnInfo(name = "payload_json")          val payloadJson: String,
    @ColumnInfo(name = "metadata_json")         val metadataJson: String,
    @ColumnInfo(name = "device_id")             val deviceId: String,
    @ColumnInfo(name = "occurred_at")           val occurredAt: String,
    @ColumnInfo(name = "client_clock_offset_ms") val clientClockOffsetMs: Long?,
    @ColumnInfo(name = "device_owner_role")     val deviceOwnerRole: String,
    @ColumnInfo(name = "tap_session_id")        val tapSessionId: String?,
    @ColumnInfo(name = "degraded_mode")         val degradedMode: Boolean = false,
    @ColumnInfo(name = "confidence_level")      val confidenceLevel: String = "high",
    @ColumnInfo(name = "retry_count")           val retryCount: Int = 0,
    @ColumnInfo(name = "next_retry_at")         val nextRetryAt: String? = null,
    @ColumnInfo(name = "synced")                val synced: Boolean = false,
    @ColumnInfo(name = "created_at")            val createdAt: String,
)
