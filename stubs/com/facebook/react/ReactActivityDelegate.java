/*
 * Stand-in for React Native's ReactActivityDelegate: it names the JavaScript component and
 * receives the activity's lifecycle. There is no JavaScript runtime to start here.
 */
package com.facebook.react;

import android.os.Bundle;

public class ReactActivityDelegate {
  private final String mMainComponentName;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    mMainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  public void onCreate(Bundle savedInstanceState) {}

  public void onDestroy() {}
}
