/*
 * Exposes a React Native module that mirrors desktop agent progress as one ongoing notification
 * per activity or workspace key. sync reads a JS map and derives a stable id from the key. It
 * records that id in two concurrent maps, then posts either a reflective Android 16 ProgressStyle
 * notification or a NotificationCompat one, and any reflection failure drops back to the compat
 * form. When the payload needs the user, both builders add Allow Once and Deny actions whose
 * broadcasts go to ImuxQuickActionReceiver. end and endAll cancel through the same maps, so they
 * only see keys synced by this module instance, although end also recomputes the id for a bare
 * workspace key.
 */
package com.midevio.mobile.liveupdates

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.midevio.mobile.liveupdates.ImuxQuickActionReceiver.Companion.ACTION_QUICK_APPROVE
import com.midevio.mobile.liveupdates.ImuxQuickActionReceiver.Companion.ACTION_QUICK_DENY

import java.util.concurrent.ConcurrentHashMap

class ImuxLiveUpdatesModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = MODULE_NAME

  /**
   * Maps each notification key (activityId, or workspaceId when no activityId was sent) to the id
   * it was posted under. endAll cancels exactly these values.
   */
  private val activeNotificationIds = ConcurrentHashMap<String, Int>()
  /**
   * Lets end(workspaceId) find the notifications that were posted under its activityIds.
   */
  private val workspaceToActivityKeys = ConcurrentHashMap<String, MutableSet<String>>()

  /**
   * Resolves true after posting and false when both activityId and workspaceId are missing or
   * empty. Any thrown error rejects with IMUX_LIVE_UPDATES_SYNC_FAILED. Calling it again with the
   * same key replaces the notification in place, because the id is derived from the key.
   */
  @ReactMethod
  fun sync(payload: ReadableMap, promise: Promise) {
    try {
      val workspaceId = payload.optString("workspaceId").orEmpty()
      val activityId = payload.optString("activityId").orEmpty()
      val notificationKey = if (activityId.isNotEmpty()) activityId else workspaceId
      // With no key to post under, this resolves false before the channel is created or anything
      // is built.
      if (notificationKey.isEmpty()) {
        promise.resolve(false)
        return
      }
      // Done before posting, because on API 26 and later a notification sent to a channel that
      // does not exist is not shown.
      ensureNotificationChannel()

      val deviceId = payload.optString("deviceId").orEmpty()
      val projectName = payload.optString("projectName").orEmpty().ifEmpty { "imux" }
      val stage = payload.optString("stage").orEmpty().ifEmpty { "planning" }
      // Clamped to the five stages the bar and segments are drawn for. A missing or unreadable
      // value falls back to 0, and 7 becomes 4.
      val stageIndex = payload.optInt("stageIndex", 0).coerceIn(0, 4)
      val activeOp = payload.optString("activeOp").orEmpty()
      val blockerSummary = payload.optString("blockerSummary").orEmpty()
      val taskId = payload.optString("taskId").orEmpty()
      val proposalId = payload.optString("proposalId").orEmpty()
      val testsPassed = payload.optIntOrNull("testsPassed")
      val testsTotal = payload.optIntOrNull("testsTotal")
      val filesChanged = payload.optIntOrNull("filesChanged")

      // An explicit needsYou boolean wins. Otherwise the stage decides, so waiting_you and
      // ready_review produce the amber, high-priority form with quick actions.
      val needsYou = if (payload.hasKey("needsYou") && !payload.isNull("needsYou")) {
        payload.getBoolean("needsYou")
      } else {
        stage == "waiting_you" || stage == "ready_review"
      }

      val notificationId = notificationIdFor(notificationKey)
      activeNotificationIds[notificationKey] = notificationId
      // The key is only recorded under a workspace when one was sent. An activity-only sync can
      // therefore be cancelled by endAll but not by end.
      if (workspaceId.isNotEmpty()) {
        workspaceToActivityKeys.getOrPut(workspaceId) { ConcurrentHashMap.newKeySet() }.add(notificationKey)
      }

      // Stage index 0..4 maps to 20..100 percent. For example, stageIndex 2 gives (2+1)*20 = 60.
      val progressPercent = ((stageIndex + 1) * 20).coerceIn(5, 100)
      val title = "$projectName · ${stageTitle(stage, needsYou)}"
      val body = buildContentSummary(
        needsYou = needsYou,
        blockerSummary = blockerSummary,
        activeOp = activeOp,
        testsPassed = testsPassed,
        testsTotal = testsTotal,
        filesChanged = filesChanged
      )

      // API 36 is Android 16, where ProgressStyle exists. Older versions go straight to the compat
      // builder.
      val notification = if (Build.VERSION.SDK_INT >= 36) {
        buildAndroid16ProgressStyleNotification(
          notificationId = notificationId,
          activityId = notificationKey,
          workspaceId = workspaceId,
          deviceId = deviceId,
          taskId = taskId,
          proposalId = proposalId,
          title = title,
          body = body,
          stage = stage,
          stageIndex = stageIndex,
          progressPercent = progressPercent,
          needsYou = needsYou
        )
      } else {
        buildCompatOngoingNotification(
          notificationId = notificationId,
          activityId = notificationKey,
          workspaceId = workspaceId,
          deviceId = deviceId,
          taskId = taskId,
          proposalId = proposalId,
          title = title,
          body = body,
          progressPercent = progressPercent,
          needsYou = needsYou
        )
      }

      NotificationManagerCompat.from(reactContext).notify(notificationId, notification)
      promise.resolve(true)
    } catch (error: Throwable) {
      promise.reject("IMUX_LIVE_UPDATES_SYNC_FAILED", error.message, error)
    }
  }

  /**
   * Cancels every notification recorded under the trimmed workspace and resolves true even when
   * nothing matched. Blank input resolves false.
   */
  @ReactMethod
  fun end(workspaceId: String, promise: Promise) {
    try {
      val trimmed = workspaceId.trim()
      if (trimmed.isEmpty()) {
        promise.resolve(false)
        return
      }
      // Removing the set here means a second end for the same workspace falls through to the
      // workspace-key lookup.
      val mappedActivityKeys = workspaceToActivityKeys.remove(trimmed).orEmpty()
      // Lookup order is the mapped activity keys, then the workspace key, then a recomputed hash.
      // Because ids are deterministic, the last step can still cancel a workspace-keyed
      // notification after the maps were emptied.
      val notificationIds = mappedActivityKeys.mapNotNull { activeNotificationIds.remove(it) }
        .ifEmpty { listOf(activeNotificationIds.remove(trimmed) ?: notificationIdFor(trimmed)) }
      val manager = NotificationManagerCompat.from(reactContext)
      notificationIds.forEach { manager.cancel(it) }
      promise.resolve(true)
    } catch (error: Throwable) {
      promise.reject("IMUX_LIVE_UPDATES_END_FAILED", error.message, error)
    }
  }

  /**
   * Cancels every id recorded by sync, clears both maps and resolves the number of recorded
   * entries that were cancelled.
   */
  @ReactMethod
  fun endAll(promise: Promise) {
    try {
      val manager = NotificationManagerCompat.from(reactContext)
      var canceled = 0
      activeNotificationIds.values.forEach { notificationId ->
        manager.cancel(notificationId)
        canceled += 1
      }
      activeNotificationIds.clear()
      workspaceToActivityKeys.clear()
      promise.resolve(canceled)
    } catch (error: Throwable) {
      promise.reject("IMUX_LIVE_UPDATES_END_ALL_FAILED", error.message, error)
    }
  }

  // Android 16 (API 36) path; ProgressStyle and its segments are reached via reflection.
  private fun buildAndroid16ProgressStyleNotification(
    notificationId: Int,
    activityId: String,
    workspaceId: String,
    deviceId: String,
    taskId: String,
    proposalId: String,
    title: String,
    body: String,
    stage: String,
    stageIndex: Int,
    progressPercent: Int,
    needsYou: Boolean
  ): Notification {
    // Any exception from the reflective calls below, such as a missing class or method, lands in
    // the catch. The compat notification is built instead, so sync still posts something.
    return try {
      val notificationBuilder = Notification.Builder(reactContext, CHANNEL_ID)
        .setSmallIcon(resolveSmallIcon())
        .setContentTitle(title)
        .setContentText(body)
        .setOngoing(true)
        .setOnlyAlertOnce(!needsYou)
        .setCategory(Notification.CATEGORY_PROGRESS)
        .setColor(if (needsYou) Color.rgb(255, 159, 10) else Color.rgb(163, 230, 53))
        .addExtras(Bundle().apply {
          // Asks the system to promote this ongoing notification. The extra is set by its key
          // string rather than a typed constant.
          putBoolean(EXTRA_REQUEST_PROMOTED_ONGOING, true)
        })

      // Creating the style, setProgress and setStyle are required, and if any of them fails the
      // whole builder is abandoned. setStyledByProgress, the segments and the short critical text
      // are each optional and fail on their own.
      val progressStyleClass = Class.forName("android.app.Notification\$ProgressStyle")
      val progressStyle = progressStyleClass.getDeclaredConstructor().newInstance()
      progressStyleClass.getMethod("setProgress", Int::class.javaPrimitiveType).invoke(progressStyle, progressPercent)
      runCatching {
        progressStyleClass.getMethod("setStyledByProgress", Boolean::class.javaPrimitiveType).invoke(progressStyle, true)
      }

      // Per-segment colour (needs-you segment gets amber; others blue / grey depending on stage)
      runCatching {
        val segmentClass = Class.forName("android.app.Notification\$ProgressStyle\$Segment")
        val segmentCtor = segmentClass.getDeclaredConstructor(Int::class.javaPrimitiveType)
        val addSegment = progressStyleClass.getMethod("addProgressSegment", segmentClass)
        // Five equal segments of 20 make a 100-unit track. With stageIndex 2 and needsYou the
        // colours are blue, blue, amber, grey, grey; without needsYou the third segment is blue.
        for (i in 0 until 5) {
          val seg = segmentCtor.newInstance(20)
          runCatching {
            val color = when {
              needsYou && i == stageIndex -> Color.rgb(255, 159, 10)
              i <= stageIndex -> Color.rgb(100, 210, 255)
              else -> Color.rgb(58, 58, 60)
            }
            segmentClass.getMethod("setColor", Int::class.javaPrimitiveType).invoke(seg, color)
          }
          addSegment.invoke(progressStyle, seg)
        }
      }

      Notification.Builder::class.java
        .getMethod("setStyle", Notification.Style::class.java)
        .invoke(notificationBuilder, progressStyle)

      runCatching {
        // Passes needsYou = false so the plain stage name is shown, but a waiting_you stage still
        // yields Needs you.
        val shortCritical = if (needsYou) "Needs you" else stageTitle(stage, needsYou = false)
        Notification.Builder::class.java
          .getMethod("setShortCriticalText", String::class.java)
          .invoke(notificationBuilder, shortCritical)
      }

      if (needsYou) {
        // Request codes notificationId*10+1 and +2 keep the two PendingIntents of one notification
        // apart and distinct from those of other ids. The largest id, 0x49FFF (303103), gives
        // 3031032, well inside Int range.
        val base = notificationId * 10
        val approveIntent = buildQuickActionPendingIntent(
          action = ACTION_QUICK_APPROVE,
          requestCode = base + 1,
          notificationId = notificationId,
          activityId = activityId,
          workspaceId = workspaceId,
          deviceId = deviceId,
          taskId = taskId,
          proposalId = proposalId
        )
        val denyIntent = buildQuickActionPendingIntent(
          action = ACTION_QUICK_DENY,
          requestCode = base + 2,
          notificationId = notificationId,
          activityId = activityId,
          workspaceId = workspaceId,
          deviceId = deviceId,
          taskId = taskId,
          proposalId = proposalId
        )
        notificationBuilder.addAction(Notification.Action.Builder(null, "Allow Once", approveIntent).build())
        notificationBuilder.addAction(Notification.Action.Builder(null, "Deny", denyIntent).build())
      }

      notificationBuilder.build()
    } catch (_: Throwable) {
      // Same title, body, progress and actions, without segment colours, the promoted-ongoing
      // extra or short critical text.
      buildCompatOngoingNotification(
        notificationId = notificationId,
        activityId = activityId,
        workspaceId = workspaceId,
        deviceId = deviceId,
        taskId = taskId,
        proposalId = proposalId,
        title = title,
        body = body,
        progressPercent = progressPercent,
        needsYou = needsYou
      )
    }
  }

  /**
   * Used below API 36 and as the fallback. The priority only matters before API 26, since newer
   * versions take importance from the channel.
   */
  private fun buildCompatOngoingNotification(
    notificationId: Int,
    activityId: String,
    workspaceId: String,
    deviceId: String,
    taskId: String,
    proposalId: String,
    title: String,
    body: String,
    progressPercent: Int,
    needsYou: Boolean
  ): Notification {
    val builder = NotificationCompat.Builder(reactContext, CHANNEL_ID)
      .setSmallIcon(resolveSmallIcon())
      .setContentTitle(title)
      .setContentText(body)
      .setOngoing(true)
      .setOnlyAlertOnce(!needsYou)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setPriority(if (needsYou) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
      .setColor(if (needsYou) Color.parseColor("#FF9F0A") else Color.parseColor("#A3E635"))
      .setProgress(100, progressPercent, false)

    if (needsYou) {
      val base = notificationId * 10
      val approveIntent = buildQuickActionPendingIntent(
        action = ACTION_QUICK_APPROVE,
        requestCode = base + 1,
        notificationId = notificationId,
        activityId = activityId,
        workspaceId = workspaceId,
        deviceId = deviceId,
        taskId = taskId,
        proposalId = proposalId
      )
      val denyIntent = buildQuickActionPendingIntent(
        action = ACTION_QUICK_DENY,
        requestCode = base + 2,
        notificationId = notificationId,
        activityId = activityId,
        workspaceId = workspaceId,
        deviceId = deviceId,
        taskId = taskId,
        proposalId = proposalId
      )
      // Icon 0 leaves the action button without an icon.
      builder.addAction(0, "Allow Once", approveIntent)
      builder.addAction(0, "Deny", denyIntent)
    }

    return builder.build()
  }

  /**
   * Each broadcast carries the ids the receiver forwards to JS. FLAG_UPDATE_CURRENT overwrites the
   * extras of an existing PendingIntent with the same request code and action, so a re-sync
   * refreshes taskId and proposalId. FLAG_IMMUTABLE stops the system from filling in the intent.
   */
  private fun buildQuickActionPendingIntent(
    action: String,
    requestCode: Int,
    notificationId: Int,
    activityId: String,
    workspaceId: String,
    deviceId: String,
    taskId: String,
    proposalId: String
  ): PendingIntent {
    val intent = Intent(reactContext, ImuxQuickActionReceiver::class.java).apply {
      this.action = action
      putExtra(ImuxQuickActionReceiver.EXTRA_NOTIFICATION_ID, notificationId)
      putExtra(ImuxQuickActionReceiver.EXTRA_ACTIVITY_ID, activityId)
      putExtra(ImuxQuickActionReceiver.EXTRA_WORKSPACE_ID, workspaceId)
      putExtra(ImuxQuickActionReceiver.EXTRA_DEVICE_ID, deviceId)
      putExtra(ImuxQuickActionReceiver.EXTRA_TASK_ID, taskId)
      putExtra(ImuxQuickActionReceiver.EXTRA_PROPOSAL_ID, proposalId)
    }
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    return PendingIntent.getBroadcast(reactContext, requestCode, intent, flags)
  }

  /**
   * Creates the channel once and leaves an existing one untouched. Changing the name, importance
   * or description here does not reach devices that already have the channel.
   */
  private fun ensureNotificationChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return
    }
    val manager = reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
      ?: return
    if (manager.getNotificationChannel(CHANNEL_ID) != null) {
      return
    }
    val channel = NotificationChannel(
      CHANNEL_ID,
      CHANNEL_NAME,
      NotificationManager.IMPORTANCE_DEFAULT
    ).apply {
      description = "Live desktop agent progress and lock-screen quick approvals"
      lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }
    manager.createNotificationChannel(channel)
  }

  private fun resolveSmallIcon(): Int {
    val resId = reactContext.resources.getIdentifier(
      "notification_icon",
      "drawable",
      reactContext.packageName
    )
    // getIdentifier returns 0 when the app ships no drawable named notification_icon, and the
    // system sync icon is used instead.
    return if (resId != 0) resId else android.R.drawable.stat_notify_sync
  }

  /**
   * Deterministic, so end can recompute it: the low 12 bits of the key's hashCode are added to
   * 0x49000, giving ids 0x49000 through 0x49FFF.
   */
  private fun notificationIdFor(value: String): Int {
    return 0x49000 + (value.hashCode() and 0x0FFF)
  }

  /**
   * needsYou overrides the stage, and unknown stages show Active.
   */
  private fun stageTitle(stage: String, needsYou: Boolean): String {
    if (needsYou || stage == "waiting_you") {
      return "Needs you"
    }
    return when (stage) {
      "planning" -> "Plan"
      "editing" -> "Edit"
      "verifying" -> "Verify"
      "ready_review" -> "Review"
      "done" -> "Done"
      "failed" -> "Failed"
      else -> "Active"
    }
  }

  /**
   * Example: needsYou false, activeOp "Running tests", 8 of 10 tests and 3 files gives "Running
   * tests · 8/10 tests · 3 files". A blocker only replaces activeOp when needsYou is true and the
   * blocker is non-empty. Test counts need a positive total, and the file count must be positive.
   */
  private fun buildContentSummary(
    needsYou: Boolean,
    blockerSummary: String,
    activeOp: String,
    testsPassed: Int?,
    testsTotal: Int?,
    filesChanged: Int?
  ): String {
    val parts = mutableListOf<String>()
    if (needsYou && blockerSummary.isNotEmpty()) {
      parts.add(blockerSummary)
    } else if (activeOp.isNotEmpty()) {
      parts.add(activeOp)
    }
    if (testsPassed != null && testsTotal != null && testsTotal > 0) {
      parts.add("$testsPassed/$testsTotal tests")
    }
    if (filesChanged != null && filesChanged > 0) {
      parts.add("$filesChanged files")
    }
    if (parts.isEmpty()) {
      return "Active on desktop imux"
    }
    return parts.joinToString(" · ")
  }

  /**
   * Missing, null or non-string values all become null instead of throwing.
   */
  private fun ReadableMap.optString(key: String): String? {
    if (!hasKey(key) || isNull(key)) {
      return null
    }
    return runCatching { getString(key) }.getOrNull()
  }

  /**
   * Missing, null or unreadable values yield the fallback.
   */
  private fun ReadableMap.optInt(key: String, fallback: Int): Int {
    if (!hasKey(key) || isNull(key)) {
      return fallback
    }
    return runCatching { getInt(key) }.getOrDefault(fallback)
  }

  /**
   * Like optInt but returns null when absent, so buildContentSummary can leave that part out.
   */
  private fun ReadableMap.optIntOrNull(key: String): Int? {
    if (!hasKey(key) || isNull(key)) {
      return null
    }
    return runCatching { getInt(key) }.getOrNull()
  }

  companion object {
    /**
     * Name under which JavaScript finds the module in NativeModules.
     */
    const val MODULE_NAME = "ImuxLiveUpdates"
    /**
     * Shared by both builders and by ensureNotificationChannel.
     */
    const val CHANNEL_ID = "imux_live_updates"
    private const val CHANNEL_NAME = "imux Live Progress"
    private const val EXTRA_REQUEST_PROMOTED_ONGOING = "android.requestPromotedOngoing"
  }
}
