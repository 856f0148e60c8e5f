/*
 * Stand-in for Expo's AppContext, Promise and the host's promise object. The JavaScript runtime
 * can't run on the JVM; a caller playing the JavaScript side calls module functions by name here
 * and receives the events that the modules send.
 */
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.modules.Module
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}

/** The promise that the host hands to a function; the JavaScript side waits on it. */
class HostPromise : Promise {
  private val settled = CountDownLatch(1)
  @Volatile var value: Any? = null
    private set
  @Volatile var errorCode: String? = null
    private set
  @Volatile var errorMessage: String? = null
    private set

  val isSettled: Boolean
    get() = settled.count == 0L

  override fun resolve(value: Any?) {
    this.value = value
    settled.countDown()
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    errorCode = code
    errorMessage = message
    settled.countDown()
  }

  fun await(seconds: Long = 10): HostPromise {
    check(settled.await(seconds, TimeUnit.SECONDS)) { "Promise not settled in $seconds s" }
    return this
  }
}

class AppContext(context: Context, moduleClasses: List<Class<out Module>>) {
  val reactContext: Context? = context

  /** Receives each event that a module sends, with its name and body. */
  @Volatile var eventListener: ((String, Map<String, Any?>?) -> Unit)? = null

  private val definitions = moduleClasses
    .map { it.getDeclaredConstructor().newInstance().also { module -> module.appContext = this }.definition() }
    .associateBy { it.name }

  fun onCreate() = definitions.values.forEach { it.onCreate() }

  fun onDestroy() = definitions.values.forEach { it.onDestroy() }

  /**
   * Calls a module's async function with JavaScript-like arguments (a map for a record) on the
   * caller's thread and returns the promise that the function settles.
   */
  fun callFunction(moduleName: String, functionName: String, vararg args: Any?): HostPromise {
    val promise = HostPromise()
    definitions.getValue(moduleName).functions.getValue(functionName)(args.toList(), promise)
    return promise
  }
}
