// Stand-in for the phone-number authentication SDK, a sign-in service that no registry here serves.
// It keeps what the module hands it; the carrier's and the user's answers reach the registered
// callback from whoever plays that part.
package com.alicom.fusion.auth

import android.app.Activity
import android.content.Context
import com.alicom.fusion.auth.error.AlicomFusionEvent
import com.alicom.fusion.auth.numberauth.FusionNumberAuthModel
import com.alicom.fusion.auth.smsauth.AlicomFusionVerifyCodeView
import com.alicom.fusion.auth.token.AlicomFusionAuthToken
import com.alicom.fusion.auth.upsms.AlicomFusionUpSMSView

class AlicomFusionBusiness {
    var context: Context? = null
    var schemeCode: String? = null
    var token: AlicomFusionAuthToken? = null
    var callback: AlicomFusionAuthCallBack? = null
    var activity: Activity? = null
    var model: FusionNumberAuthModel? = null
    val running = mutableSetOf<String>()
    val stopped = mutableListOf<String>()
    val continued = mutableListOf<Pair<String, Boolean>>()
    var destroyed = false

    fun initWithToken(context: Context, schemeCode: String, token: AlicomFusionAuthToken) {
        this.context = context
        this.schemeCode = schemeCode
        this.token = token
    }

    fun setAlicomFusionAuthCallBack(callback: AlicomFusionAuthCallBack) {
        this.callback = callback
    }

    /**
     * This stub only records the scene and immediately calls onPhoneNumberVerifyUICustomView once
     * with an empty node id, whereas the real SDK opens its authentication pages.
     */
    fun startSceneWithTemplateId(activity: Activity, templateId: String, uiCallback: AlicomFusionAuthUICallBack) {
        this.activity = activity
        running += templateId
        model = FusionNumberAuthModel().also { uiCallback.onPhoneNumberVerifyUICustomView(templateId, "", it) }
    }

    fun continueSceneWithTemplateId(templateId: String, isShowAuthResult: Boolean) {
        continued += templateId to isShowAuthResult
    }

    fun stopSceneWithTemplateId(templateId: String) {
        stopped += templateId
        if (running.remove(templateId)) {
            callback?.onTemplateFinish(AlicomFusionEvent(templatedId = templateId))
        }
    }

    fun updateToken(token: AlicomFusionAuthToken) {
        this.token = token
    }

    fun destory() {
        destroyed = true
    }

    companion object {
        var umSupply: Pair<Boolean, String>? = null

        @JvmStatic
        fun useSDKSupplyUMSDK(use: Boolean, channel: String) {
            umSupply = use to channel
        }

        /**
         * This stub returns a fixed string, unlike the real SDK, which reports its own version.
         */
        @JvmStatic
        fun getSDKVersion() = "stand-in"
    }
}

object AlicomFusionLog {
    var enabled = false

    @JvmStatic
    fun setLogEnable(enable: Boolean) {
        enabled = enable
    }
}

/** Answers the SDK's half-way verify question; the answer is kept for whoever reads it. */
class HalfWayVerifyResult {
    var result: Boolean? = null

    fun verifyResult(result: Boolean) {
        this.result = result
    }
}

interface AlicomFusionAuthCallBack {
    fun onSDKTokenUpdate(): AlicomFusionAuthToken
    fun onSDKTokenAuthSuccess()
    fun onSDKTokenAuthFailure(token: AlicomFusionAuthToken, event: AlicomFusionEvent)
    fun onVerifySuccess(token: String, nodeName: String, event: AlicomFusionEvent)
    fun onHalfWayVerifySuccess(nodeName: String, maskToken: String, event: AlicomFusionEvent, verifyResult: HalfWayVerifyResult)
    fun onVerifyFailed(event: AlicomFusionEvent, nodeName: String)
    fun onTemplateFinish(event: AlicomFusionEvent)
    fun onAuthEvent(event: AlicomFusionEvent)
    fun onGetPhoneNumberForVerification(nodeName: String, event: AlicomFusionEvent): String
    fun onVerifyInterrupt(event: AlicomFusionEvent)
}

interface AlicomFusionAuthUICallBack {
    fun onPhoneNumberVerifyUICustomView(templateId: String, nodeId: String, model: FusionNumberAuthModel)
    fun onSMSCodeVerifyUICustomView(templateId: String, nodeId: String, isAutoInput: Boolean, view: AlicomFusionVerifyCodeView)
    fun onSMSSendVerifyUICustomView(templateId: String, nodeId: String, view: AlicomFusionUpSMSView, receivePhoneNumber: String, verifyCode: String)
}
