// Stand-in for the Expo modules runtime (npm package expo-modules-core): the app context that
// each module is given, and the host's side of the runtime that joins the modules to the app. It
// builds each module's definition once, calls its functions by name with arguments as JS sends
// them (numbers as Double, arrays as List), hands its events to the host's listener and activity
// results to its OnActivityResult, and runs its OnDestroy when the module is destroyed.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import expo.modules.kotlin.modules.OnActivityResultPayload

class AppContext(val reactContext: Context?, var currentActivity: Activity? = null) {
  /** Takes each declared event that a module sends: its name and body. */
  var eventListener: (String, Map<String, Any?>?) -> Unit = { _, _ -> }

  private val definitions = linkedMapOf<Module, ModuleDefinitionBuilder>()

  fun register(module: Module) {
    module.appContext = this
    definitions[module] = module.definition()
  }

  private fun definition(moduleName: String) = definitions.values.first { it.name == moduleName }

  fun call(moduleName: String, function: String, vararg args: Any?): Any? =
    definition(moduleName).functions.getValue(function)(args.toList())

  fun callAsync(moduleName: String, function: String, promise: Promise, vararg args: Any?) =
    definition(moduleName).asyncFunctions.getValue(function)(args.toList(), promise)

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    val payload = OnActivityResultPayload(requestCode, resultCode, data)
    definitions.values.forEach { definition ->
      definition.activityResultHandlers.forEach { it(activity, payload) }
    }
  }

  fun destroy(module: Module) {
    definitions.remove(module)?.destroyHandlers?.forEach { it() }
  }

  internal fun sendEvent(module: Module, name: String, body: Map<String, Any?>?) {
    if (definitions[module]?.events?.contains(name) == true) eventListener(name, body)
  }
}
