// Stand-in for the Expo modules runtime (npm package expo-modules-core): the base class of a
// native module and the builder of its definition, with only the parts that these modules use.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

abstract class Module {
  /** Given by the host when it registers the module. */
  lateinit var appContext: AppContext
    internal set

  abstract fun definition(): ModuleDefinitionBuilder

  fun sendEvent(name: String, body: Map<String, Any?>?) = appContext.sendEvent(this, name, body)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

/**
 * A module's definition. Functions take up to two arguments as JS sends them; an async function
 * whose last parameter is a [Promise] settles it itself, any other resolves with its body's value
 * and rejects when its body throws.
 */
@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  var name = ""
    private set
  val events = mutableListOf<String>()
  val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  val asyncFunctions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()
  val destroyHandlers = mutableListOf<() -> Unit>()
  val activityResultHandlers = mutableListOf<(Activity, OnActivityResultPayload) -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun Function(name: String, body: kotlin.Function<Any?>) {
    functions[name] = { args -> invoke(body, args) }
  }

  fun AsyncFunction(name: String, body: kotlin.Function<Any?>) {
    asyncFunctions[name] = { args, promise ->
      // A body that takes one parameter more than JS sends takes the promise as its last one.
      val takesPromise = arity(body) > args.size
      try {
        val result = invoke(body, if (takesPromise) args + promise else args)
        if (!takesPromise) promise.resolve(result)
      } catch (e: Exception) {
        promise.reject((e as? CodedException)?.code ?: "ERR_UNEXPECTED", e.message, e)
      }
    }
  }

  private fun arity(body: kotlin.Function<*>) = when (body) {
    is Function0<*> -> 0
    is Function1<*, *> -> 1
    else -> 2
  }

  /** Calls [body] with [args]; a body that gives Unit gives JS null. */
  private fun invoke(body: kotlin.Function<*>, args: List<Any?>): Any? = when (arity(body)) {
    0 -> (body as () -> Any?)()
    1 -> (body as (Any?) -> Any?)(args[0])
    else -> (body as (Any?, Any?) -> Any?)(args[0], args[1])
  }.takeUnless { it == Unit }

  fun OnDestroy(body: () -> Unit) {
    destroyHandlers += body
  }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
    activityResultHandlers += body
  }
}
