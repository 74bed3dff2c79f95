// Stand-in for the authentication SDK's one-click login page settings (see AlicomFusionBusiness.kt).
package com.alicom.fusion.auth.numberauth

class FusionNumberAuthModel {
    val builder = Builder()

    class Builder {
        var switchLoginHidden: Boolean? = null
        var privacyAlertShown: Boolean? = null

        fun hiddenSwtichLogin(hidden: Boolean) = apply { switchLoginHidden = hidden }

        fun setPrivacyAlertIsNeedShow(show: Boolean) = apply { privacyAlertShown = show }
    }
}
