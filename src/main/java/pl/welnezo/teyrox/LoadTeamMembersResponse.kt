/*
 * Suspends while the team list is fetched through the shared Retrofit client's getTeam call.
 */
package pl.welnezo.teyrox

// Helper to load team members from the API
suspend fun loadTeamMembersResponse(): TeamResponse {
    return RetrofitClient.instance.getTeam()
}
