/*
 * Robolectric tests drive XiaodingWechatModule through the stubbed Expo definition. call looks up
 * a function by name, passes a promise that collects resolved values, and idles the main looper so
 * posted work runs. WeChat installs a package signed as the SDK expects and replies to the last
 * started activity's request through WXEntryActivity. Example.run takes url, title, description
 * and an optional reply code from system properties.
 */
package expo.modules.xiaodingwechat

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.graphics.drawable.ColorDrawable
import android.os.Looper.getMainLooper
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.AppContext
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf

// Stand-in for the WeChat app: installs as the SDK checks, answers the last request sent.
object WeChat {
    fun install() = shadowOf(getApplication().packageManager).installPackage(PackageInfo().apply {
        packageName = "com.tencent.mm"
        // Reads the SDK's private signature constant by reflection, so the installed package
        // carries the signature the SDK compares against.
        val field = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
        signatures = arrayOf(Signature(field.apply { isAccessible = true }.get(null) as String))
    })

    /**
     * Rebuilds the request from the last started activity's extras and replies with its
     * transaction, so WechatRelay accepts the reply; errCode 0 is ERR_OK.
     */
    fun answer(code: Int) = SendMessageToWX.Req(shadowOf(getApplication()).nextStartedActivity.extras).also {
        WXEntryActivity().onResp(SendMessageToWX.Resp().apply { transaction = it.transaction; errCode = code })
    }
}

// The app's part: gives the module its context and icon, and calls it as JavaScript does.
@RunWith(RobolectricTestRunner::class)
class Example {
    private val app = getApplication()
    private val module = XiaodingWechatModule().apply {
        appContext = AppContext(app)
        shadowOf(app.packageManager).setApplicationIcon(app.packageName, ColorDrawable())
    }

    fun call(name: String, vararg args: String): List<Any?> {
        val results = mutableListOf<Any?>()
        // An empty result list means the promise has not resolved yet.
        val promise = Promise { results += it }
        val function = module.definition().functions.getValue(name)
        // Zero-argument functions such as isInstalled return their value directly; all others are
        // called with three arguments and the promise.
        if (function is Function0<*>) promise.resolve(function())
        else (function as (Any, Any, Any, Promise) -> Unit)(args[0], args[1], args[2], promise)
        // idle runs only tasks that are due now, so a delayed timeout stays queued.
        shadowOf(getMainLooper()).idle()
        return results
    }

    @Test
    fun run() {
        // Without a reply property, WeChat stays uninstalled.
        val reply = System.getProperty("reply")?.toInt()
        if (reply != null) WeChat.install()
        println("isInstalled: " + call("isInstalled").single())
        val share = call("shareWebpage", System.getProperty("url"), System.getProperty("title"), System.getProperty("description"))
        // A reply is only sent while the share is still waiting.
        if (share.isEmpty()) reply?.let(WeChat::answer)
        println("shareWebpage: " + share.single())
    }
}

@RunWith(RobolectricTestRunner::class)
class XiaodingWechatModuleTest {
    val example = Example()
    val page = "https://xiaoding.dinggebaojian.com/api/public/restaurant-page/7"

    @Test
    fun withoutWeChat() {
        assertEquals(listOf(false), example.call("isInstalled"))
        assertEquals(listOf("unavailable"), example.call("shareWebpage", "https://www.xiaoding.me/restaurant/12", "A", "B"))
    }

    @Test
    fun refusedPages() {
        // Covers an http scheme, user info, an id with a leading zero and an unlisted path; each
        // must fail without waiting for WeChat.
        for (url in listOf("http://www.xiaoding.me/invitation/a", "https://u@www.xiaoding.me/invitation/a", "https://www.xiaoding.me/restaurant/01", "https://www.xiaoding.me/a")) {
            assertEquals(url, listOf("failed"), example.call("shareWebpage", url, "A", "B"))
        }
    }

    @Test
    fun withWeChat() {
        WeChat.install()
        assertEquals(listOf(true), example.call("isInstalled"))
        val first = example.call("shareWebpage", page, "A", "B")
        // While the first share waits, a second one gets "busy".
        assertEquals(listOf("busy"), example.call("shareWebpage", page, "A", "B"))
        // Two minutes of looper time fire the first share's timeout, which resolves it as
        // "unknown".
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertEquals(listOf("unknown"), first)
        val share = example.call("shareWebpage", page, "Title", "B")
        assertEquals("Title", WeChat.answer(0).message.title)
        assertEquals(listOf("success"), share)
    }
}
