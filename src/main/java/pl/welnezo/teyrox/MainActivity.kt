/*
 * Declares the intent actions for the notification buttons, the notification id and channel, and
 * two brand colours; being private at top level, they can be used only within this file.
 */
package pl.welnezo.teyrox

// Intent actions for notification buttons
private const val ACTION_PLAY = "pl.welnezo.teyrox.ACTION_PLAY"
private const val ACTION_STOP = "pl.welnezo.teyrox.ACTION_STOP"
// Notification constants
private const val NOTIFICATION_ID = 1001
private const val CHANNEL_ID = "radio_channel"
// Default brand color
private const val COLOR_PRIMARY = "#C80000"
// Selection color
private const val COLOR_SELECTED = "#FF0000"
