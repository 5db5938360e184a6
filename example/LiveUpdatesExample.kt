// The README's example, doing the host's part and no more: it gets the module through ImuxLiveUpdatesPackage
// on the stand-in app, syncs three activities, taps Allow Once as Android does, then ends one workspace and all.
// Run: mvn -q test -Dtest=LiveUpdatesExample
package com.midevio.mobile.liveupdates.example

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import com.midevio.mobile.liveupdates.ImuxLiveUpdatesModule
import com.midevio.mobile.liveupdates.stubs.HostApplication
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveUpdatesExample {
  @Test
  fun run() {
    // The cast holds only when Robolectric builds HostApplication; startReact then creates a React
    // context and keys the package's modules by their JS names.
    val app = RuntimeEnvironment.getApplication() as HostApplication
    val module = app.startReact()["ImuxLiveUpdates"] as ImuxLiveUpdatesModule
    val manager = app.getSystemService(NotificationManager::class.java)!!
    // Each promise prints its outcome instead of returning it: a resolve prints its first
    // argument, and a reject prints all of its arguments.
    fun call(what: String, block: (Promise) -> Unit) =
      block(PromiseImpl({ println("$what -> resolved ${it[0]}") }, { println("$what -> rejected ${it.toList()}") }))
    // The manager is read fresh on each call, so every printout shows what is posted at that
    // moment; a notification without actions prints an empty list.
    fun showPosted() {
      println("posted: ${manager.activeNotifications.size}")
      manager.activeNotifications.forEach {
        val extras = it.notification.extras
        println("  #${it.id} '${extras.getCharSequence(Notification.EXTRA_TITLE)}' | '${extras.getCharSequence(Notification.EXTRA_TEXT)}'" +
          " | progress ${extras.getInt(Notification.EXTRA_PROGRESS)}% | actions ${it.notification.actions?.map { a -> a.title }.orEmpty()}")
      }
    }

    // Only this payload is waiting_you, the stage the module test shows gets Allow Once and Deny,
    // and its deviceId and taskId come back in the tap's event.
    call("sync act-deploy (needs you)") {
      module.sync(JavaOnlyMap.of("workspaceId", "ws-shop", "activityId", "act-deploy", "deviceId", "pixel-9",
        "taskId", "task-7", "projectName", "shop", "stage", "waiting_you", "stageIndex", 3,
        "blockerSummary", "Approve deploy to staging", "testsPassed", 41, "testsTotal", 42, "filesChanged", 6), it)
    }
    call("sync act-build") {
      module.sync(JavaOnlyMap.of("workspaceId", "ws-shop", "activityId", "act-build", "projectName", "shop",
        "stage", "editing", "stageIndex", 1, "activeOp", "Editing cart.ts"), it)
    }
    // No activityId is given, so the workspace id alone keys this notification.
    call("sync ws-docs") {
      module.sync(JavaOnlyMap.of("workspaceId", "ws-docs", "projectName", "docs", "stage", "verifying", "stageIndex", 2), it)
    }
    showPosted()

    println("tap Allow Once on act-deploy")
    // Of the three notifications only act-deploy has actions, and actions[0] is Allow Once.
    manager.activeNotifications.first { it.notification.actions != null }.notification.actions[0].actionIntent.send()
    // The broadcast is queued on the main looper; without idling it, the receiver would not have
    // run and nothing would show in emitted.
    shadowOf(Looper.getMainLooper()).idle()
    app.emitted.forEach { (name, data) -> println("JS got '$name' ${(data as ReadableMap).toHashMap()}") }
    showPosted()

    // The Allow Once tap has already dismissed act-deploy, so this clears act-build and leaves
    // ws-docs posted.
    call("end ws-shop") { module.end("ws-shop", it) }
    showPosted()
    // endAll resolves a count of the notifications it cancelled.
    call("endAll") { module.endAll(it) }
    showPosted()
  }
}
