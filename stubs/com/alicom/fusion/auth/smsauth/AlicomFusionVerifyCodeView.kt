// Stand-in for the authentication SDK's SMS code view (see AlicomFusionBusiness.kt).
package com.alicom.fusion.auth.smsauth

class AlicomFusionVerifyCodeView
