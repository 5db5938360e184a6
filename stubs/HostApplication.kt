// Stand-in for the React Native app that loads this module, which can't run on a JVM: an Application
// whose ReactNativeHost hands back a ReactInstanceManager (a Mockito mock, as its constructor is private)
// whose current React context records each event emitted to JS through RCTDeviceEventEmitter.
package com.midevio.mobile.liveupdates.stubs

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.midevio.mobile.liveupdates.ImuxLiveUpdatesPackage
import org.mockito.Mockito

class HostApplication : Application(), ReactApplication {
  /** The JS side: each emitted event's name and payload, in order. */
  val emitted = mutableListOf<Pair<String, Any?>>()

  /** The running React context; null while React is not running. */
  var currentReactContext: ReactApplicationContext? = null

  private val packages: List<ReactPackage> = listOf(ImuxLiveUpdatesPackage())

  private val instanceManager = Mockito.mock(ReactInstanceManager::class.java).also {
    Mockito.`when`(it.currentReactContext).thenAnswer { currentReactContext }
  }

  override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
    override fun getUseDeveloperSupport() = false
    override fun getPackages(): List<ReactPackage> = packages
    override fun getReactInstanceManager(): ReactInstanceManager = instanceManager
  }

  /** Starts a React context, as the app does, and returns its native modules by their JS names. */
  fun startReact(): Map<String, NativeModule> {
    val context = object : BridgeReactContext(this) {
      override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(
        object : DeviceEventManagerModule.RCTDeviceEventEmitter {
          override fun emit(eventName: String, data: Any?) {
            emitted += eventName to data
          }
        }
      )!!
    }
    currentReactContext = context
    return packages.flatMap { it.createNativeModules(context) }.associateBy { it.name }
  }
}
