/*
 * Drives a unit's command screens against AppHost's server. Each test first calls commands(),
 * which logs in, keeps the MainActivity controller and activity in mMainHost and mMain, and opens
 * the named unit's command list. units(), form(), submit() and picker() depend on those fields, so
 * commands() must run first. The tests check which commands are listed, what reaches
 * unit/exec_cmd, form validation, offline handling and a file upload through the picker. Sends are
 * counted from the server's call log and checked by parsing the parameters of the last call. Rows
 * are matched by the text of their R.id.name view, so only rows the list has laid out can be
 * found.
 */
package com.jalberix.wialon_client;

import android.accounts.Account;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalberix.internal.oauth_android.WialonAccountGeneral;
import com.jalberix.wialon_client.ui.LoginActivity;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.commands.FormFragment;
import com.jalberix.wialon_client.ui.commands.validation.MinMaxNumberValidator;
import com.jalberix.wialon_client.ui.commands.views.FieldView;
import com.jalberix.wialon_client.ui.fragments.UnitsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.bartwell.exfilepicker.ExFilePickerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A screen 1000dp tall lets each list lay out all of its rows as children; names() and row() only
 * see laid-out children, so a shorter screen could cut the lists short.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class CommandsTest {
    /**
     * Set by commands() so the tests can drive the activity's lifecycle directly, as in the pause
     * and resume of the form test.
     */
    private ActivityController<MainActivity> mMainHost;
    private MainActivity mMain;

    @Test
    public void listsTheUnitsCommandsAndSendsOneDirectly() {
        ListView list = commands("demo", AppHost.TOKEN, "Truck 01");
        assertEquals(Arrays.asList("Block engine", "Message to driver", "Unblock engine", "Upload configuration"),
                names(list));
        // The count is taken before the click so the later check looks only at this one send,
        // whatever earlier calls reached the server.
        int sent = sent();
        click(list, "Block engine");
        AppHost.waitFor("the reply", () -> "Command sent".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(sent + 1, sent());
        JsonObject p = lastExec();
        assertEquals(101, p.get("itemId").getAsLong());
        assertEquals("Block engine", p.get("commandName").getAsString());
        // A command sent straight from the list carries an empty param.
        assertEquals("", p.get("param").getAsString());
    }

    @Test
    public void guestGetsOnlyTheCommandsItsAccessAllows() {
        ListView list = commands("guest", "guest-token-0002", "Truck 01");
        // The guest's access leaves out Block engine.
        assertEquals(Arrays.asList("Message to driver", "Unblock engine", "Upload configuration"), names(list));
        mMain.onBackPressed();
        // After going back to the units list, the commands button on Car 03's row is disabled for
        // the guest.
        assertFalse(row(units(), "Car 03").findViewById(R.id.button_commands).isEnabled());
    }

    @Test
    public void formShowsItsErrorsAndSendsNothingUntilValid() {
        ViewGroup fields = form(commands("demo", AppHost.TOKEN, "Van 02"), "Configure tracker");
        // Child 0 of the container is not a field used here. In each FieldView, child 1 is the
        // input and the last child is the error text.
        FieldView note = (FieldView) fields.getChildAt(1), speed = (FieldView) fields.getChildAt(2);
        int sent = sent();
        // The first submit has note empty and fails its required check.
        submit();
        assertEquals("Fill in this field", error(note));
        ((EditText) note.getChildAt(1)).setText("Night shift");
        ((EditText) speed.getChildAt(1)).setText("5");
        // A speed of 5 is below the bound of 20, so the form still refuses to send.
        submit();
        assertEquals("Enter a number from 20.0 to 150.0", error(speed));
        // The submit button stays shown, which means the form was not left.
        assertTrue(mMain.getCurrentContentFragment().getView().findViewById(R.id.submitButton).isShown());

        ((EditText) speed.getChildAt(1)).setText("90");
        // Clicking options 0 and 2 is sent as "1,3", which the param check at the end shows.
        ViewGroup inputs = (ViewGroup) ((ViewGroup) fields.getChildAt(3)).getChildAt(1);
        inputs.getChildAt(0).performClick();
        inputs.getChildAt(2).performClick();
        ((ViewGroup) fields.getChildAt(4)).getChildAt(1).performClick();
        ViewGroup modes = (ViewGroup) ((ViewGroup) fields.getChildAt(5)).getChildAt(1);
        // The mode group starts with its second button checked; clicking the first changes the
        // sent mode to "normal".
        assertTrue(((RadioButton) modes.getChildAt(1)).isChecked());
        modes.getChildAt(0).performClick();
        mMainHost.pause().stop().restart().resume(); // the user leaves the app and comes back: the pick stays
        ConnectivityManager connectivity = (ConnectivityManager) mMain.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network info so the network can be restored after the offline submit.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(connectivity);
        // A null active network makes the app treat the device as offline.
        network.setActiveNetworkInfo(null);
        submit(); // offline: the error shows and the form stays, nothing is sent
        assertEquals(mMain.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
        assertTrue(mMain.getCurrentContentFragment().getView().findViewById(R.id.submitButton).isShown());
        network.setActiveNetworkInfo(online);
        submit();
        AppHost.waitFor("the reply", () -> "Command sent".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(sent + 1, sent());
        assertEquals("Configure tracker", lastExec().get("commandName").getAsString());
        // The param joins the field values with "|" in field order. Here that is note, speed, the
        // picked options 1,3, field 4's value 1 and the mode normal.
        assertEquals("Night shift|90|1,3|1|normal", lastExec().get("param").getAsString());
    }

    @Test
    public void pickedFileIsUploadedAndNamedInTheCommand() throws IOException {
        // The file goes at the root of external storage so the picker can list it.
        File cfg = new File(Environment.getExternalStorageDirectory(), "tracker.cfg");
        try (FileWriter w = new FileWriter(cfg)) {
            w.write("interval=60\n");
        }
        ViewGroup fields = form(commands("demo", AppHost.TOKEN, "Truck 01"), "Upload configuration");
        // Child 1 of the file field is the browse view; after a pick, its text becomes the chosen
        // path, as checked later in this test.
        View browse = ((ViewGroup) fields.getChildAt(1)).getChildAt(1);

        browse.performClick();
        ExFilePickerActivity picker = picker();
        picker.onBackPressed(); // cancels: the form stays open
        // returnResult asserts that the picker finished, which the back press above brings about.
        returnResult(picker);
        assertFalse(mMain.isFinishing());
        assertTrue(mMain.getCurrentContentFragment() instanceof FormFragment);

        browse.performClick();
        picker = picker();
        // The picker's content root holds the file list as its first child, and its items are
        // compared to the file name as strings.
        ListView files = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < files.getCount(); i++) {
            if ("tracker.cfg".equals(files.getItemAtPosition(i))) {
                files.performItemClick(null, i, i);
            }
        }
        returnResult(picker);
        assertEquals(cfg.getPath(), ((TextView) browse).getText().toString());
        int sent = sent();
        submit();
        // Waits on the call count rather than a toast, since the upload has to finish before the
        // command goes out.
        AppHost.waitFor("the command", () -> sent() == sent + 1);
        // The upload goes to cmd_files/ under the file's own name, and the command's param names
        // that same path.
        assertEquals("cmd_files/tracker.cfg",
                JsonParser.parseString(AppHost.server().lastParams("file/put")).getAsJsonObject().get("path").getAsString());
        assertEquals("Upload configuration", lastExec().get("commandName").getAsString());
        assertEquals("cmd_files/tracker.cfg", lastExec().get("param").getAsString());
    }

    @Test
    public void numberValidatorTakesDecimalsWithinItsBounds() {
        // The bounds 0.5 to 10 are inclusive. " 10 " passes once surrounding spaces are ignored,
        // and "2,5" fails because a comma is not a decimal point.
        MinMaxNumberValidator validator = new MinMaxNumberValidator(0.5, 10, "out of bounds");
        assertTrue(validator.validate("2.5").isSuccessful());
        assertTrue(validator.validate(" 10 ").isSuccessful());
        assertFalse(validator.validate("10.5").isSuccessful());
        assertFalse(validator.validate("2,5").isSuccessful());
    }

    /** Logs in from the app's start and opens the unit's commands from its swipe buttons in the units list. */
    private ListView commands(String user, String token, String unit) {
        Account account = AppHost.addAccount(user, token);
        // Marking the account as the app's active one makes LoginActivity log in on its own,
        // without showing the account list.
        WialonAccountGeneral.addAppActiveAccount(AppHost.app(), account, account.type);
        AppHost.launch(new Intent(AppHost.app(), LoginActivity.class));
        // A one-element array lets the lambda hand back the intent it captured.
        Intent[] main = new Intent[1];
        AppHost.waitFor("the main screen", () -> (main[0] = shadowOf(AppHost.app()).getNextStartedActivity()) != null);
        // Building MainActivity from the captured intent gives the test its own controller, which
        // the lifecycle calls in the form test need.
        mMainHost = Robolectric.buildActivity(MainActivity.class, main[0]).setup();
        mMain = mMainHost.get();
        row(units(), unit).findViewById(R.id.button_commands).performClick();
        // The fragment swap does not happen at once, so this waits until both the new view and its
        // command list exist.
        AppHost.waitFor("the commands screen", () -> mMain.getCurrentContentFragment().getView() != null
                && mMain.getCurrentContentFragment().getView().findViewById(R.id.commandsListView) != null);
        ListView list = (ListView) mMain.getCurrentContentFragment().getView().findViewById(R.id.commandsListView);
        AppHost.waitFor("the commands", () -> !names(list).isEmpty());
        return list;
    }

    private ListView units() {
        // The units fragment is found by its class-name tag. The wait for it to be shown also
        // covers a return to it with the back key.
        Fragment units = mMain.getFragmentManager().findFragmentByTag(UnitsFragment.class.getName());
        AppHost.waitFor("the units list", () -> units.getView() != null && units.getView().isShown());
        return (ListView) units.getView().findViewById(R.id.list);
    }

    private ViewGroup form(ListView commands, String command) {
        click(commands, command);
        AppHost.waitFor("the form", () -> mMain.getCurrentContentFragment() instanceof FormFragment
                && mMain.getCurrentContentFragment().getView() != null);
        return (ViewGroup) mMain.getCurrentContentFragment().getView().findViewById(R.id.container);
    }

    private void submit() {
        // Submits without waiting; callers wait for the reply or check the form state themselves.
        mMain.getCurrentContentFragment().getView().findViewById(R.id.submitButton).performClick();
    }

    private static String error(FieldView field) {
        TextView error = (TextView) field.getChildAt(field.getChildCount() - 1);
        // Returns null when the error text is hidden, so an assert against a message fails if no
        // error is visible.
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    private ExFilePickerActivity picker() {
        // Takes the intent the form started for a result. Each browse click yields one such
        // intent, which this call uses up.
        Intent intent = shadowOf(mMain).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ExFilePickerActivity.class, intent).setup().get();
    }

    /** Hands the picker's result back to the screen that started it, as the host does when the picker finishes. */
    private void returnResult(Activity picker) {
        assertTrue(picker.isFinishing());
        ShadowActivity shadow = shadowOf(picker);
        // Passes the original request intent so the activity can match the result to the request
        // code it started.
        shadowOf(mMain).receiveResult(picker.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }

    /**
     * Polls the laid-out rows until one's name text equals name. The inner loop stops at the first
     * match; until then, each row that does not match leaves row[0] null, so the wait keeps going.
     */
    private static View row(ListView list, String name) {
        View[] row = new View[1];
        AppHost.waitFor(name + " in the list", () -> {
            for (int i = 0; i < list.getChildCount() && row[0] == null; i++) {
                TextView text = (TextView) list.getChildAt(i).findViewById(R.id.name);
                row[0] = text != null && name.equals(text.getText().toString()) ? list.getChildAt(i) : null;
            }
            return row[0] != null;
        });
        return row[0];
    }

    /**
     * Reads only laid-out children; a row without an R.id.name view is skipped.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.name);
            if (text != null) {
                names.add(text.getText().toString());
            }
        }
        return names;
    }

    private static void click(ListView list, String name) {
        View row = row(list, name);
        // The position comes from getPositionForView because a child's index differs from its
        // adapter position once the list scrolls.
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    private static int sent() {
        // Counts every unit/exec_cmd entry in the server's call log.
        return Collections.frequency(AppHost.server().calls(), "unit/exec_cmd");
    }

    private static JsonObject lastExec() {
        return JsonParser.parseString(AppHost.server().lastParams("unit/exec_cmd")).getAsJsonObject();
    }
}
