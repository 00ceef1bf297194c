/*
 * Robolectric tests of where the launch screen sends the user: login, main or error. They run
 * against a loopback server that answers the player API and the DNS panel. Each test seeds
 * preferences and cache files the way a saved login would, starts SplashActivity from the launch
 * intent, and idles the main looper until the next activity starts. It then checks the target
 * screen and what was kept or cleared. Tests that need the panel set DnsChecker.panelUrl first.
 */
package com.example.unitv.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.ImageView
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.example.unitv.R
import com.example.unitv.utils.DnsChecker
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubs.PlayerServerStub

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("UnitVPrefs", Context.MODE_PRIVATE)
    private val server = PlayerServerStub()
    /**
     * Epoch seconds, the unit of exp_date, so now + 86400 is one day ahead.
     */
    private val now = System.currentTimeMillis() / 1000

    @After
    fun stopServer() = server.close()

    /**
     * Binds a free port and closes it at once, which gives a URL where nothing listens and every
     * connection is refused.
     */
    private fun closedUrl() = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}/" }

    private fun file(name: String) = File(context.filesDir, name)

    /**
     * commit writes synchronously, so the login is in UnitVPrefs before the activity starts.
     */
    private fun saveLogin(baseUrl: String?, streams: Int) {
        prefs.edit().putBoolean("isLoggedIn", true).putString("username", "ana")
            .putString("password", "s3cret").putString("baseUrl", baseUrl).commit()
        // streams = 2 writes [{},{}]: one empty object per stream.
        file("streams.json").writeText(List(streams) { "{}" }.joinToString(",", "[", "]"))
    }

    private fun start(): ActivityController<SplashActivity> {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        return Robolectric.buildActivity(SplashActivity::class.java, intent).setup()
    }

    private fun launch(): Activity = start().get()

    // Idles the main looper, moving its clock over the posted delays, until the next screen starts
    private fun nextScreen(activity: Activity, until: () -> Boolean = { true }): String {
        // At most 500 rounds of 100 ms of looper time, 50 s in all. The 10 ms real sleep gives the
        // background network threads time to finish.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The started activity is taken only once until holds, so a screen started earlier
            // stays queued until then.
            if (until()) shadowOf(activity).nextStartedActivity?.let { return it.component!!.className }
            Thread.sleep(10)
        }
        throw AssertionError("no screen started")
    }

    /**
     * The launch must end on login with the given toast, the login flag gone and both cache files
     * deleted.
     */
    private fun assertLoggedOut(toast: String) {
        assertEquals(LoginActivity::class.java.name, nextScreen(launch()))
        assertEquals(toast, ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.contains("isLoggedIn"))
        assertFalse(file("user_info.json").exists() || file("streams.json").exists())
    }

    @Test
    fun launcherShowsLoaderThenGoesToLogin() {
        val activity = launch()
        val loader = activity.findViewById<ImageView>(R.id.gifLoader)
        // Login counts only once the loader holds an animated GIF drawable.
        assertEquals(LoginActivity::class.java.name, nextScreen(activity) { loader.drawable is GifDrawable })
    }

    @Test
    fun activeAccountOnSavedServerGoesToMainAndFollowsPanel() {
        server.addAccount("ana", "s3cret", "Active", now + 86400)
        // The server answers player_api.php only at its root and gives a 404 under new/. The
        // expected main screen therefore comes from the saved URL, and the panel's new/ answer is
        // only stored.
        server.panelAnswer = server.baseUrl + "new/"
        DnsChecker.panelUrl = server.panelUrl
        saveLogin(server.baseUrl, 5)
        assertEquals(MainActivity::class.java.name, nextScreen(launch()))
        assertEquals(server.baseUrl + "new/", prefs.getString("baseUrl", null))
        assertEquals(now + 86400, prefs.getLong("EXP_DATE", 0))
        assertEquals("Active", prefs.getString("USER_STATUS", null))
        assertTrue(prefs.getBoolean("isLoggedIn", false))
        assertTrue(file("user_info.json").readText().contains("Active"))
    }

    @Test
    fun failingSavedServerFallsBackToPanelServer() {
        server.addAccount("ana", "s3cret", "Active", null)
        DnsChecker.panelUrl = server.panelUrl
        // old/player_api.php gets a 404, so reaching main takes a retry at the panel's answer,
        // which defaults to the root base URL and is then saved.
        saveLogin(server.baseUrl + "old/", 5)
        assertEquals(MainActivity::class.java.name, nextScreen(launch()))
        assertEquals(server.baseUrl, prefs.getString("baseUrl", null))
    }

    @Test
    fun disabledOrExpiredAccountIsLoggedOut() {
        server.addAccount("ana", "s3cret", "Disabled", null)
        DnsChecker.panelUrl = server.panelUrl
        // With no saved URL, the panel's answer is the only server.
        saveLogin(null, 5)
        assertLoggedOut("Sua conta foi desativada ou a sessão expirou.")

        // Replaces the account with an active one that expired a minute ago (now - 60), which
        // expects a different toast.
        server.addAccount("ana", "s3cret", "Active", now - 60)
        saveLogin(server.baseUrl, 5)
        assertLoggedOut("Sua assinatura expirou.")
    }

    @Test
    fun tooFewStreamsGoesToError() {
        server.addAccount("ana", "s3cret", "Active", null)
        DnsChecker.panelUrl = server.panelUrl
        // Four streams are too few, while the same active account with five streams reaches main
        // in the other tests.
        saveLogin(null, 4)
        assertEquals(ErrorActivity::class.java.name, nextScreen(launch()))
    }

    @Test
    fun withNoServerTheCacheDecides() {
        // Panel and saved server both refuse connections, so only user_info.json decides. An
        // expiry a minute ahead leads to main, and a minute past logs out with the cache toast.
        DnsChecker.panelUrl = closedUrl()
        saveLogin(closedUrl(), 5)
        file("user_info.json").writeText("""{"status":"Active","exp_date":${now + 60}}""")
        assertEquals(MainActivity::class.java.name, nextScreen(launch()))

        file("user_info.json").writeText("""{"status":"Active","exp_date":${now - 60}}""")
        assertLoggedOut("Problema ao conectar com o servidor. Usando dados em cache.")
    }

    @Test
    fun leavingDuringTheStatusRequestKeepsTheSession() {
        // The panel sends the status request to this socket, which accepts the connection but
        // never answers.
        ServerSocket(0).use { silent ->
            server.panelAnswer = "http://127.0.0.1:${silent.localPort}/"
            DnsChecker.panelUrl = server.panelUrl
            saveLogin(null, 5)
            val controller = start()
            // accept throws after 10 ms, and runCatching turns that into null, so each polling
            // round stays short.
            silent.soTimeout = 10
            // The server takes the request and never answers; the user leaves meanwhile
            val request = (1..500).firstNotNullOf {
                shadowOf(Looper.getMainLooper()).idle()
                runCatching { silent.accept() }.getOrNull()
            }
            // Pause, stop and destroy the activity while the accepted connection is still open,
            // then close the connection.
            request.use { controller.pause().stop().destroy() }
            // Five seconds of looper time let any delayed step run. The session must survive and
            // no screen may start.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            assertTrue(prefs.getBoolean("isLoggedIn", false))
            assertNull(shadowOf(controller.get()).nextStartedActivity)
        }
    }
}
