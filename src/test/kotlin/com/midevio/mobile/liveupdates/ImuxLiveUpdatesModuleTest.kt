/*
 * Exercises the module through its promises and the notifications it posts under Robolectric. Each
 * test gets a fresh module from startModule, runs sync, end or endAll through call, which captures
 * what the promise resolved, and then reads the active notifications with posted(). The activity
 * helper builds the smallest keyed payload in workspace ws-1, so tests that need more fields spell
 * out their own map.
 */
package com.midevio.mobile.liveupdates

import android.app.Notification
import android.os.Build
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ImuxLiveUpdatesModuleTest {
  private fun activity(id: String, stage: String) =
    JavaOnlyMap.of("workspaceId", "ws-1", "activityId", id, "projectName", "shop", "stage", stage)

  @Test
  fun packageRegistersTheModuleUnderItsJsName() {
    val modules = app.startReact()
    assertEquals(setOf("ImuxLiveUpdates"), modules.keys)
    assertTrue(modules.values.single() is ImuxLiveUpdatesModule)
  }

  @Test
  fun syncPostsOngoingProgressNotificationWithQuickActionsWhileItNeedsYou() {
    val payload = JavaOnlyMap.of(
      "workspaceId", "ws-1", "activityId", "act-1", "projectName", "shop", "stage", "waiting_you",
      "stageIndex", 2, "blockerSummary", "Approve npm install", "activeOp", "Installing",
      "testsPassed", 12, "testsTotal", 14, "filesChanged", 3
    )
    // call returns the resolved value, so true here is sync reporting success, and a false would
    // be the resolve value, not a reject.
    assertEquals(true, call { startModule().sync(payload, it) })

    val notification = posted().single()
    assertEquals("shop · Needs you", notification.title)
    assertEquals("Approve npm install · 12/14 tests · 3 files", notification.extras.getString(Notification.EXTRA_TEXT))
    // For stageIndex 2 the test expects a progress extra of 60.
    assertEquals(60, notification.extras.getInt(Notification.EXTRA_PROGRESS))
    // FLAG_ONGOING_EVENT is a bit in flags, so it is masked rather than compared with ==.
    assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
    assertEquals(listOf("Allow Once", "Deny"), notification.actions.map { it.title.toString() })
  }

  @Test
  fun syncBranches() {
    val module = startModule()
    // No activityId nor workspaceId: nothing to key the notification by.
    assertEquals(false, call { module.sync(JavaOnlyMap.of("projectName", "shop"), it) })
    assertEquals(0, posted().size)

    // A re-sync of one key replaces its notification; not needing you, it offers no actions.
    call { module.sync(activity("act-1", "planning"), it) }
    // Both syncs use act-1, so the second replaces the first and single() still holds.
    call { module.sync(activity("act-1", "editing"), it) }
    assertEquals("shop · Edit", posted().single().title)
    assertEquals(null, posted().single().actions)
  }

  @Test
  fun syncOnAndroid16FallsBackToTheCompatNotificationWhenProgressStyleIsMissing() {
    // SDK_INT is a static field and keeps its value after the test ends, so the finally block sets
    // it back to 35 even if the assertion throws.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 36)
    try {
      assertEquals(true, call { startModule().sync(activity("act-1", "verifying"), it) })
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
    assertEquals("shop · Verify", posted().single().title)
    // A verifying payload with no stageIndex is expected to show progress 20.
    assertEquals(20, posted().single().extras.getInt(Notification.EXTRA_PROGRESS))
  }

  @Test
  fun endCancelsTheNotificationsOfEveryActivityInTheWorkspace() {
    val module = startModule()
    call { module.sync(activity("act-1", "editing"), it) }
    call { module.sync(activity("act-2", "verifying"), it) }
    assertEquals(true, call { module.end("ws-1", it) })
    assertEquals(0, posted().size)
    // A blank workspace id resolves false instead of cancelling anything.
    assertEquals(false, call { module.end("  ", it) })
  }

  @Test
  fun endAllCancelsEveryTrackedNotificationAndResolvesTheCount() {
    val module = startModule()
    call { module.sync(activity("act-1", "editing"), it) }
    call { module.sync(activity("act-2", "verifying"), it) }
    // A payload with only a workspaceId is still posted, which makes the third notification and
    // gives endAll its count of 3.
    call { module.sync(JavaOnlyMap.of("workspaceId", "ws-2"), it) }
    assertEquals(3, posted().size)
    assertEquals(3, call { module.endAll(it) })
    assertEquals(0, posted().size)
  }
}
