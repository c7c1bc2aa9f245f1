/*
 * Login screen that signs in with email and password through the remote data source. On success it
 * stores the token, user id and email in preferences and opens the home screen. onCreate skips the
 * form when preferences already report a login. The sign-in call runs on the IO dispatcher inside
 * lifecycleScope, and its result is applied back on the main thread.
 */
package kr.gartelin.kepi.ui.login

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kr.gartelin.kepi.R
import kr.gartelin.kepi.data.remote.SupabaseDataSource
import kr.gartelin.kepi.ui.home.HomeActivity
import kr.gartelin.kepi.ui.settings.SettingsActivity
import kr.gartelin.kepi.util.PrefManager

/**
 * 로그인 화면
 *
 * 이메일/비밀번호로 로그인 (Supabase Auth)
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var prefs: PrefManager
    private lateinit var remote: SupabaseDataSource

    private lateinit var etEmail: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnDoLogin: Button
    private lateinit var tvMessage: TextView
    private lateinit var btnGoSettings: Button
    private lateinit var tvHelp: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // prefs must exist first, because remote is built from it and the login check reads it.
        prefs = PrefManager(this)
        remote = SupabaseDataSource(prefs)

        // 이미 로그인 상태면 바로 홈으로
        if (prefs.isLoggedIn()) {
            goHome()
            // Returning here leaves every lateinit view field unset, so nothing on this path may
            // touch them.
            return
        }

        etEmail = findViewById(R.id.et_login_email)
        etPassword = findViewById(R.id.et_login_password)
        btnDoLogin = findViewById(R.id.btn_do_login)
        tvMessage = findViewById(R.id.tv_login_message)
        btnGoSettings = findViewById(R.id.btn_go_settings)
        tvHelp = findViewById(R.id.tv_login_help)

        // The button re-checks this at click time, since settings may be completed in between.
        if (!prefs.isConfigured()) {
            showMessage("서버 연결 설정을 먼저 완료해 주세요.")
        }

        btnDoLogin.setOnClickListener {
            val email = etEmail.text.toString().trim()
            // The password is not trimmed like the email, so surrounding spaces stay part of it.
            val password = etPassword.text.toString()

            if (email.isEmpty() || password.isEmpty()) {
                showMessage("이메일과 비밀번호를 입력해 주세요.")
                return@setOnClickListener
            }
            if (!prefs.isConfigured()) {
                showMessage("서버 연결 설정을 먼저 완료해 주세요.")
                return@setOnClickListener
            }

            // Disabled to block duplicate requests; it is re-enabled only on failure, because
            // success finishes the activity.
            btnDoLogin.isEnabled = false
            showMessage("로그인 중...")

            lifecycleScope.launch {
                val (token, userId) = withContext(Dispatchers.IO) { remote.signIn(email, password) }
                // Both values must be non-null; either one null is reported as wrong credentials.
                if (token != null && userId != null) {
                    prefs.accessToken = token
                    prefs.userId = userId
                    prefs.userEmail = email
                    goHome()
                } else {
                    showMessage("이메일 또는 비밀번호를 확인해 주세요.")
                    btnDoLogin.isEnabled = true
                }
            }
        }

        btnGoSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        tvHelp.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://help-portal.example/manual")))
        }
    }

    private fun showMessage(msg: String) {
        tvMessage.text = msg
        tvMessage.visibility = View.VISIBLE
    }

    private fun goHome() {
        val intent = Intent(this, HomeActivity::class.java)
        // Clearing the task removes this screen from the back stack, so Back from home cannot
        // return here.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
}
