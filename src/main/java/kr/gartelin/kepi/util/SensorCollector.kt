/*
 * Takes one-off readings of location, gyroscope and accelerometer, runs short BLE scans, and turns
 * BLE results into a JSON payload, with each source gated by its own consent flag in PrefManager.
 * collectOnce reads location, gyroscope and accelerometer in turn inside one shared timeout, and
 * each motion read goes through readSensorOnce, which waits for a single sensor event. scanBleOnce
 * is separate: it starts a scan, waits a fixed time while a callback fills a map keyed by address,
 * then stops the scan. bleDevicesToPayload wraps that list with a count and a timestamp.
 */
package kr.gartelin.kepi.util

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.LocationManager
import android.os.Build
import android.util.Log
import java.time.Instant
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

class SensorCollector(
    private val context: Context,
    private val prefs: PrefManager,
) {
    companion object {
        private const val TAG = "SensorCollector"
    }

    /**
     * A field stays null when its consent is off, permission is missing, the sensor is absent or
     * its read timed out.
     */
    data class SensorReading(
        val gpsLat: Double? = null,
        val gpsLng: Double? = null,
        val gpsAccuracyM: Float? = null,
        val gyroscopePitch: Float? = null,
        val gyroscopeYaw: Float? = null,
        val gyroscopeRoll: Float? = null,
        val accelerometerX: Float? = null,
        val accelerometerY: Float? = null,
        val accelerometerZ: Float? = null,
        val collectedAt: String = Instant.now().toString(),
    )

    /**
     * GPS + 자이로스코프 + 가속도계 수집
     * 사용자 동의(Consent) 없으면 해당 항목 건너뜀
     * NOTE: BLE 스캔은 collectOnce()에서 제외, 별도 scanBleOnce() 사용
     */
    suspend fun collectOnce(timeoutMs: Long = 3_000L): SensorReading? {
        /**
         * All three reads share timeoutMs; each motion read may take up to 1 s, so with the
         * default 3 s both fit. If the outer timeout fires, the method returns null and values
         * already gathered are dropped, not returned.
         */
        return withTimeoutOrNull(timeoutMs) {
            var lat: Double? = null
            var lng: Double? = null
            var gpsAcc: Float? = null
            var pitch: Float? = null
            var yaw: Float? = null
            var roll: Float? = null
            var ax: Float? = null
            var ay: Float? = null
            var az: Float? = null
            // The timestamp marks the start of collection, not when the readings arrive.
            val ts = Instant.now().toString()

            val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

            // GPS
            if (prefs.consentGps) {
                try {
                    val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                    // Only the cached last fix is used and no new location is requested; the GPS
                    // provider wins, the network provider is the fallback, and if both give null
                    // the location fields stay null.
                    val loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                        ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    loc?.let {
                        lat = it.latitude
                        lng = it.longitude
                        gpsAcc = it.accuracy
                    }
                } catch (e: SecurityException) {
                    Log.w(TAG, "GPS 권한 없음")
                } catch (e: Exception) {
                    Log.w(TAG, "GPS 오류: ${e.message}")
                }
            }

            // 자이로스코프
            if (prefs.consentGyroscope) {
                // The first three event values go to pitch, yaw and roll in that order; a null
                // result (no sensor, or no event within 1 s) leaves all three null.
                readSensorOnce(sm, Sensor.TYPE_GYROSCOPE)?.let { v ->
                    pitch = v[0]; yaw = v[1]; roll = v[2]
                }
            }

            // 가속도계
            if (prefs.consentAccelerometer) {
                // Accelerometer values are in m/s² and include gravity, so a phone lying flat
                // reads about 9.8 on z.
                readSensorOnce(sm, Sensor.TYPE_ACCELEROMETER)?.let { v ->
                    ax = v[0]; ay = v[1]; az = v[2]
                }
            }

            SensorReading(lat, lng, gpsAcc, pitch, yaw, roll, ax, ay, az, ts)
        }
    }

    data class BleDevice(
        val address: String,   // MAC 주소
        val name: String?,
        val rssi: Int,
    )

    /**
     * BLE 스캔
     * 사용자 동의(consent_ble) 필요
     *
     * @param scanDurationMs 스캔 유지 시간 (기본 2초)
     * @return 수신된 BLE 기기 목록 (RSSI 내림차순), 실패 시 빈 목록
     */
    suspend fun scanBleOnce(scanDurationMs: Long = 2_000L): List<BleDevice> {
        /**
         * Consent is checked before any Bluetooth service is touched.
         */
        if (!prefs.consentBle) return emptyList()

        return try {
            val btManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
                ?: return emptyList()
            val adapter = btManager.adapter ?: return emptyList()
            if (!adapter.isEnabled) return emptyList()

            val scanner = adapter.bluetoothLeScanner ?: return emptyList()
            // Keyed by address, so repeated advertisements from one device overwrite its entry and
            // only its latest RSSI is kept.
            val found = mutableMapOf<String, BleDevice>()

            val settings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()

            val callback = object : ScanCallback() {
                override fun onScanResult(callbackType: Int, result: ScanResult) {
                    val address = result.device.address ?: return
                    // Reading the name can throw SecurityException without the connect permission
                    // on Android 12 and later; the name is then null.
                    val name = try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) result.device.name
                        else @Suppress("DEPRECATION") result.device.name
                    } catch (_: SecurityException) { null }
                    found[address] = BleDevice(address, name, result.rssi)
                }

                // A failure is only logged; the caller still waits the full duration and gets
                // whatever was found, often an empty list.
                override fun onScanFailed(errorCode: Int) {
                    Log.w(TAG, "BLE 스캔 실패: errorCode=$errorCode")
                }
            }

            try {
                // A null filter list means every advertising device is reported.
                scanner.startScan(null, settings, callback)
                delay(scanDurationMs)
                // Strongest signal first: a device at -40 dBm comes before one at -75 dBm.
                found.values.sortedByDescending { it.rssi }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled caller is not turned into an empty
                // result.
                throw e
            } catch (e: SecurityException) {
                Log.w(TAG, "BLE 스캔 권한 없음: ${e.message}")
                emptyList()
            } catch (e: Exception) {
                Log.w(TAG, "BLE 스캔 오류: ${e.message}")
                emptyList()
            } finally {
                // Also runs when startScan or delay throws or the coroutine is cancelled, so the
                // scan is never left running.
                try { scanner.stopScan(callback) } catch (_: Exception) {}
            }
        } catch (e: CancellationException) {
            // The outer catches cover failures that happen before the scan starts, such as getting
            // the service or the scanner.
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "BLE 초기화 오류: ${e.message}")
            emptyList()
        }
    }

    /**
     * BLE 스캔 결과 → JSON 페이로드
     */
    fun bleDevicesToPayload(devices: List<BleDevice>): JSONObject {
        val arr = JSONArray()
        for (d in devices) {
            arr.put(JSONObject().apply {
                put("address", d.address)
                // A null name is left out of the object rather than written as JSON null.
                d.name?.let { put("name", it) }
                put("rssi", d.rssi)
            })
        }
        return JSONObject().apply {
            put("devices", arr)
            put("device_count", devices.size)
            // This is the time the payload is built, not the time of the scan.
            put("scanned_at", Instant.now().toString())
        }
    }

    private suspend fun readSensorOnce(
        sm: SensorManager,
        sensorType: Int,
        timeoutMs: Long = 1_000L,
    ): FloatArray? = withTimeoutOrNull(timeoutMs) {
        suspendCancellableCoroutine { cont ->
            val sensor = sm.getDefaultSensor(sensorType)
            // A device without this sensor type resumes at once with null instead of waiting for
            // the timeout.
            if (sensor == null) { cont.resume(null); return@suspendCancellableCoroutine }

            val listener = object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent) {
                    // Unregistering on the first event makes this a single reading; the isActive
                    // check keeps a queued second event or a late event after the timeout from
                    // resuming twice.
                    sm.unregisterListener(this)
                    // The values are copied so the result does not share the event's array.
                    if (cont.isActive) cont.resume(event.values.copyOf())
                }
                override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
            }
            sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_FASTEST)
            cont.invokeOnCancellation { sm.unregisterListener(listener) }
        }
    }
}
