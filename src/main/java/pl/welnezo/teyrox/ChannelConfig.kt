/*
 * Describes one channel; its LinkedHashMap keeps streams in insertion order.
 */
package pl.welnezo.teyrox

data class ChannelConfig(
    val name: String,
    val displayName: String,
    val streams: LinkedHashMap<String, String>
)
