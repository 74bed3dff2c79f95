/*
 * Runs each JS-facing entry point of the module once, in a host-like order, and prints each event
 * the module sends. The listener is registered first so that events from later calls are printed.
 * A Robolectric activity becomes the current Activity before initialize, and initialize asks for
 * the phone permission. The permission answer comes before the scene starts, because the tests
 * show the SDK is created only once that permission is granted. Destroy comes last.
 */
package uts.sdk.modules.llxAliyunFusionAuth

import android.Manifest.permission.READ_PHONE_STATE
import android.app.Activity
import android.content.pm.PackageManager.PERMISSION_GRANTED
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Plays the uni-app host: run with `mvn test -Dtest=FusionAuthExample`. */
@RunWith(RobolectricTestRunner::class)
class FusionAuthExample {
    @Test
    fun run() {
        UTSAndroid.activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        onFusionAuthEventByJs(UTSCallback { args ->
            val event = args[0] as FusionAuthEvent
            println("event ${event.eventType}: template=${event.templateId} node=${event.nodeName} " +
                "verifyToken=${event.verifyToken} error=${event.errorCode} ${event.errorMessage} " +
                "inner=${event.innerCode} ${event.innerMessage} carrier=${event.carrierResult} request=${event.requestId}")
        })
        initializeFusionAuthByJs(InitializeFusionAuthOptionsJSONObject().apply {
            authToken = "auth-token"
            schemeCode = "scheme-code"
            enableLog = true
        })
        // The user allows the phone permission that initialize asked for.
        UTSAndroid.onRequestPermissionsResult(arrayOf(READ_PHONE_STATE), intArrayOf(PERMISSION_GRANTED))
        startFusionAuthSceneByJs(DEFAULT_TEMPLATE_ID)
        println("SDK version: ${getFusionAuthSDKVersionByJs()}")
        updateFusionAuthTokenByJs("new-auth-token")
        consumePendingFusionVerifyTokenByJs(UTSCallback { println("pending verify token: '${it[0]}'") })
        // A null template makes the module use DEFAULT_TEMPLATE_ID, as the tests assert for both
        // complete and stop.
        completeFusionAuthVerificationByJs(true, null)
        stopFusionAuthSceneByJs(null)
        destroyFusionAuthByJs()
    }
}
