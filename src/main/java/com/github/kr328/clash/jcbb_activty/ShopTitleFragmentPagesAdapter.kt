/*
 * Gives a ViewPager a fixed, prebuilt list of fragments. The page count is the list size, and each
 * position returns the fragment at that index.
 */
package com.github.kr328.clash.jcbb_activty

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class ShopTitleFragmentPagesAdapter(var fragmentList: List<Fragment>,fm: FragmentManager):
    FragmentStatePagerAdapter(fm) {
    override fun getCount(): Int {
        return fragmentList.size
    }
    override fun getItem(position: Int): Fragment {
        return fragmentList[position]
    }
}
