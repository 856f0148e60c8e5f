/*
 * Checks MainActivity as JsSide launches it: theme, no action bar, the "main" component, and each
 * module's receiver living from create to destroy. It also checks back handling, where pre-Android
 * 12 behaviour is reached by overwriting Build.VERSION.SDK_INT around the presses only.
 */
package com.fentazo.uretim

import android.content.Intent
import android.os.Build
import expo.modules.usbserial.UsbSerialModule
import expo.modules.zebraprinter.ZebraPrinterModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUsbDeviceId::class, UsbStandIn::class])
class MainActivityTest {
  @Test
  fun startAppliesTheThemeAndRunsTheModulesUntilDestroy() {
    val js = JsSide()
    assertEquals(R.style.AppTheme, js.activity.themeResId)
    assertNull(js.activity.actionBar)
    assertEquals("main", js.activity.reactActivityDelegate.mainComponentName)
    // Each module's OnCreate registers its receiver; OnDestroy removes it.
    val application = shadowOf(js.activity.application)
    val actions = listOf(
      Intent.ACTION_BATTERY_CHANGED, UsbSerialModule.ACTION_USB_PERMISSION, ZebraPrinterModule.ACTION_USB_PERMISSION
    )
    // The action string is the assertion message, so a failure names the action whose receiver is
    // missing after setup().
    actions.forEach { assertTrue(it, application.hasReceiverForIntent(Intent(it))) }
    js.controller.destroy()
    actions.forEach { assertFalse(it, application.hasReceiverForIntent(Intent(it))) }
  }

  @Test
  fun backFinishesOnAndroid12AndLater() {
    val js = JsSide()
    js.activity.onBackPressed()
    assertTrue(js.activity.isFinishing)
    assertFalse(shadowOf(js.activity).isTaskMovedToBack)
  }

  @Test
  fun backMovesTheTaskToTheBackOnAndroid11AndEarlierElseFinishes() {
    val root = JsSide().activity
    val notRoot = JsSide().activity
    // Only notRoot is set to non-root; root keeps Robolectric's task-root state, which the
    // assertions below expect to take the move-to-back branch.
    shadowOf(notRoot).setIsTaskRoot(false)
    val sdk = Build.VERSION.SDK_INT
    // SDK_INT is static final, so ReflectionHelpers overwrites it; the finally restores it even if
    // a press throws, so later tests in the JVM see the real level.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      root.onBackPressed()
      notRoot.onBackPressed()
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
    assertTrue(shadowOf(root).isTaskMovedToBack)
    assertFalse(root.isFinishing)
    assertTrue(notRoot.isFinishing)
  }
}
