package pl.welnezo.teyrox

/**
 * Every field is non-null, like ChannelInfo: a member without a link has an empty string there.
 */
data class TeamMember(
    val dj: String,
    val img: String,
    val web: String,
    val youtube: String
)
