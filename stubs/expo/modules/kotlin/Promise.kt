// Stand-in for the Expo runtime of a React Native app: hands the app what resolve gets.
package expo.modules.kotlin

/**
 * Only resolve exists here; Expo's Promise also has reject.
 */
fun interface Promise {
    fun resolve(value: Any?)
}
