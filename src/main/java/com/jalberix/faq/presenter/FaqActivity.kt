/*
 * Hosts the FAQ screens in one fragment container. It starts on FaqListFragment, and showDetail
 * puts FaqDetailsFragment on the back stack. The companion's startActivity passes the
 * documentation URL and the mail address, subject and body as extras, which loadExtras copies into
 * fields for openHelpUrl and sendEmail. After sendEmail opens a chooser, onStop, onActivityResult
 * and onResumeFragments pass flags between them that swap in FaqThanksFragment and hide the
 * toolbar. The current fragment and the toolbar visibility survive recreation through the
 * saved-state bundle.
 */
package com.jalberix.faq.presenter

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Toast

import com.jalberix.faq.R
import com.jalberix.faq.data.Analytics
import com.jalberix.faq.data.model.Faq
import com.jalberix.faq.presenter.fragments.FaqDetailsFragment
import com.jalberix.faq.presenter.fragments.FaqListFragment
import com.jalberix.faq.presenter.fragments.FaqThanksFragment

class FaqActivity : AppCompatActivity() {

    /**
     * The fragment put in the container by onCreate or onResumeFragments, and saved under
     * KEY_SAVED_FRAGMENT; showDetail leaves it unchanged.
     */
    private var currentFragment: Fragment? = null

    /**
     * Becomes true on any stop after sendEmail clears it; onActivityResult reads it.
     */
    private var isEmailClientOpened = false
    /**
     * Set by onActivityResult, then read on each later onResumeFragments; nothing resets it.
     */
    private var useThanks = false

    private val REQUEST_CODE = 1
    private val KEY_SHOW_TOOLBAR = "KEY_SHOW_TOOLBAR"
    private val KEY_SAVED_FRAGMENT = "KEY_SAVED_FRAGMENT"

    private val PREFERENCES_FAQ = "faq_preferences"
    private val PREF_FIRST_START = "pref_first_start"

    /**
     * Saved across recreation; false once the thanks screen is due.
     */
    private var isToolbar = true
    /**
     * These stay empty unless the matching extra is present.
     */
    private var email: String = ""
    private var emailSubject: String = ""
    private var emailBody: String = ""
    private var docUrl: String = ""

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faq)

        initToolBar()
        loadExtras()

        var fragment: Fragment? = null
        if (savedInstanceState != null) {
            // getBoolean returns false when the key is missing, which hides the toolbar.
            isToolbar = savedInstanceState.getBoolean(KEY_SHOW_TOOLBAR)
            if (!isToolbar) {
                supportActionBar?.hide()
            }
            fragment = supportFragmentManager.getFragment(savedInstanceState, KEY_SAVED_FRAGMENT)
        } else {
            //check first start and send analytics
            val sharedPreferences = getSharedPreferences(PREFERENCES_FAQ, Context.MODE_PRIVATE)
            // The flag defaults to true and is then written as false, so the language event is
            // sent only on the first fresh start. Restores from a saved state skip this branch.
            val isFirstStart = sharedPreferences?.getBoolean(PREF_FIRST_START, true)

            isFirstStart?. let {
                if(isFirstStart) {
                    Analytics.sendFaqLanguage(application)
                    sharedPreferences?.let {
                        sharedPreferences.edit()?.putBoolean(PREF_FIRST_START, false)?.apply()
                    }
                }
            }

            fragment = FaqListFragment()
        }

        currentFragment = fragment

        // Throws NullPointerException when no fragment was restored, so the code below never sees
        // null.
        currentFragment?.isAdded ?: throw NullPointerException()

        // A restored fragment may already be attached, so it is only shown; a new list fragment is
        // added to the container.
        if (currentFragment!!.isAdded()) {
            supportFragmentManager.beginTransaction().show(currentFragment).commit()
        } else {
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, currentFragment).commit()
        }
    }

    /**
     * Each field is set only when its extra exists; otherwise it keeps its empty default.
     */
    private fun loadExtras() {
        if (intent.hasExtra(EXTRA_EMAIL)) {
            val stringExtra = intent.getStringExtra(EXTRA_EMAIL)
            email = stringExtra
        }
        if (intent.hasExtra(EXTRA_EMAIL_SUBJECT)) {
            val stringExtra = intent.getStringExtra(EXTRA_EMAIL_SUBJECT)
            emailSubject = stringExtra
        }
        if (intent.hasExtra(EXTRA_EMAIL_BODY)) {
            val stringExtra = intent.getStringExtra(EXTRA_EMAIL_BODY)
            emailBody = stringExtra
        }
        if (intent.hasExtra(EXTRA_DOC_URL)) {
            val stringExtra = intent.getStringExtra(EXTRA_DOC_URL)
            docUrl = stringExtra
        }
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        // Runs after onActivityResult when the user returns from the chooser, at a point where
        // fragment transactions can be committed.
        if (useThanks) {
            isToolbar = false
            supportActionBar?.hide()
            currentFragment = FaqThanksFragment()
            supportFragmentManager.beginTransaction().replace(R.id.fragment_container, currentFragment).commit()
        }
    }

    override fun onStop() {
        super.onStop()
        // Any stop counts, including the one caused by the chooser or the mail app covering this
        // activity.
        isEmailClientOpened = true
    }

    public override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        supportFragmentManager.putFragment(outState, KEY_SAVED_FRAGMENT, currentFragment)
        outState?.putBoolean(KEY_SHOW_TOOLBAR, isToolbar)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code is ignored; only whether this activity was stopped since the chooser
        // opened decides.
        if (requestCode == REQUEST_CODE) {
            if(isEmailClientOpened) {
                useThanks = true
                isToolbar = false
            }
        }
    }

    private fun initToolBar() {
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)

        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }
    }

    internal fun openHelpUrl() {
        try {
            // If no app can handle the URL, startActivity throws, and the exception is only
            // logged.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(docUrl))
            startActivity(intent)
        }
        catch (e: Exception) {
            e.printStackTrace()
        }

    }

    internal fun sendEmail() {
        val intent = Intent(Intent.ACTION_SENDTO)
        // Each part is percent-encoded, so an & or ? in the subject or body cannot split the
        // mailto query. For example, the subject "A&B" is sent as "A%26B".
        intent.data = Uri.parse("mailto:" + Uri.encode(email) + "?subject=" + Uri.encode(emailSubject) + "&body=" + Uri.encode(emailBody))
        try {
            // Cleared here, not in onStart: the platform restarts a stopped activity before it
            // hands over the result.
            isEmailClientOpened = false
            startActivityForResult(Intent.createChooser(intent, getString(R.string.faq_feedback)), REQUEST_CODE)
        } catch (e: ActivityNotFoundException) {
            // This runs only if starting the chooser throws ActivityNotFoundException;
            // isEmailClientOpened has already been cleared by then.
            Toast.makeText(this, getString(R.string.faq_no_email_client_installed), Toast.LENGTH_LONG).show()
        }

    }

    internal fun showDetail(faq: Faq) {

        val faqDetailsFragment = FaqDetailsFragment.getWithParams(faq)
        val manager = supportFragmentManager
        val fragmentTransaction = manager?.beginTransaction()
        // The transaction goes on the back stack, so Back, or Up through onSupportNavigateUp, pops
        // it and shows the list again.
        fragmentTransaction?.replace(R.id.fragment_container, faqDetailsFragment)?.addToBackStack(null)?.commit()
    }

    companion object {
        private val EXTRA_EMAIL = "EXTRA_EMAIL"
        private val EXTRA_EMAIL_SUBJECT = "EXTRA_EMAIL_SUBJECT"
        private val EXTRA_EMAIL_BODY = "EXTRA_EMAIL_BODY"
        private val EXTRA_DOC_URL = "EXTRA_DOC_URL"

        /**
         * Builds the intent that loadExtras reads. All four extras are always put, so the empty
         * defaults apply only to launches made some other way.
         */
        fun startActivity(
                context: Context,
                docUrl:String,
                email: String,
                emailSubject: String,
                emailBody: String
        )
        {
            val intent = Intent(context, FaqActivity::class.java)
            intent.putExtra(EXTRA_DOC_URL, docUrl)
            intent.putExtra(EXTRA_EMAIL, email)
            intent.putExtra(EXTRA_EMAIL_SUBJECT, emailSubject)
            intent.putExtra(EXTRA_EMAIL_BODY, emailBody)

            context.startActivity(intent)
        }
    }
}
