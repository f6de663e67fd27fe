package com.pelretia

import expo.modules.kotlin.Promise

/** The promise that the test host hands to an async function: it records how it was settled. */
class RecordingPromise : Promise {
  var settled = false
  var value: Any? = null
  var code: String? = null

  override fun resolve(value: Any?) {
    check(!settled) { "settled twice" }
    settled = true
    this.value = value
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    check(!settled) { "settled twice" }
    settled = true
    this.code = code
  }
}
