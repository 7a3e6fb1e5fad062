/*
 * Gives a fragment a typed handle to its hosting FaqActivity, set on attach. It stays null when
 * the host is any other activity.
 */
package com.jalberix.faq.presenter.fragments

import android.content.Context
import android.support.v4.app.Fragment

import com.jalberix.faq.presenter.FaqActivity

internal abstract class BaseFragment : Fragment() {
    var parentActivity: FaqActivity? = null

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is FaqActivity) {
            this.parentActivity = context
        }
    }
}
