/*
 * Forwards FAQ events to the host Application by looking up a public onFaqAnalyticsEvent(String,
 * String, String) method through reflection and calling it. The three public senders only fix the
 * event, parameter and value strings.
 */
package com.jalberix.faq.data

import android.app.Application

import java.util.Locale

object Analytics{

    fun sendFaqLanguage(application: Application) {
        val locale = Locale.getDefault()
        val language = locale.language
        send(application,"FAQ Language", "language", language)
    }

    fun sendFaqQuestion(application: Application, text_id: String) {
        send(application, "FAQ","Question", text_id)
    }

    fun sendFaqRating(application: Application, text_id: String, isLike: Boolean) {
        send(application, "Answer rating", text_id, if (isLike) "helpful" else "not helpful")
    }

    private fun send(application: Application, event:String, param: String, value: String) {
        try {
            // An Application implementing FaqAnalytics has this method; otherwise getMethod
            // throws, the catch logs it, and the event is dropped.
            val method = application.javaClass.getMethod("onFaqAnalyticsEvent", String::class.java, String::class.java, String::class.java)
            method?.let {
                method.invoke(application, event, param, value)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
