// Stand-in for the Expo modules runtime (npm package expo-modules-core): the coded exceptions
// that the modules throw. An async function that throws one rejects its promise with its code.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String) : Exception(message)

class Exceptions {
  class ReactContextLost : CodedException("E_REACT_CONTEXT_LOST", "The React context has been lost")

  class MissingActivity : CodedException("E_MISSING_ACTIVITY", "There is no current activity")
}
