/*
 * Drives quick-action taps from the posted notification through the broadcast receiver to the JS
 * events. syncNeedingYou posts a single notification with needsYou set and returns its two action
 * PendingIntents. deliver fires one of them and then drains the main looper so the receiver has
 * run before anything is checked. emitted turns each recorded event payload into a HashMap, so it
 * can be compared with the pair that event builds.
 */
package com.midevio.mobile.liveupdates

import android.app.PendingIntent
import android.content.Intent
import android.os.Looper
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImuxQuickActionReceiverTest {
  /**
   * JUnit makes a new instance for each test method, so each test starts its own React context
   * here.
   */
  private val module = startModule()

  /** Syncs an activity that needs you and returns its Allow Once and Deny PendingIntents. */
  private fun syncNeedingYou(): List<PendingIntent> {
    val payload = JavaOnlyMap.of(
      "workspaceId", "ws-1", "activityId", "act-1", "deviceId", "dev-1", "taskId", "task-9", "needsYou", true
    )
    call { module.sync(payload, it) }
    // Index 0 is Allow Once and index 1 is Deny, matching the action order the module test
    // expects.
    return posted().single().actions.map { it.actionIntent }
  }

  private fun deliver(send: () -> Unit) {
    send()
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * The expected ids are the ones the payload in syncNeedingYou carries, so the event must copy
   * them from the intent.
   */
  private fun event(identifier: String, rawAction: String) = "imuxQuickAction" to mapOf(
    "actionIdentifier" to identifier, "rawAction" to rawAction, "activityId" to "act-1",
    "workspaceId" to "ws-1", "deviceId" to "dev-1", "taskId" to "task-9"
  )

  private fun emitted() = app.emitted.map { (name, data) -> name to (data as ReadableMap).toHashMap() }

  @Test
  fun allowOnceTapDismissesTheNotificationAndEmitsAllowOnceWithTheIds() {
    deliver { syncNeedingYou()[0].send() }
    assertEquals(0, posted().size)
    assertEquals(listOf(event("ALLOW_ONCE", ImuxQuickActionReceiver.ACTION_QUICK_APPROVE)), emitted())
  }

  @Test
  fun otherTaps() {
    deliver { syncNeedingYou()[1].send() }
    assertEquals(listOf(event("DENY", ImuxQuickActionReceiver.ACTION_QUICK_DENY)), emitted())

    // An unknown action with the same extras neither dismisses nor emits.
    val approve = shadowOf(syncNeedingYou()[0]).savedIntent
    deliver { app.sendBroadcast(Intent(approve).setAction("com.midevio.mobile.ACTION_OTHER")) }
    assertEquals(1, posted().size)
    // The one recorded event is still the earlier Deny; the re-synced notification stays posted.
    assertEquals(1, app.emitted.size)

    // With no running React context the tap still dismisses the notification but reaches no JS.
    app.currentReactContext = null
    deliver { syncNeedingYou()[0].send() }
    assertEquals(0, posted().size)
    assertEquals(1, app.emitted.size)
  }
}
