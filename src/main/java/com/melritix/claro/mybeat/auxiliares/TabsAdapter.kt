/*
 * Pager adapter that serves fragments and tab titles from two parallel lists. The pager asks for
 * position i and gets the i-th added fragment and title, and the page count follows the fragment
 * list. Only the current page is resumed.
 */
package com.melritix.claro.mybeat.auxiliares

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class TabsAdapter(fragmentManager: FragmentManager) :
    FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val fragments = ArrayList<Fragment>()
    private val titulos = ArrayList<String>()

    /**
     * Adds to both lists at once so that a fragment and its title always share an index.
     */
    fun addFragment(fragment: Fragment, titulo: String) {
        fragments.add(fragment)
        titulos.add(titulo)
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        return titulos[position]
    }
}
