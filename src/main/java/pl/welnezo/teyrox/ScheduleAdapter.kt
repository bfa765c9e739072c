/*
 * Shows schedule entries as RecyclerView rows with DJ, show name, channel badge, avatar, day and
 * time range. The schedule and team lists are each replaced whole and trigger a full rebind, so
 * they can arrive in any order. Binding a row looks up the team member for its DJ name and loads
 * that member's image with Glide, or falls back to a placeholder. Start and end strings are parsed
 * and reformatted, and the raw text is shown if parsing fails.
 */
package pl.welnezo.teyrox

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.text.SimpleDateFormat
import java.util.Locale

class ScheduleAdapter : RecyclerView.Adapter<ScheduleAdapter.ScheduleViewHolder>() {

    private var scheduleItems = listOf<ScheduleItem>()
    private var teamMembers = listOf<TeamMember>()
    private val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    /**
     * The Polish locale makes EEE produce a Polish day abbreviation, which bind then uppercases.
     */
    private val dateFormat = SimpleDateFormat("dd.MM (EEE)", Locale("pl"))

    fun updateSchedule(items: List<ScheduleItem>) {
        scheduleItems = items
        // The list is swapped without a diff, so every visible row is rebound.
        notifyDataSetChanged()
    }

    fun updateTeamMembers(members: List<TeamMember>) {
        teamMembers = members
        // The schedule may be unchanged here, but avatars depend on this list, so rows must be
        // rebound after it arrives.
        notifyDataSetChanged()
    }
    
    // Normalizuje nazwę DJ do porównania: "DJ Nazwa" -> "nazwa", "Nazwa DJ" -> "nazwa"
    private fun normalizeDjName(name: String): String {
        // The start and end patterns are case-insensitive, so "dj  Max" gives "max", and a name
        // that is only "DJ" gives an empty string.
        return name
            .replace(Regex("(?i)^dj\\s*"), "")  // Usuń "DJ" z początku
            .replace(Regex("(?i)\\s*dj$"), "")  // Usuń "DJ" z końca
            .trim()
            .lowercase()
    }
    
    // Znajdź członka ekipy po pasującej nazwie
    private fun findTeamMember(djName: String): TeamMember? {
        // The argument is normalized once, outside the three searches, and within each stage the
        // first member in list order wins.
        val normalizedDjName = normalizeDjName(djName)
        
        // Najpierw spróbuj dokładne dopasowanie (case-insensitive)
        return teamMembers.find { it.dj.equals(djName, ignoreCase = true) }
            // Potem normalizowane dopasowanie (usuń DJ z przodu/tyłu)
            ?: teamMembers.find { normalizeDjName(it.dj) == normalizedDjName }
            // Na końcu sprawdź czy jedna nazwa zawiera drugą
            ?: teamMembers.find { 
                // In this stage, a schedule name "DJ Max Power" normalizes to "max power" and
                // matches a member "Max", because "max power" contains "max".
                val memberNormalized = normalizeDjName(it.dj)
                // A name that normalizes to "" is contained in every name, so it takes no part here.
                memberNormalized.isNotEmpty() && normalizedDjName.isNotEmpty() &&
                    (memberNormalized.contains(normalizedDjName) || normalizedDjName.contains(memberNormalized))
            }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScheduleViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_schedule, parent, false)
        return ScheduleViewHolder(view)
    }

    override fun onBindViewHolder(holder: ScheduleViewHolder, position: Int) {
        val item = scheduleItems[position]
        holder.bind(item)
    }

    override fun getItemCount(): Int = scheduleItems.size

    inner class ScheduleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvDj = itemView.findViewById<TextView>(R.id.tvDj)
        private val tvShow = itemView.findViewById<TextView>(R.id.tvShow)
        private val tvTime = itemView.findViewById<TextView>(R.id.tvTime)
        private val tvDate = itemView.findViewById<TextView>(R.id.tvDate)
        private val ivDjAvatar = itemView.findViewById<ImageView>(R.id.ivDjAvatar)
        private val tvChannel = itemView.findViewById<TextView>(R.id.tvChannel)

        fun bind(item: ScheduleItem) {
            tvDj.text = item.dj
            tvShow.text = item.audycja
            
            // Oznacz kanał: edm = EDM, reszta = GŁÓWNY
            if (item.channel == "edm") {
                // Text, background and visibility are all set in both branches so a recycled row
                // never keeps its previous badge. Any channel other than exactly "edm", including
                // a different case, counts as main.
                tvChannel.text = "EDM"
                tvChannel.setBackgroundResource(R.drawable.channel_badge_edm)
                tvChannel.visibility = View.VISIBLE
            } else {
                tvChannel.text = "GŁÓWNY"
                tvChannel.setBackgroundResource(R.drawable.channel_badge_main)
                tvChannel.visibility = View.VISIBLE
            }

            // Znajdź pasującego członka ekipy i załaduj tylko jego zdjęcie, reszta placeholder
            val member = findTeamMember(item.dj)
            if (member != null) {
                // A path that does not start with "http" is appended directly to the host string,
                // so it must begin with "/".
                val imgUrl = if (member.img.startsWith("http")) member.img else "https://radio-data.example${member.img}"
                Glide.with(itemView.context)
                    .load(imgUrl)
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .error(android.R.drawable.ic_menu_gallery)
                    .circleCrop()
                    .into(ivDjAvatar)
            } else {
                // The placeholder replaces whatever image a recycled holder showed for its
                // previous item.
                ivDjAvatar.setImageResource(android.R.drawable.ic_menu_gallery)
            }

            try {
                // A string that does not match the input pattern makes parse throw, which sends
                // control to the catch. For example, "… 20:00:00" to "… 22:00:00" shows "20:00 -
                // 22:00".
                val startDate = inputFormat.parse(item.od)
                val endDate = inputFormat.parse(item.`do`)
                
                if (startDate != null && endDate != null) {
                    tvDate.text = dateFormat.format(startDate).uppercase()
                    tvTime.text = "${timeFormat.format(startDate)} - ${timeFormat.format(endDate)}"
                }
            } catch (e: Exception) {
                tvTime.text = "${item.od} - ${item.`do`}"
                // The date is cleared so that a recycled row does not keep the previous item's
                // day.
                tvDate.text = ""
            }
        }
    }
}
