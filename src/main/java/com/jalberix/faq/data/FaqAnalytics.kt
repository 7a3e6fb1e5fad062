/*
 * The method signature that Analytics looks up by name on the Application.
 */
package com.jalberix.faq.data

interface FaqAnalytics {
    fun onFaqAnalyticsEvent(event:String, parameter:String, value:String)
}
