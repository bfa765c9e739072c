package pl.welnezo.teyrox

// API response for stream metadata
data class RadioResponse(val club: ChannelInfo, val edm: ChannelInfo)
