/*
 * Holds one authentication event as ten non-null String properties on a UTSObject subclass, so
 * every value must be passed to the constructor.
 */
package uts.sdk.modules.llxAliyunFusionAuth

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * The class and every property are open, so subclasses may override any field.
 */
open class FusionAuthEvent(
	@JsonNotNull
	open var eventType: String,
	@JsonNotNull
	open var templateId: String,
	@JsonNotNull
	open var nodeName: String,
	@JsonNotNull
	open var verifyToken: String,
	@JsonNotNull
	open var errorCode: String,
	@JsonNotNull
	open var errorMessage: String,
	@JsonNotNull
	open var innerCode: String,
	@JsonNotNull
	open var innerMessage: String,
	@JsonNotNull
	open var carrierResult: String,
	@JsonNotNull
	open var requestId: String,
) : UTSObject()
