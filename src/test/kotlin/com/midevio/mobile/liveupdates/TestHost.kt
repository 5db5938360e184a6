package com.midevio.mobile.liveupdates

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.midevio.mobile.liveupdates.stubs.HostApplication
import org.robolectric.RuntimeEnvironment

/** The stand-in app, whose React context the module is created on as the app joins it. */
internal val app get() = RuntimeEnvironment.getApplication() as HostApplication

internal fun startModule() = app.startReact()[ImuxLiveUpdatesModule.MODULE_NAME] as ImuxLiveUpdatesModule

/** Runs one module call and returns what it resolved (or the reject arguments). */
internal fun call(block: (Promise) -> Unit): Any? {
  var result: Any? = null
  block(PromiseImpl({ result = it[0] }, { result = it.toList() }))
  return result
}

internal fun posted(): List<Notification> =
  (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).activeNotifications.map { it.notification }

internal val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
