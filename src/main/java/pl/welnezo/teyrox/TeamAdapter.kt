/*
 * Shows the radio team as a list. updateTeam swaps in a new list and redraws every row.
 * TeamViewHolder.bind fills each row with the name and a round avatar loaded by Glide, and shows
 * the Facebook and YouTube buttons only when the member has that link.
 */
package pl.welnezo.teyrox

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class TeamAdapter : RecyclerView.Adapter<TeamAdapter.TeamViewHolder>() {

    /**
     * The given list is stored as is, so later changes to it reach the adapter only after another
     * updateTeam call.
     */
    private var teamMembers: List<TeamMember> = emptyList()

    fun updateTeam(newTeam: List<TeamMember>) {
        teamMembers = newTeam
        // Redraws all rows, because no per-item change is computed.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TeamViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_team_member, parent, false)
        return TeamViewHolder(view)
    }

    override fun onBindViewHolder(holder: TeamViewHolder, position: Int) {
        holder.bind(teamMembers[position])
    }

    override fun getItemCount(): Int = teamMembers.size

    class TeamViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivAvatar: ImageView = itemView.findViewById(R.id.ivAvatar)
        private val tvDjName: TextView = itemView.findViewById(R.id.tvDjName)
        private val btnFacebook: ImageView = itemView.findViewById(R.id.btnFacebook)
        private val btnYoutube: ImageView = itemView.findViewById(R.id.btnYoutube)

        fun bind(member: TeamMember) {
            tvDjName.text = member.dj

            // Zaladuj zdjecie avatara
            val imageUrl = if (member.img.startsWith("http")) {
                member.img
            } else {
                "https://radio.example${member.img}"
            }

            // The same stock icon appears while loading and when loading fails, so a bad address
            // still leaves the row with an image.
            Glide.with(itemView.context)
                .load(imageUrl)
                .placeholder(android.R.drawable.ic_menu_gallery)
                .error(android.R.drawable.ic_menu_gallery)
                .circleCrop()
                .into(ivAvatar)

            // Obsluz link Facebook
            if (member.web.isNotEmpty()) {
                btnFacebook.visibility = View.VISIBLE
                btnFacebook.setOnClickListener {
                    // Opens the link in whatever app handles ACTION_VIEW for it.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(member.web))
                    itemView.context.startActivity(intent)
                }
            } else {
                btnFacebook.visibility = View.GONE
            }

            // Obsluz link YouTube
            if (member.youtube.isNotEmpty()) {
                btnYoutube.visibility = View.VISIBLE
                btnYoutube.setOnClickListener {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(member.youtube))
                    itemView.context.startActivity(intent)
                }
            } else {
                btnYoutube.visibility = View.GONE
            }
        }
    }
}
