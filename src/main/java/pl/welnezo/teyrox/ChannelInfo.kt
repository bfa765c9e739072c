/*
 * Groups channel status values; data class supplies equals, hashCode, copy and toString.
 */
package pl.welnezo.teyrox

data class ChannelInfo(
    val dj: String,
    val audycja: String,
    val image: String,
    val live: String,
    val listeners: String,
    val s: Int,
    val pozdrohtml: String,
    val pozdro: Any
)
