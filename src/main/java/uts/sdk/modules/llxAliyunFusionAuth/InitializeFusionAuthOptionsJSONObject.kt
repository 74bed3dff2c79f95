package uts.sdk.modules.llxAliyunFusionAuth

import io.dcloud.uts.UTSJSONObject

//启动认证参数
open class InitializeFusionAuthOptionsJSONObject : UTSJSONObject() {
    // 用户身份验证token
    lateinit var authToken: String
    // 场景ID
    lateinit var schemeCode: String
    // 是否显示日志
    var enableLog: Boolean? = null
}
