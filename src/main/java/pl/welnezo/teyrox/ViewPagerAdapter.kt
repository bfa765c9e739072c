package pl.welnezo.teyrox

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * Pages of the ViewPager; the positions match MainActivity's page mapping to the bottom
 * navigation.
 */
class ViewPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {

    override fun getItemCount(): Int = 4

    override fun createFragment(position: Int): Fragment = when (position) {
        0 -> ScheduleFragment()
        1 -> GreetingsFragment()
        2 -> TeamFragment()
        else -> EqualizerFragment()
    }
}
