// Stand-in for the uni-app UTS runtime (io.dcloud.uts) that loads this module; no registry serves
// it. It holds only the members the module calls. The host hands in the current Activity.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class JsonNotNull

open class UTSObject

open class UTSJSONObject

/** The host makes one per JS function; fnJS keeps the Kotlin wrapper the module builds for it. */
class UTSCallback(private val function: (Array<out Any?>) -> Unit) {
    var fnJS: Any? = null

    operator fun invoke(vararg args: Any?) = function(args)
}

fun <T> _uA(vararg items: T): List<T> = items.toList()

object UTSAndroid {
    var activity: Activity? = null
    private var answer: ((Array<String>, IntArray) -> Unit)? = null

    fun getUniActivity(): Activity? = activity

    fun getAppContext(): Context? = activity?.applicationContext

    fun checkSystemPermissionGranted(activity: Activity, permissions: List<String>): Boolean =
        permissions.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    fun requestSystemPermission(
        activity: Activity,
        permissions: List<String>,
        granted: (Boolean, List<String>) -> Unit,
        denied: (Boolean, List<String>) -> Unit,
    ) {
        answer = { asked, results ->
            val refused = asked.filterIndexed { i, _ -> results[i] != PackageManager.PERMISSION_GRANTED }
            if (refused.isEmpty()) {
                granted(true, asked.toList())
            } else {
                // Android no longer shows the request once a denied permission has no rationale.
                denied(refused.none { activity.shouldShowRequestPermissionRationale(it) }, refused)
            }
        }
        activity.requestPermissions(permissions.toTypedArray(), 0)
    }

    /** The host's activity passes on Android's onRequestPermissionsResult here. */
    fun onRequestPermissionsResult(permissions: Array<String>, grantResults: IntArray) {
        answer?.invoke(permissions, grantResults)
        answer = null
    }
}
