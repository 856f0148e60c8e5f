/*
 * Stand-in for React Native's DefaultNewArchitectureEntryPoint. Nothing loads the new
 * architecture in the stand-in host, so Fabric stays off.
 */
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  val fabricEnabled: Boolean = false
}
