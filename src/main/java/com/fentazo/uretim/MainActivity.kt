/*
 * Hosts the React Native component registered as "main" in an Android activity, wrapping the
 * default delegate with the Expo wrapper so Expo modules see activity lifecycle calls, with Fabric
 * turned on or off by the new-architecture entry point flag.
 */
package com.fentazo.uretim

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme is set before super.onCreate so it is in place when the window is built.
    setTheme(R.style.AppTheme)
    // Passing null rather than savedInstanceState means no saved state is restored, so the React
    // view always starts fresh.
    super.onCreate(null)
  }

  override fun getMainComponentName(): String = "main"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(this, true, object : DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled) {})

  /**
   * Android 11 ve altında geri tuşu uygulamayı kapatmak yerine arka plana alır;
   * bu başarısız olursa varsayılan davranışa düşülür.
   */
  override fun invokeDefaultOnBackPressed() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // With false, moveTaskToBack only succeeds when this activity is the task root; otherwise it
      // returns false and the default back handling runs.
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
      return
    }
    super.invokeDefaultOnBackPressed()
  }
}
