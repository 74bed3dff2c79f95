// Stand-in for the authentication SDK's token holder (see AlicomFusionBusiness.kt).
package com.alicom.fusion.auth.token

class AlicomFusionAuthToken {
    var authToken = ""
}
