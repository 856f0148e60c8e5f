/*
 * Stand-in for Expo's ReactActivityDelegateWrapper. It wraps the React delegate and plays the
 * part of Expo's host that remains on the JVM: it creates the modules that the app registers in
 * ExpoModulesPackageList, gives them their AppContext, runs OnCreate when the activity is created
 * and OnDestroy when it is destroyed.
 */
package expo.modules

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module

class ReactActivityDelegateWrapper(
  private val activity: ReactActivity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate
) : ReactActivityDelegate(activity, null) {
  /** The running modules' context; the JavaScript side reaches the modules through it. */
  lateinit var appContext: AppContext
    private set

  override fun getMainComponentName(): String? = delegate.mainComponentName

  override fun onCreate(savedInstanceState: Bundle?) {
    delegate.onCreate(savedInstanceState)
    // Expo's build generates this list; like Expo, the host finds it by name.
    @Suppress("UNCHECKED_CAST")
    val moduleClasses = Class.forName("expo.modules.ExpoModulesPackageList")
      .getMethod("getModulesList").invoke(null) as List<Class<out Module>>
    appContext = AppContext(activity.applicationContext, moduleClasses)
    appContext.onCreate()
  }

  override fun onDestroy() {
    appContext.onDestroy()
    delegate.onDestroy()
  }
}
