/*
 * Shows one question and answer passed in through the fragment arguments, lets the user pick like
 * or dislike, and reports both to Analytics. getWithParams packs the Faq into a Bundle, and
 * onCreateView rebuilds it from the same keys, fills the two text views and wires the rating
 * buttons. The chosen rating is kept only in isLike until onDestroyView, which sends it if the
 * user picked one.
 */
package com.jalberix.faq.presenter.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.jalberix.faq.R
import com.jalberix.faq.data.Analytics
import com.jalberix.faq.data.model.Faq

internal class FaqDetailsFragment : BaseFragment() {
    /**
     * Bundle keys shared by getWithParams and onCreateView; the factory reads them through the
     * fresh instance, so both sides use the same strings.
     */
    private val ARG_ID = "ARG_ID"
    private val ARG_TEXT_ID = "ARG_TEXT_ID"
    private val ARG_Q = "ARG_Q"
    private val ARG_A = "ARG_A"

    private var faq: Faq? = null
    private var isLike: Boolean? = null

    companion object {
        /**
         * Use this instead of the bare constructor, so that onCreateView finds all four arguments
         * it needs to rebuild the Faq.
         */
        fun getWithParams(faq: Faq): FaqDetailsFragment {
            val fragment = FaqDetailsFragment()
            val args = Bundle()
            args.putInt(fragment.ARG_ID, faq.id)
            args.putString(fragment.ARG_TEXT_ID, faq.text_id)
            args.putString(fragment.ARG_Q, faq.q)
            args.putString(fragment.ARG_A, faq.a)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_details, container, false)

        // get and restore faq
        if (arguments?.getInt(ARG_ID) == null) {
            // Reached only when arguments itself is null, because Bundle.getInt returns 0 for a
            // missing key rather than null.
            v.findViewById<TextView>(R.id.tv_answer).text = ""
            v.findViewById<TextView>(R.id.tv_question).text = ""
        } else {
            if (arguments?.getInt(ARG_ID) != null
                    && arguments?.getString(ARG_TEXT_ID) != null
                    && arguments?.getString(ARG_Q) != null
                    && arguments?.getString(ARG_A) != null) {
                faq = Faq(
                        arguments!!.getInt(ARG_ID),
                        arguments!!.getString(ARG_TEXT_ID),
                        arguments!!.getString(ARG_Q),
                        arguments!!.getString(ARG_A))
            }

            // faq stays null if any string argument was missing, and then both text views keep the
            // layout's own text.
            if (faq != null) {
                v.findViewById<TextView>(R.id.tv_answer).text = faq?.a
            v.findViewById<TextView>(R.id.tv_question).text = faq?.q
        }
        }

        // Each button consumes ACTION_DOWN so that the gesture's ACTION_UP is delivered to this
        // listener; on ACTION_UP it swaps both icons and sets isPressed, which keeps the chosen
        // button shown as held.
        v.findViewById<Button>(R.id.button_dislike).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                when (event?.action) {
                    MotionEvent.ACTION_DOWN -> return true
                    MotionEvent.ACTION_UP -> {
                        val b = v.findViewById<Button>(R.id.button_dislike)
                        b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_dislike_check, 0, 0, 0)
                        b.isPressed = true

                        val bl = v.findViewById<Button>(R.id.button_like)
                        bl.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like, 0, 0, 0)
                        bl.isPressed = false

                        // Recorded here and sent only when the view is destroyed; tapping both
                        // buttons in turn keeps just the last choice.
                        isLike = false

                        return true
                    }
                    else -> return false
                }
            }
        })
        v.findViewById<Button>(R.id.button_like).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                when (event?.action) {
                    MotionEvent.ACTION_DOWN -> return true
                    MotionEvent.ACTION_UP -> {
                        val b = v.findViewById<Button>(R.id.button_like)
                        b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_check, 0, 0, 0)
                        b.isPressed = true

                        val bd = v.findViewById<Button>(R.id.button_dislike)
                        bd.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_dislike, 0, 0, 0)
                        bd.isPressed = false

                        isLike = true

                        return true
                    }
                    else -> return false
                }
            }
        })

        // Logs that this question was opened, on every view creation. It needs an attached
        // activity and a rebuilt faq, or the !! throws.
        Analytics.sendFaqQuestion(activity?.application!!, faq!!.text_id)

        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Skipped when no rating was picked, so only an explicit like or dislike is reported, once
        // per destroyed view.
        if (isLike != null && faq != null) {
            Analytics.sendFaqRating(activity?.application!!, faq!!.text_id, isLike!!)
        }
    }
}
