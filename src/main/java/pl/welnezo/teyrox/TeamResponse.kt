package pl.welnezo.teyrox

// API response for the team (panel/dane/ekipa.json)
data class TeamResponse(val ekipa: List<TeamMember>)
