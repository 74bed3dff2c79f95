/*
 * Checks the module's exported functions against the SDK and UTS stubs under Robolectric. setUp
 * clears the module's state, builds a fresh activity and registers a listener that collects every
 * event in order. initialized() grants READ_PHONE_STATE beforehand, so initialize creates the SDK
 * at once and returns it. Each test then plays the SDK by calling the registered callback
 * directly, and reads back what the module handed the stub.
 */
package uts.sdk.modules.llxAliyunFusionAuth

import android.Manifest.permission.READ_PHONE_STATE
import android.app.Activity
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import com.alicom.fusion.auth.AlicomFusionBusiness
import com.alicom.fusion.auth.AlicomFusionLog
import com.alicom.fusion.auth.HalfWayVerifyResult
import com.alicom.fusion.auth.error.AlicomFusionEvent
import com.alicom.fusion.auth.token.AlicomFusionAuthToken
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FusionAuthTest {
    /**
     * The setUp listener fills this list; listenerGetsEveryFieldOfTheSdkEvent expects it to stay
     * empty once another listener has been registered.
     */
    private val events = mutableListOf<FusionAuthEvent>()
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        // Clears whatever an earlier test left in the module's shared state, so no test starts
        // with an SDK already created.
        destroyFusionAuth()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.activity = activity
        onFusionAuthEvent { events += it }
    }

    private fun initialized(): AlicomFusionBusiness {
        shadowOf(activity.application).grantPermissions(READ_PHONE_STATE)
        initializeFusionAuth(InitializeFusionAuthOptions("token-1", "scheme-1"))
        return fusionBusiness!!
    }

    private fun types() = events.map { it.eventType }

    /**
     * Passes the answer on as the host activity would, which runs the granted or denied branch of
     * the pending request.
     */
    private fun answerPermission(result: Int) =
        UTSAndroid.onRequestPermissionsResult(arrayOf(READ_PHONE_STATE), intArrayOf(result))

    @Test
    fun initializeCreatesTheSdkAndAReinitializeDestroysTheFirst() {
        shadowOf(activity.application).grantPermissions(READ_PHONE_STATE)
        initializeFusionAuthByJs(InitializeFusionAuthOptionsJSONObject().apply {
            authToken = "token-1"
            schemeCode = "scheme-1"
            enableLog = true
        })
        val first = fusionBusiness!!
        assertEquals("scheme-1", first.schemeCode)
        assertEquals("token-1", first.token!!.authToken)
        assertSame(activity.applicationContext, first.context)
        assertSame(authCallback, first.callback)
        assertEquals(true to "llx-driver", AlicomFusionBusiness.umSupply)
        assertTrue(AlicomFusionLog.enabled)

        // These options leave enableLog at its default, and the test expects logging to be off
        // after the first SDK is destroyed.
        initializeFusionAuth(InitializeFusionAuthOptions("token-2", "scheme-2"))
        assertTrue(first.destroyed)
        assertEquals(false, AlicomFusionLog.enabled)
        assertEquals("token-2", fusionBusiness!!.token!!.authToken)
    }

    @Test
    fun initializeAsksForThePhonePermission() {
        UTSAndroid.activity = null
        initializeFusionAuth(InitializeFusionAuthOptions("token-1", "scheme-1"))
        // With no Activity, initialize reports a single event with this message and an empty error
        // code.
        assertEquals("当前 Activity 不可用", events.single().errorMessage)

        UTSAndroid.activity = activity
        initializeFusionAuth(InitializeFusionAuthOptions("token-1", "scheme-1"))
        assertEquals(READ_PHONE_STATE, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // Robolectric shows no rationale by default, so this first denial counts as
        // do-not-ask-again. Once the rationale is set, the second denial is a plain refusal. The
        // codes are therefore "" (the missing Activity), "DO_NOT_ASK_AGAIN" and
        // "PERMISSION_DENIED", all of type permissionDenied.
        answerPermission(PERMISSION_DENIED)
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, true)
        initializeFusionAuth(InitializeFusionAuthOptions("token-1", "scheme-1"))
        answerPermission(PERMISSION_DENIED)
        assertEquals(listOf("", "DO_NOT_ASK_AGAIN", "PERMISSION_DENIED"), events.map { it.errorCode })
        assertEquals(listOf("permissionDenied"), types().distinct())
        // No SDK exists after the refusals; only a granted answer creates it.
        assertNull(fusionBusiness)

        initializeFusionAuth(InitializeFusionAuthOptions("token-1", "scheme-1"))
        answerPermission(PERMISSION_GRANTED)
        assertEquals("scheme-1", fusionBusiness!!.schemeCode)
    }

    @Test
    fun listenerGetsEveryFieldOfTheSdkEvent() {
        val received = mutableListOf<Any?>()
        val callback = UTSCallback { received += it.single() }
        onFusionAuthEventByJs(callback)
        // The module keeps its wrapper in fnJS, and registering the same callback again reuses
        // that wrapper, so one SDK event reaches the callback only once.
        val wrapper = callback.fnJS
        onFusionAuthEventByJs(callback)
        assertSame(wrapper, callback.fnJS)

        // Each field comes straight from the SDK event, except verifyToken, which stays empty for
        // an authEvent.
        initialized().callback!!.onAuthEvent(AlicomFusionEvent("t", "n", "e", "em", "i", "im", "c", "r"))
        val event = received.single() as FusionAuthEvent
        assertEquals(
            listOf("authEvent", "t", "n", "", "e", "em", "i", "im", "c", "r"),
            with(event) {
                listOf(eventType, templateId, nodeName, verifyToken, errorCode, errorMessage, innerCode, innerMessage, carrierResult, requestId)
            },
        )
        assertTrue(events.isEmpty())

        // createEvent leaves all nine fields other than eventType empty.
        val blank = createEvent("x")
        assertEquals(List(9) { "" }, with(blank) {
            listOf(templateId, nodeName, verifyToken, errorCode, errorMessage, innerCode, innerMessage, carrierResult, requestId)
        })
    }

    @Test
    fun startSceneCustomisesTheOneClickLogin() {
        // Starting before initialize fails, and so does starting after it with no Activity; both
        // report startFailed, and the first carries the not-initialized-or-no-Activity message.
        startFusionAuthSceneByJs(DEFAULT_TEMPLATE_ID)
        val business = initialized()
        UTSAndroid.activity = null
        startFusionAuthScene(DEFAULT_TEMPLATE_ID)
        assertEquals(listOf("startFailed", "startFailed"), types())
        assertEquals("融合认证尚未初始化或当前 Activity 不可用", events[0].errorMessage)

        UTSAndroid.activity = activity
        startFusionAuthSceneByJs(DEFAULT_TEMPLATE_ID)
        assertEquals(setOf(DEFAULT_TEMPLATE_ID), business.running)
        assertSame(activity, business.activity)
        // The module customises the one-click page through the UI callback: switch-login is not
        // hidden and the privacy alert is shown.
        assertEquals(false, business.model!!.builder.switchLoginHidden)
        assertEquals(true, business.model!!.builder.privacyAlertShown)
    }

    @Test
    fun verifySuccessStopsTheSceneAndKeepsTheTokenOnce() {
        val business = initialized()
        startFusionAuthScene("200")
        // The scene is expected to stop on verify success, leaving verifySuccess followed by a
        // single templateFinish.
        business.callback!!.onVerifySuccess("verify-1", "node-1", AlicomFusionEvent("200"))
        assertTrue(business.running.isEmpty())
        business.callback!!.onTemplateFinish(AlicomFusionEvent())
        assertEquals(listOf("verifySuccess", "templateFinish"), types())
        assertEquals("verify-1" to "node-1", events[0].verifyToken to events[0].nodeName)

        val tokens = mutableListOf<Any?>()
        val callback = UTSCallback { tokens += it.single() }
        // The pending verify token is handed out once: the first consume gives "verify-1" and the
        // second an empty string.
        consumePendingFusionVerifyTokenByJs(callback)
        consumePendingFusionVerifyTokenByJs(callback)
        assertEquals(listOf("verify-1", ""), tokens)
    }

    @Test
    fun otherSdkAnswersAreReported() {
        val business = initialized()
        val callback = business.callback!!
        val halfWay = HalfWayVerifyResult()
        callback.onHalfWayVerifySuccess("node-1", "mask-1", AlicomFusionEvent(), halfWay)
        // The module answers the half-way question with false and reports the mask token as
        // verifyToken.
        assertEquals(false, halfWay.result)
        assertEquals("mask-1", events[0].verifyToken)

        callback.onVerifyFailed(AlicomFusionEvent("200"), "node-2")
        assertEquals("node-2", events[1].nodeName)
        // A failed verify continues the event's template without showing the result, which is
        // recorded as ("200", false).
        assertEquals(listOf("200" to false), business.continued)

        callback.onTemplateFinish(AlicomFusionEvent("200"))
        callback.onTemplateFinish(AlicomFusionEvent())
        // onTemplateFinish stops the event's template, or DEFAULT_TEMPLATE_ID when the event names
        // none.
        assertEquals(listOf("200", DEFAULT_TEMPLATE_ID), business.stopped)

        callback.onVerifyInterrupt(AlicomFusionEvent())
        callback.onSDKTokenAuthSuccess()
        callback.onSDKTokenAuthFailure(AlicomFusionAuthToken(), AlicomFusionEvent(errorCode = "e"))
        // The phone-number request gets an empty string and adds no event, as the types list
        // shows.
        assertEquals("", callback.onGetPhoneNumberForVerification("node-3", AlicomFusionEvent()))
        assertEquals(
            listOf("halfWayVerifySuccess", "verifyFailed", "templateFinish", "templateFinish", "verifyInterrupt", "sdkTokenAuthSuccess", "sdkTokenAuthFailure"),
            types(),
        )
        assertEquals("e", events.last().errorCode)
    }

    @Test
    fun updateTokenReachesTheSdkAndItsNextTokenRequest() {
        val business = initialized()
        updateFusionAuthTokenByJs("token-2")
        assertEquals("token-2", business.token!!.authToken)
        // The updated token answers the SDK's next token request, and that request reports
        // sdkTokenUpdate; after destroy, the request gets an empty token.
        assertEquals("token-2", business.callback!!.onSDKTokenUpdate().authToken)
        assertEquals(listOf("sdkTokenUpdate"), types())
        destroyFusionAuthByJs()
        assertEquals("", business.callback!!.onSDKTokenUpdate().authToken)
    }

    @Test
    fun continueAndStopTakeTheGivenOrDefaultTemplate() {
        val business = initialized()
        completeFusionAuthVerificationByJs(true, "200")
        completeFusionAuthVerification(false, null)
        stopFusionAuthSceneByJs("200")
        stopFusionAuthScene(null)
        assertEquals(listOf("200" to true, DEFAULT_TEMPLATE_ID to false), business.continued)
        assertEquals(listOf("200", DEFAULT_TEMPLATE_ID), business.stopped)
    }

    @Test
    fun destroyEndsTheSdkAndLaterCallsDoNothing() {
        val business = initialized()
        destroyFusionAuth()
        assertTrue(business.destroyed)
        // After destroy, these calls continue, stop and update nothing, and the token stays
        // token-1; a start still reports startFailed.
        completeFusionAuthVerification(true, null)
        stopFusionAuthScene(null)
        updateFusionAuthToken("token-2")
        assertTrue(business.continued.isEmpty() && business.stopped.isEmpty())
        assertEquals("token-1", business.token!!.authToken)
        startFusionAuthScene(DEFAULT_TEMPLATE_ID)
        assertEquals(listOf("startFailed"), types())
    }

    @Test
    fun versionComesFromTheSdk() {
        assertEquals(AlicomFusionBusiness.getSDKVersion(), getFusionAuthSDKVersionByJs())
    }
}
