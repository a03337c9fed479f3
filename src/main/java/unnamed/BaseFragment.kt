/*
 * A base fragment whose subclasses choose a layout and may override the base URL, the view lookup
 * and the view-clearing hook.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * Inflates the layout getLayoutId() names. A subclass that keeps the default 0 gets no view.
 */
open class BaseFragment : Fragment() {

    open fun getLayoutId(): Int = 0

    open val baseUrl: String
        get() = ""

    /**
     * Gives null before the view exists, after it is destroyed, or when the id is not in the
     * layout.
     */
    open fun getViewById(id: Int): View? = view?.findViewById(id)

    open fun clearViews() {}

    /**
     * attachToRoot is false because the fragment manager attaches the returned view itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        if (getLayoutId() != 0) inflater.inflate(getLayoutId(), container, false) else null
}
