/*
 * Shows the intro by hand on a launched LoginActivity and pages through its three slides. Skip
 * hides and Done appears on the last slide, and the indicator's filled dot moves right, measured
 * in drawn pixels. Done then closes the intro, records that it need not show again and reveals the
 * account list with the one account added.
 */
package com.jalberix.wialon_client;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalberix.intro.IntroView;
import com.jalberix.intro.indicator.CirclePageIndicator;
import com.jalberix.wialon_client.ui.LoginActivity;
import com.jalberix.wialon_client.utils.LocalSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IntroTest {

    @Test
    public void slidesPageWithTheIndicatorAndDoneStartsTheLogin() {
        LoginActivity login = AppHost.launch(new Intent());
        // BuildConfig.TUTORIAL_ENABLED is false in this build: do here what onCreate does behind it.
        login.findViewById(R.id.loginContainer).setVisibility(View.GONE);
        login.findViewById(R.id.introContainer).setVisibility(View.VISIBLE);
        // initIntroView is private, so it is called by reflection.
        ReflectionHelpers.callInstanceMethod(login, "initIntroView");
        IntroView intro = login.findViewById(R.id.introView);
        // IntroView's children are taken by index: skip, pager, done and indicator, in that order.
        TextView skip = (TextView) intro.getChildAt(0);
        ViewPager pager = (ViewPager) intro.getChildAt(1);
        View done = intro.getChildAt(2);
        CirclePageIndicator indicator = (CirclePageIndicator) intro.getChildAt(3);
        // filledDotX needs a laid-out indicator with nonzero size, since createBitmap throws for
        // zero.
        AppHost.waitFor("the layout", () -> indicator.getWidth() > 0);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Skip", skip.getText().toString());
        int firstDot = filledDotX(indicator);

        // Passing false jumps straight to the last slide with no scroll animation.
        pager.setCurrentItem(2, false);
        AppHost.waitFor("the last slide", () -> done.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, skip.getVisibility());
        assertTrue(filledDotX(indicator) > firstDot);

        // The account is added before Done so the login list that appears next holds exactly one
        // row.
        AppHost.addAccount("demo", AppHost.TOKEN);
        done.performClick();
        assertEquals(View.GONE, login.findViewById(R.id.introContainer).getVisibility());
        assertFalse(LocalSettings.isShowIntro(login));
        AppHost.waitFor("the account list", () -> login.findViewById(R.id.accounts_list) != null
                && ((ListView) login.findViewById(R.id.accounts_list)).getCount() == 1);
    }

    /** The left edge of the indicator's filled dot, drawn as on screen. */
    private static int filledDotX(View indicator) {
        Bitmap bitmap = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(bitmap));
        int fill = indicator.getResources().getColor(R.color.default_circle_indicator_fill_color);
        // Scans column by column from the left, so the first pixel that exactly matches the fill
        // colour gives the dot's leftmost x; -1 means no pixel matched.
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == fill) {
                    return x;
                }
            }
        }
        return -1;
    }
}
