/*
 * Shows any fragment inside a bottom sheet dialog. Builder stores the content class name, its
 * argument bundle and the expand flag in this fragment's arguments, so they survive recreation.
 * onCreateView makes an empty FrameLayout with a fixed id. onViewCreated creates the content class
 * by name through the child fragment manager's factory and puts it in that frame. onStart expands
 * the sheet when the flag is set.
 */
package com.obdaro.android.mln.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.obdaro.android.mln.R

/**
 * A bottom sheet showing one content fragment as its child, made by [Builder]. The content gets
 * the builder's contentArgs as its arguments.
 */
class BottomDialogFragment : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = R.id.bottom_dialog_content }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // On recreation the child fragment manager restores the content itself; a fresh instance
        // here would replace the restored one and drop its saved state.
        if (savedInstanceState == null) {
            val args = requireArguments()
            // requireArguments and the !! both throw when the fragment was made without Builder's
            // arguments.
            val content = childFragmentManager.fragmentFactory
                .instantiate(requireContext().classLoader, args.getString(ARG_CONTENT_CLASS)!!)
            content.arguments = args.getBundle(ARG_CONTENT_ARGS)
            // commitNow attaches the content before onViewCreated returns.
            childFragmentManager.beginTransaction().replace(R.id.bottom_dialog_content, content).commitNow()
        }
    }

    override fun onStart() {
        super.onStart()
        // Overriding the peek height opens the sheet at its full height rather than peeking.
        if (requireArguments().getBoolean(ARG_OVERRIDE_PEAK_HEIGHT)) {
            (dialog as? BottomSheetDialog)?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    class Builder(private val contentClass: Class<out Fragment>) {
        var contentArgs: Bundle? = null
        /**
         * Defaults to true, so a sheet built without setOverridePeakHeight opens expanded.
         */
        private var overridePeakHeight = true

        fun setOverridePeakHeight(override: Boolean): Builder = apply { overridePeakHeight = override }

        fun build(): BottomDialogFragment = BottomDialogFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_CONTENT_CLASS, contentClass.name)
                putBundle(ARG_CONTENT_ARGS, contentArgs)
                putBoolean(ARG_OVERRIDE_PEAK_HEIGHT, overridePeakHeight)
            }
        }
    }

    private companion object {
        const val ARG_CONTENT_CLASS = "BottomDialogFragment.CONTENT_CLASS"
        const val ARG_CONTENT_ARGS = "BottomDialogFragment.CONTENT_ARGS"
        const val ARG_OVERRIDE_PEAK_HEIGHT = "BottomDialogFragment.OVERRIDE_PEAK_HEIGHT"
    }
}
