// Stand-in for FragNav's FragNavController (com.ncapdevi:frag-nav, not served here): keeps one root
// fragment per tab in the container and shows the selected one, hiding the others.
package com.ncapdevi.fragnav

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

class FragNavController private constructor(
    private val fragmentManager: FragmentManager,
    private val containerId: Int,
    private val rootFragments: List<Fragment>
) {
    var currentStackIndex = -1
        private set

    fun getCurrentFrag(): Fragment? = fragmentManager.findFragmentByTag(tag(currentStackIndex))

    fun switchTab(index: Int, options: FragNavTransactionOptions? = null) {
        if (index == currentStackIndex) return
        val transaction = fragmentManager.beginTransaction()
        if (options != null) transaction.setCustomAnimations(options.enterAnimation, options.exitAnimation)
        getCurrentFrag()?.let { transaction.hide(it) }
        val fragment = fragmentManager.findFragmentByTag(tag(index))
        if (fragment == null) transaction.add(containerId, rootFragments[index], tag(index))
        else transaction.show(fragment)
        currentStackIndex = index
        transaction.commitNow()
    }

    private fun tag(index: Int) = "fragnav_tab_$index"

    class Builder internal constructor(
        private val savedInstanceState: Bundle?,
        private val fragmentManager: FragmentManager,
        private val containerId: Int
    ) {
        private var rootFragments: List<Fragment> = emptyList()

        fun rootFragments(fragments: List<Fragment>) = apply { rootFragments = fragments }

        /** Shows the first tab, or after a restore the tab that was shown. */
        fun build(): FragNavController {
            val controller = FragNavController(fragmentManager, containerId, rootFragments)
            // The bundle's contents are never read here: the shown tab is taken as the first root
            // fragment still present and not hidden, where the real controller restores the index
            // it saved in the bundle.
            val restored = if (savedInstanceState == null) -1 else rootFragments.indices.firstOrNull { i ->
                fragmentManager.findFragmentByTag(controller.tag(i))?.isHidden == false
            } ?: -1
            if (restored >= 0) controller.currentStackIndex = restored else controller.switchTab(0)
            return controller
        }
    }

    companion object {
        @JvmStatic
        fun newBuilder(savedInstanceState: Bundle?, fragmentManager: FragmentManager, containerId: Int) =
            Builder(savedInstanceState, fragmentManager, containerId)
    }
}
