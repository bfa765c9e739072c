/*
 * Inflates the team layout and, inside onCreateView, hands its list and error views to
 * MainActivity through setupTeamFragment, so MainActivity fills them.
 */
package pl.welnezo.teyrox

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

class TeamFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_team, container, false)
        // The fragment keeps no state of its own, and if its host is not MainActivity these views
        // stay empty.
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerViewTeam)
        val tvError = view.findViewById<TextView>(R.id.tvTeamError)

        // Pass the views to MainActivity
        (activity as? MainActivity)?.setupTeamFragment(recyclerView, tvError)

        return view
    }
}
