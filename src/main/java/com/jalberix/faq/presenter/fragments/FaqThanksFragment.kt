/*
 * Shows a thank-you screen whose close button finishes the hosting activity, which ends the whole
 * screen rather than removing just this fragment.
 */
package com.jalberix.faq.presenter.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.jalberix.faq.R

internal class FaqThanksFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_thanks, container, false)

        view.findViewById<Button>(R.id.button_close).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Does nothing if the fragment is no longer attached to an activity.
                activity?.finish()
            }
        })

        return view
    }
}
