// Stand-in for the authentication SDK's event (see AlicomFusionBusiness.kt): each field may be null.
package com.alicom.fusion.auth.error

class AlicomFusionEvent(
    var templatedId: String? = null,
    var nodeId: String? = null,
    var errorCode: String? = null,
    var errorMsg: String? = null,
    var innerCode: String? = null,
    var innerMsg: String? = null,
    var carrierFailedResultData: String? = null,
    var requestId: String? = null,
)
