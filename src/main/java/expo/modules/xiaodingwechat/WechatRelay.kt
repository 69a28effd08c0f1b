/*
 * Holds the one share in flight until WeChat replies, then resolves its promise with "success" or
 * "failed". The code that starts a share stores its promise, its request transaction and a timeout
 * runnable here. WXEntryActivity gets WeChat's reply, keeps it only when the transaction matches,
 * and calls finish, which cancels the timeout and clears the state.
 */
package expo.modules.xiaodingwechat

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import expo.modules.kotlin.Promise

// The share that waits for WeChat's reply.
object WechatRelay {
    /**
     * Main-looper handler; the timeout must be posted on it, or removeCallbacks in finish cannot
     * cancel it.
     */
    val handler = Handler(Looper.getMainLooper())
    var pending: Promise? = null
    var transaction: String? = null
    private var timeout: Runnable? = null

    fun setTimeout(runnable: Runnable) { timeout = runnable }

    /**
     * Resolves at most once: with nothing pending, a late reply or a second call returns without
     * effect.
     */
    fun finish(result: String) {
        val promise = pending ?: return
        timeout?.let(handler::removeCallbacks)
        pending = null
        transaction = null
        promise.resolve(result)
    }

    // The app's WeChat id is its manifest's meta-data WECHAT_APP_ID.
    fun api(context: Context) = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        .metaData?.getString("WECHAT_APP_ID").let { WXAPIFactory.createWXAPI(context, it, true).apply { registerApp(it) } }
}

// WeChat answers at the manifest's alias <app package>.wxapi.WXEntryActivity.
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // handleIntent hands WeChat's reply to onResp below; the activity has no screen, so it
        // closes at once.
        WechatRelay.api(this).handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq) {}

    override fun onResp(resp: BaseResp) {
        // Replies to any request other than the pending one are dropped.
        if (resp.transaction != WechatRelay.transaction) return
        WechatRelay.finish(if (resp.errCode == BaseResp.ErrCode.ERR_OK) "success" else "failed")
    }
}
