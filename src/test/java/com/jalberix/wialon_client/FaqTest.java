/*
 * Covers the FAQ screen, opened through its own opener with a docs URL, a mail address, a subject
 * and a body. It checks the question list, an answer, and a rating whose events must reach both
 * analytics back ends. It also checks the docs link, the mail flow ending on a thanks screen, and
 * the main menu's Feedback row with its diagnostics. assertLastEvent reads only the newest event
 * in each back end, so each check holds only right after the action that logs it.
 */
package com.jalberix.wialon_client;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flurry.android.FlurryAgent;
import com.jalberix.faq.presenter.FaqActivity;
import com.jalberix.wialon_client.ui.LoginActivity;
import com.jalberix.wialon_client.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FaqTest {
    /**
     * The opener receives this docs URL, and the docs link must later start an intent with it as
     * its data.
     */
    private static final String DOCS = "https://docs.example/en/hosting/mobile/mobile0/mobile0";

    @Test
    public void questionAnswerAndRatingReachTheAnalyticsBackEnds() {
        ActivityController<FaqActivity> controller = openFaq();
        FaqActivity faq = controller.get();
        RecyclerView list = faq.findViewById(R.id.faq_list);
        // Waits for more than one row so the list is filled, not just showing its first child.
        AppHost.waitFor("the questions", () -> list.getChildCount() > 1);
        assertEquals("How do I choose which units are listed?", ((TextView) list.getChildAt(0)).getText().toString());

        list.getChildAt(0).performClick();
        AppHost.waitFor("the answer", () -> faq.findViewById(R.id.tv_answer) != null);
        assertTrue(((TextView) faq.findViewById(R.id.tv_answer)).getText().toString().startsWith("Open Units from the menu"));
        assertLastEvent("FAQ", "Question", "units_list");

        // Sends raw touch events instead of performClick. The dislike comes first and the like
        // second, so helpful is the rating checked after leaving the answer.
        tap(faq.findViewById(R.id.button_dislike));
        tap(faq.findViewById(R.id.button_like));
        faq.onBackPressed();
        AppHost.waitFor("the list again", () -> faq.findViewById(R.id.faq_list) != null);
        // Checked only after the back press, by which point the rating has been logged as the
        // newest event.
        assertLastEvent("Answer rating", "units_list", "helpful");

        faq.findViewById(R.id.tv_doc).performClick();
        assertEquals(DOCS, shadowOf(faq).getNextStartedActivity().getDataString());
    }

    @Test
    public void mailThenThanks() {
        ActivityController<FaqActivity> controller = openFaq();
        FaqActivity faq = controller.get();
        RecyclerView list = faq.findViewById(R.id.faq_list);
        // More than five children are needed so that row 5, the mail row, exists.
        AppHost.waitFor("the footer", () -> list.getChildCount() > 5);
        list.getChildAt(5).performClick();
        Intent chooser = shadowOf(faq).getNextStartedActivityForResult().intent;
        // The chooser wraps the actual mail intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // In the expected URI, the @ of the address and the space in the body are percent-encoded.
        assertEquals("mailto:support%40example.com?subject=Subject&body=Diagnostics%20here", mail.getDataString());

        // The mail app covers the screen; on coming back the platform restarts the activity before
        // it hands over the chooser's result.
        controller.pause().stop().restart().start();
        // Even a cancelled result with no data leads to the thanks screen.
        shadowOf(faq).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        controller.resume();
        AppHost.waitFor("the thanks", () -> faq.findViewById(R.id.button_close) != null);
        faq.findViewById(R.id.button_close).performClick();
        assertTrue(faq.isFinishing());
    }

    @Test
    public void feedbackRowOpensAMailChooserWithTheDiagnostics() {
        AppHost.addAccount("demo", AppHost.TOKEN);
        LoginActivity login = AppHost.launch(new Intent());
        AppHost.waitFor("the account list", () -> login.findViewById(R.id.accounts_list) != null
                && ((ListView) login.findViewById(R.id.accounts_list)).getChildCount() > 0);
        ListView accounts = login.findViewById(R.id.accounts_list);
        accounts.performItemClick(accounts.getChildAt(0), 0, 0);
        MainActivity main = AppHost.nextActivity(MainActivity.class);
        ListView menu = main.findViewById(R.id.menu_list);
        // Waits for more than four menu rows so row 4 exists.
        AppHost.waitFor("the menu", () -> menu.getChildCount() > 4);
        assertEquals("Feedback", menu.getAdapter().getItem(4).toString());
        menu.performItemClick(menu.getChildAt(4), 4, 4);

        // Unlike the FAQ's mail row, the Feedback row starts the chooser without asking for a
        // result.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The scheme-specific part holds the address followed by the subject and body query.
        String address = mail.getData().getSchemeSpecificPart();
        assertTrue(address, address.startsWith("help@example.com?subject="));
        // 6 is the length of "&body=", so body starts just after it.
        String body = address.substring(address.indexOf("&body=") + 6);
        assertTrue(body, body.contains("User name - demo") && body.contains("Server API and version - " + AppHost.server().getBaseUrl()));
        assertLastEvent("Sidebar", "Button", "Contacts");
    }

    /** FaqActivity opened by its own opener from a screen of the running app. */
    private ActivityController<FaqActivity> openFaq() {
        LoginActivity login = AppHost.launch(new Intent());
        FaqActivity.Companion.startActivity(login, DOCS, "support@example.com", "Subject", "Diagnostics here");
        Intent intent = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(FaqActivity.class, intent).setup();
    }

    /**
     * Sends a down and then an up at (1, 1) with the same timestamp, a tap at the view's top-left
     * corner.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The event went through WialonApp to both back ends. */
    private static void assertLastEvent(String name, String key, String value) {
        // Only the newest entry in each list is compared, both its name and its single key and
        // value.
        List<Map.Entry<String, Map<String, String>>> flurry = FlurryAgent.getEvents();
        assertEquals(name, flurry.get(flurry.size() - 1).getKey());
        assertEquals(Collections.singletonMap(key, value), flurry.get(flurry.size() - 1).getValue());
        List<CustomEvent> answers = Answers.getInstance().getEvents();
        assertEquals(name, answers.get(answers.size() - 1).getCustomType());
        assertEquals(Collections.singletonMap(key, value), answers.get(answers.size() - 1).getCustomAttributes());
    }
}
