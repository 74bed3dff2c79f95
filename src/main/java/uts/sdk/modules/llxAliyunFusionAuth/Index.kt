/*
 * Wraps the fusion authentication SDK in top-level functions that report everything through one
 * event listener. Initialization first destroys any earlier instance, checks the phone-state
 * permission, then builds and stores an AlicomFusionBusiness with the token and registers
 * authCallback. SDK callbacks are turned into FusionAuthEvent values by createEvent and passed to
 * the listener stored by onFusionAuthEvent. A verify success also saves its token in
 * pendingVerifyToken, which consumePendingFusionVerifyToken hands out once. The ...ByJs functions
 * forward to the lambdas, and scene calls do nothing, or emit startFailed, while no business
 * object exists.
 */
package uts.sdk.modules.llxAliyunFusionAuth

import android.Manifest

import com.alicom.fusion.auth.AlicomFusionAuthCallBack
import com.alicom.fusion.auth.AlicomFusionAuthUICallBack
import com.alicom.fusion.auth.AlicomFusionBusiness
import com.alicom.fusion.auth.AlicomFusionLog
import com.alicom.fusion.auth.HalfWayVerifyResult
import com.alicom.fusion.auth.error.AlicomFusionEvent
import com.alicom.fusion.auth.numberauth.FusionNumberAuthModel
import com.alicom.fusion.auth.smsauth.AlicomFusionVerifyCodeView
import com.alicom.fusion.auth.token.AlicomFusionAuthToken
import com.alicom.fusion.auth.upsms.AlicomFusionUpSMSView

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA

/**
 * Used when an SDK event has a null templatedId or a caller passes no template id.
 */
val DEFAULT_TEMPLATE_ID = "100001"

/**
 * Null before initialization and after destroy, so every call made through ?. on it is skipped
 * then.
 */
var fusionBusiness: AlicomFusionBusiness? = null
/**
 * Holds the last token from initialization or updateFusionAuthToken and is handed back whenever
 * the SDK asks for a new one.
 */
var currentAuthToken = ""
/**
 * Only one listener is kept: a later registration replaces the earlier one, and events emitted
 * before any registration are dropped.
 */
var eventCallback: ((FusionAuthEvent) -> Unit)? = null
/**
 * Written on verify success and cleared by consume, initialization and destroy; a second success
 * before a consume overwrites the first token.
 */
var pendingVerifyToken = ""
/**
 * Set just before the running template is stopped after a verify success, so the single
 * onTemplateFinish that follows is swallowed; init and destroy reset it.
 */
var closingAfterVerifySuccess = false

/**
 * Every nullable SDK field becomes an empty string, so listeners never get null; for example
 * createEvent("sdkTokenUpdate") leaves everything but eventType empty, and verifyToken is left for
 * the caller to fill.
 */
fun createEvent(eventType: String, event: AlicomFusionEvent? = null): FusionAuthEvent {
    return FusionAuthEvent(
        eventType = eventType,
        templateId = event?.templatedId ?: "",
        nodeName = event?.nodeId ?: "",
        verifyToken = "",
        errorCode = event?.errorCode ?: "",
        errorMessage = event?.errorMsg ?: "",
        innerCode = event?.innerCode ?: "",
        innerMessage = event?.innerMsg ?: "",
        carrierResult = event?.carrierFailedResultData ?: "",
        requestId = event?.requestId ?: "",
    )
}

fun emit(event: FusionAuthEvent) {
    eventCallback?.invoke(event)
}

// 初始化和续期都用它来生成 Android 侧 token 对象。
fun buildToken(value: String): AlicomFusionAuthToken {
    val token = AlicomFusionAuthToken()
    token.authToken = value
    return token
}

/**
 * One shared object, registered on each business instance that initializeBusiness creates.
 */
val authCallback = object : AlicomFusionAuthCallBack {
    // SDK 需要新 token 时在这里向应用层索取。
    override fun onSDKTokenUpdate(): AlicomFusionAuthToken {
        emit(createEvent("sdkTokenUpdate"))
        // Returns the stored value even when it is empty, so a token set through
        // updateFusionAuthToken beforehand is the one supplied.
        return buildToken(currentAuthToken)
    }

    override fun onSDKTokenAuthSuccess() {
        emit(createEvent("sdkTokenAuthSuccess"))
    }

    override fun onSDKTokenAuthFailure(token: AlicomFusionAuthToken, event: AlicomFusionEvent) {
        emit(createEvent("sdkTokenAuthFailure", event))
    }

    override fun onVerifySuccess(token: String, nodeName: String, event: AlicomFusionEvent) {
        // Stored before emitting, so a listener that calls consumePendingFusionVerifyToken from
        // inside its handler already receives this token.
        pendingVerifyToken = token

        val authEvent = createEvent("verifySuccess", event)
        authEvent.verifyToken = token
        authEvent.nodeName = nodeName
        emit(authEvent)

        // 校验成功后立即结束当前 SDK 场景。
        closingAfterVerifySuccess = true
        fusionBusiness?.stopSceneWithTemplateId(event.templatedId ?: DEFAULT_TEMPLATE_ID)
    }

    override fun onHalfWayVerifySuccess(
        nodeName: String,
        maskToken: String,
        event: AlicomFusionEvent,
        verifyResult: HalfWayVerifyResult,
    ) {
        val authEvent = createEvent("halfWayVerifySuccess", event)
        authEvent.verifyToken = maskToken
        authEvent.nodeName = nodeName
        emit(authEvent)

        // 半程校验成功后回传 false。
        verifyResult.verifyResult(false)
    }

    override fun onVerifyFailed(event: AlicomFusionEvent, nodeName: String) {
        val authEvent = createEvent("verifyFailed", event)
        authEvent.nodeName = nodeName
        emit(authEvent)
        // After a failure the event's template (the default one when it has none) is continued with
        // isShowAuthResult false.
        fusionBusiness?.continueSceneWithTemplateId(event.templatedId ?: DEFAULT_TEMPLATE_ID, false)
    }

    // Example: after a verify success the flag is true, so the first finish resets it and returns
    // silently, while a later finish is emitted and stops its template.
    override fun onTemplateFinish(event: AlicomFusionEvent) {
        // 校验成功后主动关闭场景引起的结束回调不再上报。
        if (closingAfterVerifySuccess) {
            closingAfterVerifySuccess = false
            return
        }

        emit(createEvent("templateFinish", event))
        // 非成功结束时也显式关闭当前 SDK 场景。
        fusionBusiness?.stopSceneWithTemplateId(event.templatedId ?: DEFAULT_TEMPLATE_ID)
    }

    override fun onAuthEvent(event: AlicomFusionEvent) {
        emit(createEvent("authEvent", event))
    }

    // 不提供用于校验的手机号。
    override fun onGetPhoneNumberForVerification(nodeName: String, event: AlicomFusionEvent): String {
        return ""
    }

    override fun onVerifyInterrupt(event: AlicomFusionEvent) {
        emit(createEvent("verifyInterrupt", event))
    }
}

/**
 * Only the one-tap phone number screen is customized; the SMS hooks below leave their views
 * unchanged.
 */
val uiCallback = object : AlicomFusionAuthUICallBack {
    override fun onPhoneNumberVerifyUICustomView(
        templateId: String,
        nodeId: String,
        model: FusionNumberAuthModel,
    ) {
        // 一键登录弹窗显示“切换其他登录方式”入口，并开启隐私协议提示弹窗。
        model.builder
            .hiddenSwtichLogin(false)
            .setPrivacyAlertIsNeedShow(true)
    }

    override fun onSMSCodeVerifyUICustomView(
        templateId: String,
        nodeId: String,
        isAutoInput: Boolean,
        view: AlicomFusionVerifyCodeView,
    ) {
    }

    override fun onSMSSendVerifyUICustomView(
        templateId: String,
        nodeId: String,
        view: AlicomFusionUpSMSView,
        receivePhoneNumber: String,
        verifyCode: String,
    ) {
    }
}

/**
 * 初始化App号码认证环境。
 */
val initializeFusionAuth = fun(options: InitializeFusionAuthOptions) {
    // 重复初始化先销毁旧实例。
    destroyFusionAuth()

    // At this point the previous instance is already destroyed, so a missing Activity leaves
    // nothing initialized; this path sets no errorCode.
    val activity = UTSAndroid.getUniActivity()
    if (activity == null) {
        val event = createEvent("permissionDenied")
        event.errorMessage = "当前 Activity 不可用"
        emit(event)
        return
    }

    val phonePermissions = _uA(Manifest.permission.READ_PHONE_STATE)
    // With the permission already granted, initialization runs at once; otherwise it waits for the
    // grant callback below.
    if (UTSAndroid.checkSystemPermissionGranted(activity, phonePermissions)) {
        initializeBusiness(options)
    } else {
        UTSAndroid.requestSystemPermission(activity, phonePermissions, { allRight, _ ->
            // 授权后再继续初始化。
            if (allRight) {
                initializeBusiness(options)
            } else {
                val event = createEvent("permissionDenied")
                event.errorMessage = "需要电话权限才能使用本机号码一键登录"
                emit(event)
            }
        }, { doNotAskAgain, _ ->
            val event = createEvent("permissionDenied")
            // Only this denial path fills errorCode, telling a permanent refusal apart from a
            // plain one.
            event.errorCode = if (doNotAskAgain) "DO_NOT_ASK_AGAIN" else "PERMISSION_DENIED"
            event.errorMessage = "未授予电话权限，可在系统设置中开启后重试"
            emit(event)
        })
    }
}

/**
 * Clears the per-session token and flag before creating the new instance, so state from an earlier
 * session cannot leak into the callbacks.
 */
fun initializeBusiness(options: InitializeFusionAuthOptions) {
    currentAuthToken = options.authToken
    pendingVerifyToken = ""
    closingAfterVerifySuccess = false
    AlicomFusionBusiness.useSDKSupplyUMSDK(true, "llx-driver")
    // A missing enableLog counts as false.
    AlicomFusionLog.setLogEnable(options.enableLog == true)

    val business = AlicomFusionBusiness()
    // Stored before initWithToken, and authCallback is registered only after it; getAppContext()!!
    // throws if no context is available.
    fusionBusiness = business
    business.initWithToken(UTSAndroid.getAppContext()!!, options.schemeCode, buildToken(options.authToken))
    business.setAlicomFusionAuthCallBack(authCallback)
}

/**
 * 监听App号码认证事件。
 */
fun onFusionAuthEvent(callback: (FusionAuthEvent) -> Unit) {
    eventCallback = callback
}

/**
 * 启动指定模板的认证场景。
 */
val startFusionAuthScene = fun(templateId: String) {
    // A scene needs both the Activity and an initialized business object; either one missing is
    // reported as startFailed.
    val activity = UTSAndroid.getUniActivity()
    val business = fusionBusiness
    if (activity == null || business == null) {
        val event = createEvent("startFailed")
        event.errorMessage = "融合认证尚未初始化或当前 Activity 不可用"
        emit(event)
        return
    }

    business.startSceneWithTemplateId(activity, templateId, uiCallback)
}

/**
 * 更新认证 token，SDK 续期时使用最新值。
 */
val updateFusionAuthToken = fun(authToken: String) {
    // Kept even when no business object exists, but the next initialization overwrites it with
    // options.authToken.
    currentAuthToken = authToken
    fusionBusiness?.updateToken(buildToken(authToken))
}

/**
 * 继续指定模板的认证场景，未传模板时使用默认模板。
 */
val completeFusionAuthVerification = fun(isShowAuthResult: Boolean, templateId: String?) {
    // Does nothing before initialization or after destroy.
    fusionBusiness?.continueSceneWithTemplateId(templateId ?: DEFAULT_TEMPLATE_ID, isShowAuthResult)
}

/**
 * 结束指定模板的认证场景，未传模板时使用默认模板。
 */
val stopFusionAuthScene = fun(templateId: String?) {
    fusionBusiness?.stopSceneWithTemplateId(templateId ?: DEFAULT_TEMPLATE_ID)
}

/**
 * 销毁 SDK 业务对象并清空状态。
 */
val destroyFusionAuth = fun() {
    // Clears all session state but keeps eventCallback, so the listener carries over to a later
    // initialization.
    fusionBusiness?.destory()
    fusionBusiness = null
    currentAuthToken = ""
    pendingVerifyToken = ""
    closingAfterVerifySuccess = false
}

/**
 * 获取当前 Android SDK 版本号。
 */
val getFusionAuthSDKVersion = fun(): String {
    return AlicomFusionBusiness.getSDKVersion()
}

/**
 * 取出暂存的 verify token，取走后立即清空。
 */
val consumePendingFusionVerifyToken = fun(callback: (String) -> Unit) {
    // Read then cleared, so a second call without a new verify success passes an empty string.
    val token = pendingVerifyToken
    pendingVerifyToken = ""
    callback(token)
}

/**
 * Copies the three JSON fields into the typed options and runs the same permission-checked
 * initialization.
 */
fun initializeFusionAuthByJs(options: InitializeFusionAuthOptionsJSONObject) {
    initializeFusionAuth(
        InitializeFusionAuthOptions(
            authToken = options.authToken,
            schemeCode = options.schemeCode,
            enableLog = options.enableLog,
        )
    )
}

fun startFusionAuthSceneByJs(templateId: String) {
    startFusionAuthScene(templateId)
}

fun updateFusionAuthTokenByJs(authToken: String) {
    updateFusionAuthToken(authToken)
}

fun completeFusionAuthVerificationByJs(isShowAuthResult: Boolean, templateId: String?) {
    completeFusionAuthVerification(isShowAuthResult, templateId)
}

fun stopFusionAuthSceneByJs(templateId: String?) {
    stopFusionAuthScene(templateId)
}

fun destroyFusionAuthByJs() {
    destroyFusionAuth()
}

fun getFusionAuthSDKVersionByJs(): String {
    return getFusionAuthSDKVersion()
}

// JS 回调只包装一次，之后复用已保存的包装函数。
fun consumePendingFusionVerifyTokenByJs(callback: UTSCallback) {
    consumePendingFusionVerifyToken(
        (if (callback.fnJS != null) {
            callback.fnJS
        } else {
            // The wrapper is saved on the UTSCallback, so later calls with the same callback pass
            // the same function instead of creating a new one.
            callback.fnJS = fun(verifyToken: String) {
                callback(verifyToken)
            }
            callback.fnJS
        }) as (verifyToken: String) -> Unit
    )
}

fun onFusionAuthEventByJs(callback: UTSCallback) {
    onFusionAuthEvent(
        (if (callback.fnJS != null) {
            callback.fnJS
        } else {
            // Each call replaces the single stored listener, so only the most recently passed JS
            // callback receives events.
            callback.fnJS = fun(event: FusionAuthEvent) {
                callback(event)
            }
            callback.fnJS
        }) as (event: FusionAuthEvent) -> Unit
    )
}
