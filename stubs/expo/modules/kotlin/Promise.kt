// Stand-in for the Expo modules runtime (npm package expo-modules-core): the promise that an
// async function settles. The host implements it and hands it in with each async call.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
