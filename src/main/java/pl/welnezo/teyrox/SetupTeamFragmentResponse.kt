/*
 * Fetches the team response for the team fragment with the same getTeam call on the shared
 * Retrofit client.
 */
package pl.welnezo.teyrox

suspend fun setupTeamFragmentResponse(): TeamResponse {
    return RetrofitClient.instance.getTeam()
}
