package com.evdedex.devctl.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat

/**
 * The two notification channels the companion delivers to.
 *
 * Severity maps to channel: the orchestrator's own `warn`/`error` go to alerts, everything else
 * goes to updates.
 */
object NotificationChannels {

  /**
   * Android keys a channel by id. Creating an existing id again only updates its name and
   * description, never its importance, so changing importance needs a new id.
   */
  enum class Channel(
    val id: String,
    val displayName: String,
    val description: String,
    val importance: Int,
    /** The NotificationCompat priority, which applies on releases before channels. */
    val priority: Int,
  ) {
    UPDATES(
      id = "devctl-updates",
      displayName = "Orchestrator updates",
      description = "Routine updates such as finished turns. Shown quietly, without a pop-up.",
      importance = NotificationManager.IMPORTANCE_DEFAULT,
      priority = NotificationCompat.PRIORITY_DEFAULT,
    ),
    ALERTS(
      id = "devctl-alerts",
      displayName = "Orchestrator alerts",
      description = "Warnings and errors that need your attention. Shown as a pop-up.",
      importance = NotificationManager.IMPORTANCE_HIGH,
      priority = NotificationCompat.PRIORITY_HIGH,
    ),
  }

  /**
   * `warn` and `error` map to [Channel.ALERTS]; any other severity, including none, maps to
   * [Channel.UPDATES].
   */
  fun forSeverity(severity: String?): Channel =
    when (severity) {
      "warn",
      "error" -> Channel.ALERTS
      else -> Channel.UPDATES
    }

  /** The retired single-channel id. Deleted in [ensure]. */
  const val LEGACY_ID = "devctl-companion"

  fun ensure(ctx: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return // channels are an 8.0+ concept
    // With no notification manager there is nothing to set up, so this returns quietly.
    val manager = ctx.getSystemService(NotificationManager::class.java) ?: return
    // Remove the legacy channel before creating the current ones.
    manager.deleteNotificationChannel(LEGACY_ID)
    // Repeating this on every launch is idempotent and keeps any importance the user changed.
    manager.createNotificationChannels(
      Channel.entries.map { c ->
        NotificationChannel(c.id, c.displayName, c.importance).apply {
          // The constructor takes no description, so it is set here before the channel is created.
          description = c.description
        }
      }
    )
  }
}
