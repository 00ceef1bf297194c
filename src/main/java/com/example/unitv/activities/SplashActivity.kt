/*
 * Decides at launch whether the app opens the login screen, the main screen or the error screen,
 * based on saved credentials and a live account check. Credentials and a base URL come from the
 * "UnitVPrefs" preferences. The saved URL is tried first, and only an HTTP failure, an empty body
 * or an exception there falls through to the URL that DnsChecker hands back, where the same check
 * runs with a cache fallback. Active, unexpired accounts with at least five cached streams go on
 * to MainActivity, while inactive or expired ones are wiped and sent to login. Every delayed
 * navigation is posted on one main-thread handler, which onDestroy empties.
 */
package com.example.unitv.activities

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.example.unitv.R
import com.example.unitv.models.UserApiResponse
import com.example.unitv.network.RetrofitClient
import com.example.unitv.utils.CacheManager
import com.example.unitv.utils.DnsChecker
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.util.Date
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Startup gate that shows a loader while the account is checked, then replaces itself with the
 * next screen by starting it in a cleared task.
 */
class SplashActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before the coroutine starts, so every helper below can rely on it being
     * initialised.
     */
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Shared by both delayed navigations so that onDestroy can cancel whichever one is pending.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fullscreen
        supportActionBar?.hide()
        // The immersive sticky flag keeps the status and navigation bars hidden, and a swipe only
        // reveals them for a moment.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                )
        @Suppress("DEPRECATION")
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        setContentView(R.layout.activity_splash)

        // Loader
        val gifImageView = findViewById<ImageView>(R.id.gifLoader)
        // The animated loader plays for the whole check, including the 2 s or 5 s navigation
        // delays.
        Glide.with(this).asGif().load(R.drawable.loader).into(gifImageView)

        // Prefs + DNS
        sharedPreferences = getSharedPreferences("UnitVPrefs", MODE_PRIVATE)

        // Runs in lifecycleScope, so the network checks are cancelled if the activity is destroyed
        // before they finish.
        lifecycleScope.launch {
            val isLoggedIn = sharedPreferences.getBoolean("isLoggedIn", false)
            val username = sharedPreferences.getString("username", null)
            val password = sharedPreferences.getString("password", null)
            val savedBaseUrl = sharedPreferences.getString("baseUrl", null)

            // When any of these three values is missing, the user goes to login without the
            // preferences being cleared.
            if (!isLoggedIn || username.isNullOrEmpty() || password.isNullOrEmpty()) {
                Log.d("SplashCheck", "Nenhum login salvo. Navegando para LoginActivity.")
                navigateToLoginAfterDelay()
                return@launch
            }

            // A blank saved URL skips straight to the DnsChecker path at the end of this block.
            if (savedBaseUrl.isNullOrBlank()) {
                Log.d("SplashCheck", "Sem DNS salva. Vai tentar DnsChecker.")
            } else {
                try {
                    Log.d("SplashCheck", "Tentando validar DNS salvo com as credenciais...")
                    // The URL is configured and written to preferences before it has been
                    // validated, so a failing URL stays stored until a later write replaces it.
                    applyBaseUrl(savedBaseUrl)
                    val apiSaved = RetrofitClient.getApiForUrl(savedBaseUrl)

                    val respSaved = apiSaved.getUserInfo(username, password)
                    if (!respSaved.isSuccessful) {
                        Log.d("SplashCheck", "Falha HTTP ao validar DNS salva; tentando DnsChecker.")
                    } else {
                        val bodySaved = respSaved.body()
                        if (bodySaved == null) {
                            Log.d("SplashCheck", "Corpo nulo ao validar DNS salva; tentando DnsChecker.")
                        } else {
                            // use closes the response body even when a return@launch leaves the
                            // block early.
                            bodySaved.use {
                                val userResponseSaved = Gson().fromJson(it.string(), UserApiResponse::class.java)
                                val userInfoSaved = userResponseSaved.userInfo

                                // The status is compared without regard to case, so "active"
                                // passes, while a missing userInfo or any other status logs the
                                // user out.
                                if (userInfoSaved == null || !"Active".equals(userInfoSaved.status, true)) {
                                    Toast.makeText(
                                        this@SplashActivity,
                                        "Sua conta foi desativada ou a sessão expirou.",
                                        Toast.LENGTH_LONG
                                    ).show()
                                    logoutAndNavigateToLogin()
                                    return@launch
                                }

                                val expDate = userInfoSaved.exp_date
                                // exp_date is read as seconds and multiplied by 1000 to get
                                // milliseconds, so 1_700_000_000 becomes Date(1_700_000_000_000).
                                val expiryDateSaved = expDate?.let { Date(it * 1000) }
                                // A null exp_date is stored as 0L, which cannot be told apart from
                                // a real zero.
                                sharedPreferences.edit()
                                    .putLong("EXP_DATE", expDate ?: 0L)
                                    .putString("USER_STATUS", userInfoSaved.status)
                                    .putBoolean("isLoggedIn", true)
                                    .putString("baseUrl", savedBaseUrl)
                                    .apply()

                                CacheManager.saveUserInfo(this@SplashActivity, userInfoSaved)

                                // With no expiry date the account is treated as unexpired.
                                if (expiryDateSaved != null && expiryDateSaved.before(Date())) {
                                    Toast.makeText(
                                        this@SplashActivity,
                                        "Sua assinatura expirou.",
                                        Toast.LENGTH_LONG
                                    ).show()
                                    logoutAndNavigateToLogin()
                                } else {
                                    val streams = CacheManager.loadStreams(this@SplashActivity)
                                    // At least five cached streams are required, so a cache
                                    // holding four sends the user to the error screen.
                                    if (!streams.isNullOrEmpty() && streams.size >= 5) {
                                        // Even after the saved URL is validated, DnsChecker is
                                        // consulted, and its URL replaces the saved one before the
                                        // main screen opens.
                                        DnsChecker.checkAndUpdateDns(sharedPreferences) { panelBaseUrl ->
                                            lifecycleScope.launch {
                                                // Switch to the panel's URL when it differs from the saved one
                                                if (panelBaseUrl != savedBaseUrl) {
                                                    applyBaseUrl(panelBaseUrl)
                                                }
                                                navigateToMainAfterDelay()
                                            }
                                        }
                                    } else {
                                        Log.d("SplashCheck", "Streams inválidas ou insuficientes - indo para ErrorActivity (DNS salvo válido).")
                                        navigateToError()
                                    }
                                }
                            }
                            // Any parsed body ends the outer coroutine here, so the DnsChecker
                            // fallback below only runs after an HTTP failure, a null body or an
                            // exception.
                            return@launch
                        }
                    }
                } catch (e: Exception) {
                    // Cancellation is rethrown so that the generic catch does not swallow
                    // lifecycleScope cancellation and carry on into the fallback.
                    if (e is CancellationException) throw e
                    Log.d("SplashCheck", "Erro ao validar DNS salva: ${e.message}. Vai tentar DnsChecker.")
                }
            }

            // Fallback path, which repeats the account check against whatever URL DnsChecker
            // passes to its callback.
            DnsChecker.checkAndUpdateDns(sharedPreferences) { currentBaseUrl ->
                lifecycleScope.launch {
                    try {
                        Log.d("SplashCheck", "Verificando status do usuário no servidor: $username")

                        applyBaseUrl(currentBaseUrl)

                        // A null or blank callback URL falls back to the default
                        // RetrofitClient.api. In that case applyBaseUrl has already kept the
                        // current configuration.
                        val apiService = if (!currentBaseUrl.isNullOrBlank()) {
                            RetrofitClient.getApiForUrl(currentBaseUrl)
                        } else {
                            RetrofitClient.api
                        }

                        // Unlike the saved-URL attempt, an HTTP failure here goes straight to the
                        // error screen with no further retry.
                        val response = apiService.getUserInfo(username, password)
                        if (!response.isSuccessful) {
                            Log.d("SplashCheck", "Falha ao verificar sessão. Indo para ErrorActivity.")
                            navigateToError()
                            return@launch
                        }

                        val body = response.body()
                        if (body == null) {
                            Log.d("SplashCheck", "Corpo da resposta nulo.")
                            navigateToError()
                            return@launch
                        }

                        body.use {
                            val json = it.string()
                            // Only a malformed JSON body counts as an invalid session and triggers
                            // a full logout. Other exceptions reach the outer cache fallback.
                            try {
                                val userResponse = Gson().fromJson(json, UserApiResponse::class.java)

                                val userInfo = userResponse.userInfo
                                if (userInfo == null || !"Active".equals(userInfo.status, true)) {
                                    Toast.makeText(
                                        this@SplashActivity,
                                        "Sua conta foi desativada ou a sessão expirou.",
                                        Toast.LENGTH_LONG
                                    ).show()
                                    logoutAndNavigateToLogin()
                                    // This return leaves only the inner launch started by the
                                    // DnsChecker callback.
                                    return@launch
                                }

                                val expDate = userInfo.exp_date
                                val expiryDate = expDate?.let { Date(it * 1000) }

                                sharedPreferences.edit()
                                    .putLong("EXP_DATE", expDate ?: 0L)
                                    .putString("USER_STATUS", userInfo.status)
                                    .putBoolean("isLoggedIn", true)
                                    .putString("baseUrl", currentBaseUrl)
                                    .apply()

                                // cache do usuário para uso offline
                                CacheManager.saveUserInfo(this@SplashActivity, userInfo)

                                // Same expiry rule as the saved-URL path: a past date logs out,
                                // and a null date passes.
                                if (expiryDate != null && expiryDate.before(Date())) {
                                    Toast.makeText(
                                        this@SplashActivity,
                                        "Sua assinatura expirou.",
                                        Toast.LENGTH_LONG
                                    ).show()
                                    logoutAndNavigateToLogin()
                                } else {
                                    // Verificação de cache de streams
                                    val streams = CacheManager.loadStreams(this@SplashActivity)
                                    if (!streams.isNullOrEmpty() && streams.size >= 5) {
                                        Log.d("SplashCheck", "Login válido e streams ok. Navegando para MainActivity.")
                                        navigateToMainAfterDelay()
                                    } else {
                                        Log.d("SplashCheck", "Streams inválidas ou insuficientes - indo para ErrorActivity")
                                        navigateToError()
                                    }
                                }
                            } catch (e: JsonSyntaxException) {
                                Log.d("SplashCheck", "Resposta inválida do servidor. Deslogando.")
                                Toast.makeText(
                                    this@SplashActivity,
                                    "Sessão inválida. Faça o login novamente.",
                                    Toast.LENGTH_SHORT
                                ).show()
                                logoutAndNavigateToLogin()
                            }
                        }
                    } catch (e: Exception) {
                        // Cancellation is rethrown so that it is never treated as a connection
                        // error that shows the cache toast.
                        if (e is CancellationException) throw e
                        Log.e("SplashCheck", "Erro de conexão: ${e.message}. Tentando usar cache.")
                        Toast.makeText(
                            this@SplashActivity,
                            "Problema ao conectar com o servidor. Usando dados em cache.",
                            Toast.LENGTH_LONG
                        ).show()

                        // Offline fallback, where a cached user judged valid by CacheManager plus
                        // at least five cached streams still reach the main screen.
                        if (CacheManager.hasValidUserCache(this@SplashActivity)) {
                            val streams = CacheManager.loadStreams(this@SplashActivity)
                            if (!streams.isNullOrEmpty() && streams.size >= 5) {
                                Log.d("SplashCheck", "Cache válido e streams ok - navegando para MainActivity")
                                navigateToMainAfterDelay()
                            } else {
                                Log.d("SplashCheck", "Cache válido mas streams inválidas - indo para ErrorActivity")
                                navigateToError()
                            }
                        } else {
                            Log.d("SplashCheck", "Nenhum cache válido encontrado. Deslogando.")
                            logoutAndNavigateToLogin()
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // Dropping the pending posts stops a destroyed splash screen from starting LoginActivity
        // or MainActivity later.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Clears the cached data and every preference, including credentials and the base URL, so the
     * next launch takes the no-login path.
     */
    private fun logoutAndNavigateToLogin() {
        Log.d("SplashCheck", "Limpando todos os dados do usuário e deslogando.")
        CacheManager.clearCache(this)
        sharedPreferences.edit().clear().apply()
        navigateToLoginAfterDelay()
    }

    /**
     * Waits 2 s, then starts login in a new cleared task so that back cannot return to the splash
     * screen.
     */
    private fun navigateToLoginAfterDelay() {
        handler.postDelayed({
            startActivity(Intent(this, LoginActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            })
            finish()
        }, 2000)
    }

    /**
     * Waits 5 s before opening the main screen, and the post is cancelled if the activity is
     * destroyed first.
     */
    private fun navigateToMainAfterDelay() {
        handler.postDelayed({
            startActivity(Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            })
            finish()
        }, 5000)
    }

    /**
     * Runs at once with no handler post, so onDestroy cannot cancel it.
     */
    private fun navigateToError() {
        startActivity(Intent(this, ErrorActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
        finish()
    }

    /**
     * Blank URLs are ignored. Otherwise the URL is saved even if RetrofitClient.configureRetrofit
     * throws, because that exception is swallowed.
     */
    private fun applyBaseUrl(baseUrl: String?) {
        if (!baseUrl.isNullOrBlank()) {
            try {
                RetrofitClient.configureRetrofit(baseUrl)
            } catch (_: Exception) { }
            sharedPreferences.edit().putString("baseUrl", baseUrl).apply()
            Log.d("SplashCheck", "Base URL aplicada: $baseUrl")
        } else {
            Log.w("SplashCheck", "Base URL vazia; mantendo a atual.")
        }
    }
}
