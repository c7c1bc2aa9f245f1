package kr.gartelin.kepi.service

import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import android.util.Log
import kr.gartelin.kepi.util.PrefManager
import org.json.JSONObject

/**
 * 폰 노드 응답 — 다른 기기의 NfcReaderService.handleHcePhone 이 보내는 AID SELECT 에
 * {"workspaceId","deviceId","token"} + 90 00 으로 답한다.
 * 설정에서 HCE 가 꺼져 있거나 워크스페이스가 없으면 오류 상태어만 돌려준다.
 */
class PhoneNodeHceService : HostApduService() {

    companion object {
        private const val TAG = "PhoneNodeHceService"
        // SELECT by name, AID F0 43 41 52 45 4C 4F 57 (res/xml/phone_node_aid.xml)
        private val SELECT_AID = byteArrayOf(
            0x00, 0xA4.toByte(), 0x04, 0x00, 0x08,
            0xF0.toByte(), 0x43, 0x41, 0x52, 0x45, 0x4C, 0x4F, 0x57
        )
        private val SW_OK = byteArrayOf(0x90.toByte(), 0x00)
        private val SW_FILE_NOT_FOUND = byteArrayOf(0x6A, 0x82.toByte())
        private val SW_CONDITIONS_NOT_SATISFIED = byteArrayOf(0x69, 0x85.toByte())
    }

    override fun processCommandApdu(commandApdu: ByteArray, extras: Bundle?): ByteArray {
        if (commandApdu.size < SELECT_AID.size || !commandApdu.copyOf(SELECT_AID.size).contentEquals(SELECT_AID)) {
            return SW_FILE_NOT_FOUND
        }
        val prefs = PrefManager(this)
        if (!prefs.hceEnabled || prefs.activeWorkspaceId.isEmpty()) {
            Log.w(TAG, "폰 노드 응답 꺼짐 또는 워크스페이스 미설정")
            return SW_CONDITIONS_NOT_SATISFIED
        }
        val json = JSONObject()
            .put("workspaceId", prefs.activeWorkspaceId)
            .put("deviceId", prefs.deviceId)
            .put("token", prefs.hceToken)
        return json.toString().toByteArray(Charsets.UTF_8) + SW_OK
    }

    override fun onDeactivated(reason: Int) {
        Log.d(TAG, "폰 노드 연결 해제: $reason")
    }
}
