package com.jalberix.faq.presenter.fragments

import android.app.Activity
import android.content.res.AssetManager
import android.support.v4.app.Fragment

import com.jalberix.faq.data.model.Faq

import org.json.JSONArray

import java.io.IOException
import java.io.InputStream
import java.util.Locale

/**
 * Reads the FAQ in the device language from the assets, "faq/faq_<language>.json" or else
 * "faq/faq_en.json", on a worker thread. The file is a JSON array of {"text_id", "q", "a"}
 * objects; a Faq's id is its position in the array. An unreadable file gives an empty list, so only
 * the footer shows.
 */
internal class FaqListFragmentPresenter(private val view: FaqListFragmentView) {
    private val FAQ_FILE_PREFIX = "faq/faq_"
    private val DEFAULT_LANGUAGE = "en"

    fun loadFaq(activity: Activity) {
        val assets = activity.assets
        Thread(Runnable {
            val faqs = readFaqs(assets)
            activity.runOnUiThread {
                // A fragment whose view is gone by now gets nothing.
                if (view !is Fragment || view.view != null) {
                    view.onFaqListLoaded(faqs)
                }
            }
        }).start()
    }

    private fun readFaqs(assets: AssetManager): Map<Int, Faq> {
        val faqs = LinkedHashMap<Int, Faq>()
        try {
            val array = JSONArray(openFaqFile(assets).bufferedReader().use { it.readText() })
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                faqs[i] = Faq(i, item.getString("text_id"), item.getString("q"), item.getString("a"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return faqs
    }

    private fun openFaqFile(assets: AssetManager): InputStream {
        return try {
            assets.open(FAQ_FILE_PREFIX + Locale.getDefault().language + ".json")
        } catch (e: IOException) {
            assets.open(FAQ_FILE_PREFIX + DEFAULT_LANGUAGE + ".json")
        }
    }
}
