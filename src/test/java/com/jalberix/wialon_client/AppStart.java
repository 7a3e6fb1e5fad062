/*
 * Logs in from a cold start with one account and records what the main screen then shows. The
 * account's user and token come from the system properties app.user and app.token, falling back to
 * demo and AppHost.TOKEN. The test launches LoginActivity, taps the first account row and waits
 * for MainActivity's unit list. It then prints the text of every shown TextView, indented two
 * spaces per level of depth. Last, it draws the whole window into target/screen.png.
 */
package com.jalberix.wialon_client;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalberix.wialon_client.ui.LoginActivity;
import com.jalberix.wialon_client.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command (mvn test -Dtest=AppStart): the server stand-in on loopback, an account for it in the
 * host's account store, the launcher, a tap on the account, and what the main screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("server stand-in: " + AppHost.server().getBaseUrl());
        // Reading system properties lets a run log in as another user by passing -Dapp.user and
        // -Dapp.token on the command line.
        AppHost.addAccount(System.getProperty("app.user", "demo"), System.getProperty("app.token", AppHost.TOKEN));
        LoginActivity login = AppHost.launch(new Intent());
        // Waits for laid-out child rows, not just adapter items, because performItemClick below
        // needs a real row view at child 0.
        AppHost.waitFor("the account list", () -> login.findViewById(R.id.accounts_list) != null
                && ((ListView) login.findViewById(R.id.accounts_list)).getChildCount() > 0);
        ListView accounts = login.findViewById(R.id.accounts_list);
        accounts.performItemClick(accounts.getChildAt(0), 0, 0);
        MainActivity main = AppHost.nextActivity(MainActivity.class);
        AppHost.waitFor("the unit list", () -> main.findViewById(R.id.list) != null
                && ((ListView) main.findViewById(R.id.list)).getCount() > 0);

        // The decor view spans the whole window, so the picture includes the bars as well as the
        // content; createBitmap throws if the view has not been laid out to a nonzero size.
        View root = main.getWindow().getDecorView();
        print(root, "");
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Under GraphicsMode NATIVE this draw renders real pixels; without it the bitmap would
        // stay blank.
        root.draw(new Canvas(screen));
        File png = new File("target/screen.png");
        // Creates target/ when it does not exist yet; without it the FileOutputStream below would
        // throw FileNotFoundException.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth first and prints one line per shown TextView with text. A view that is
     * not shown ends the walk of its whole subtree, and TextViews with empty text print nothing.
     * For example, a label two groups below the root prints with four leading spaces.
     */
    private static void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
