/*
 * Handles the Allow Once and Deny broadcasts from the live-update notifications. It maps the
 * action to ALLOW_ONCE or DENY, cancels the notification, then forwards the carried ids to
 * JavaScript as an imuxQuickAction event. Any other action is ignored. The event is only emitted
 * while a React context is running; otherwise the tap just dismisses the notification.
 */
package com.midevio.mobile.liveupdates

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationManagerCompat

import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.modules.core.DeviceEventManagerModule

class ImuxQuickActionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val action = intent.action ?: return
    val actionIdentifier = when (action) {
      ACTION_QUICK_APPROVE -> "ALLOW_ONCE"
      ACTION_QUICK_DENY -> "DENY"
      else -> return
    }

    // -1 marks a missing id, and then nothing is cancelled.
    val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1)
    val activityId = intent.getStringExtra(EXTRA_ACTIVITY_ID).orEmpty()
    val workspaceId = intent.getStringExtra(EXTRA_WORKSPACE_ID).orEmpty()
    val deviceId = intent.getStringExtra(EXTRA_DEVICE_ID).orEmpty()
    val taskId = intent.getStringExtra(EXTRA_TASK_ID).orEmpty()
    val proposalId = intent.getStringExtra(EXTRA_PROPOSAL_ID).orEmpty()

    // Cancelling first means the notification is dismissed even when no React context exists to
    // receive the event.
    if (notificationId >= 0) {
      runCatching {
        NotificationManagerCompat.from(context).cancel(notificationId)
      }
    }

    // Without a running React instance the action is dropped rather than queued.
    val app = context.applicationContext as? ReactApplication ?: return
    val reactContext = runCatching {
      app.reactNativeHost.reactInstanceManager.currentReactContext
    }.getOrNull() ?: return

    val params = Arguments.createMap().apply {
      putString("actionIdentifier", actionIdentifier)
      putString("rawAction", action)
      putString("activityId", activityId)
      putString("workspaceId", workspaceId)
      putString("deviceId", deviceId)
      // activityId, workspaceId and deviceId are always sent, possibly empty. taskId and
      // proposalId are omitted when empty.
      if (taskId.isNotEmpty()) putString("taskId", taskId)
      if (proposalId.isNotEmpty()) putString("proposalId", proposalId)
    }

    runCatching {
      reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(EVENT_NAME, params)
    }
  }

  companion object {
    const val ACTION_QUICK_APPROVE = "com.midevio.mobile.ACTION_QUICK_APPROVE"
    const val ACTION_QUICK_DENY = "com.midevio.mobile.ACTION_QUICK_DENY"
    const val EVENT_NAME = "imuxQuickAction"

    const val EXTRA_NOTIFICATION_ID = "imux.extra.notificationId"
    const val EXTRA_ACTIVITY_ID = "imux.extra.activityId"
    const val EXTRA_WORKSPACE_ID = "imux.extra.workspaceId"
    const val EXTRA_DEVICE_ID = "imux.extra.deviceId"
    const val EXTRA_TASK_ID = "imux.extra.taskId"
    const val EXTRA_PROPOSAL_ID = "imux.extra.proposalId"
  }
}
