/*
 * Stand-in for Expo's exceptions: only the one the modules throw.
 */
package expo.modules.kotlin.exception

object Exceptions {
  class ReactContextLost : IllegalStateException("The React context has been lost")
}
