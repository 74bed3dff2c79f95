// Stand-in for the authentication SDK's upstream SMS view (see AlicomFusionBusiness.kt).
package com.alicom.fusion.auth.upsms

class AlicomFusionUpSMSView
