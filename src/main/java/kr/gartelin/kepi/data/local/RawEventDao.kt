/*
 * Queues raw events locally: rows enter unsynced, getPendingEvents picks the due ones, and
 * markSynced or markFailed records each upload result by client_id.
 */
package kr.gartelin.kepi.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kr.gartelin.kepi.data.model.RawEventEntity

@Dao
interface RawEventDao {

    /**
     * A duplicate client_id is dropped, keeping the existing row.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(event: RawEventEntity)

    /**
     * next_retry_at must use the same UTC ISO text format for this string comparison to order
     * correctly; null means the row is due at once.
     */
    @Query("SELECT * FROM raw_events WHERE synced = 0 AND (next_retry_at IS NULL OR next_retry_at <= strftime('%Y-%m-%dT%H:%M:%fZ','now')) LIMIT :limit")
    suspend fun getPendingEvents(limit: Int = 200): List<RawEventEntity>

    @Query("UPDATE raw_events SET synced = 1 WHERE client_id IN (:ids)")
    suspend fun markSynced(ids: List<String>)

    /**
     * Adds one to retry_count per call, e.g. 2 becomes 3, and gives all listed ids the same next
     * retry time.
     */
    @Query("UPDATE raw_events SET retry_count = retry_count + 1, next_retry_at = :nextRetryAt WHERE client_id IN (:ids)")
    suspend fun markFailed(ids: List<String>, nextRetryAt: String)

    @Query("SELECT COUNT(*) FROM raw_events WHERE synced = 0")
    suspend fun pendingCount(): Int

    // occurred_at 오름차순 (시간순)
    @Query("SELECT * FROM raw_events ORDER BY occurred_at ASC LIMIT :limit")
    suspend fun getAllEvents(limit: Int = 500): List<RawEventEntity>

    @Query("SELECT * FROM raw_events WHERE synced = 1 ORDER BY occurred_at DESC LIMIT :limit")
    suspend fun getSyncedEvents(limit: Int = 200): List<RawEventEntity>

    @Query("SELECT COUNT(*) FROM raw_events WHERE occurred_at >= :todayStart")
    suspend fun todayCount(todayStart: String): Int

    // 만료 데이터 삭제
    @Query("DELETE FROM raw_events WHERE synced = 1 AND occurred_at < :cutoff")
    suspend fun deleteSyncedBefore(cutoff: String)

    /**
     * Removes old rows whether synced or not, unlike deleteSyncedBefore.
     */
    @Query("DELETE FROM raw_events WHERE occurred_at < :cutoff")
    suspend fun deleteExpiredBefore(cutoff: String)
}
