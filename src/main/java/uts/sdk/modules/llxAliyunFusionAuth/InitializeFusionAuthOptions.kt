package uts.sdk.modules.llxAliyunFusionAuth

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Only enableLog may be omitted; authToken and schemeCode must be non-null.
 */
open class InitializeFusionAuthOptions (
    /** 初始化 SDK 使用的 authToken。 */
    @JsonNotNull
    open var authToken: String,

    /** 认证方案的 schemeCode。 */
    @JsonNotNull
    open var schemeCode: String,

    /** 是否开启 SDK 日志，未传时关闭。 */
    open var enableLog: Boolean? = null,
) : UTSObject()
