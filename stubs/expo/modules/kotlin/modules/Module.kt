/*
 * Stand-in for Expo's Module and its ModuleDefinition DSL, with the parts that the app's modules
 * call: Name, Events, OnCreate, OnDestroy and AsyncFunction.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.records.convertArgument

abstract class Module {
  lateinit var appContext: AppContext
    internal set

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>?) {
    appContext.eventListener?.invoke(name, body)
  }
}

class ModuleDefinitionData(
  val name: String,
  val onCreate: () -> Unit,
  val onDestroy: () -> Unit,
  val functions: Map<String, (List<Any?>, Promise) -> Unit>
)

class ModuleDefinitionBuilder {
  private var name = ""
  private var onCreate: () -> Unit = {}
  private var onDestroy: () -> Unit = {}
  @PublishedApi internal val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  /** The stand-in passes every event on, declared or not. */
  fun Events(vararg names: String) {}

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  /** A function without a promise resolves with what it returns. */
  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = { _, promise -> promise.resolve(body()) }
  }

  /** A function whose one parameter is its promise. */
  inline fun <reified P0 : Promise> AsyncFunction(name: String, crossinline body: (P0) -> Unit) {
    functions[name] = { _, promise -> body(promise as P0) }
  }

  inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0, Promise) -> Unit) {
    functions[name] = { args, promise -> body(convertArgument(args.getOrNull(0), P0::class.java), promise) }
  }

  fun build() = ModuleDefinitionData(name, onCreate, onDestroy, functions)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
