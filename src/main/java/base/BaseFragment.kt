/*
 * Lets subclasses build their view from inflater and container alone, since the framework's
 * three-argument onCreateView forwards here and drops the saved state bundle.
 */
package base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/** Фрагмент, которому для создания вида хватает inflater и container. */
abstract class BaseFragment : Fragment() {

    abstract fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        onCreateView(inflater, container)
}
