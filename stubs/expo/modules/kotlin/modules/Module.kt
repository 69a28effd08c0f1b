// Stand-in for the Expo runtime of a React Native app: keeps each function by name for the app.
package expo.modules.kotlin.modules

import android.content.Context

class AppContext(val reactContext: Context?)

abstract class Module {
    lateinit var appContext: AppContext
    abstract fun definition(): ModuleDefinition
}

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
    val functions = mutableMapOf<String, Function<*>>()
    /**
     * The name is ignored here, whereas Expo uses it as the module's name in JavaScript.
     */
    fun Name(name: String) {}
    fun AsyncFunction(name: String, body: Function<*>) { functions[name] = body }
    init { block() }
}
