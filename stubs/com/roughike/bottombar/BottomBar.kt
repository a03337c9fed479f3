// Stand-in for roughike's BottomBar (com.roughike:bottom-bar, not served here): a row of the
// BottomBarTab views placed in it by the layout; one tab is selected at a time, a tap selects it and
// the listener hears each change of tab. Being "shy", it can be slid back into view.
package com.roughike.bottombar

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

fun interface OnTabSelectListener {
    fun onTabSelected(tabId: Int)
}

class BottomBarTab(context: Context, attrs: AttributeSet?) :
    TextView(context, attrs)

class ShySettings internal constructor(private val bar: View) {
    fun showBar() {
        bar.animate().translationY(0f)
    }
}

class BottomBar(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs) {
    private var currentPosition = 0
    private var listener: OnTabSelectListener? = null
    val shySettings = ShySettings(this)

    private val tabs: List<BottomBarTab>
        get() = (0 until childCount).map { getChildAt(it) }.filterIsInstance<BottomBarTab>()

    val currentTabId: Int
        get() = tabs[currentPosition].id

    /**
     * Tabs here are the BottomBarTab children the layout holds; the real bar builds its tabs from
     * an XML resource instead.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        tabs.forEach { tab -> tab.setOnClickListener { selectTabWithId(tab.id) } }
        tabs.firstOrNull()?.isSelected = true
    }

    /** The listener is told the current tab at once, then every change. */
    fun setOnTabSelectListener(listener: OnTabSelectListener) {
        this.listener = listener
        listener.onTabSelected(currentTabId)
    }

    fun selectTabAtPosition(position: Int) {
        if (position == currentPosition) return
        tabs[currentPosition].isSelected = false
        tabs[position].isSelected = true
        currentPosition = position
        listener?.onTabSelected(currentTabId)
    }

    fun selectTabWithId(tabId: Int) {
        selectTabAtPosition(tabs.indexOf(getTabWithId(tabId)))
    }

    fun getTabWithId(tabId: Int): BottomBarTab = tabs.first { it.id == tabId }
}
