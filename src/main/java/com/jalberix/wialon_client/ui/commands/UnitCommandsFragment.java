/*
 * Shows the hardware commands of one unit in a list and, on a tap, either opens a parameter form
 * or sends the command to the unit. setContent looks up the unit from the fragment arguments and
 * asks the session for the command descriptions, unless earlier results are still cached in
 * fields. CommandsResponseHandler derives from that JSON which command types are supported and
 * which have a form, then fills the adapter on the UI thread. A sent command is marked as
 * submitted in the adapter, which ignores further taps until SendCommandResponseHandler clears the
 * mark, and a changeCommands listener registered between onResume and onPause rebuilds the list.
 */
package com.jalberix.wialon_client.ui.commands;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.model.Command;
import com.jalberix.wialon_client.ui.LoginActivity;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.fragments.base.BaseHeaderFragment;
import com.jalberix.wialon_client.utils.UIUtils;
import com.jalberix.wialon_client.utils.UnitUtils;
import com.wialon.core.EventHandler;
import com.wialon.core.Session;
import com.wialon.item.Item;
import com.wialon.item.Unit;
import com.wialon.remote.handlers.ResponseHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Render a list of unit commands. If a command type has a form and the command has no preset
 * parameters - {@link FormFragment} will be displayed, otherwise the command is executed.
 */
public class UnitCommandsFragment extends BaseHeaderFragment {

    private static final String LOG_TAG = UnitCommandsFragment.class.getName();
    /**
     * Argument key for the unit id; create writes it and getUnit reads it, so both must use this
     * same constant.
     */
    private static final String ARG_UNIT_ID = String.valueOf(UnitCommandsFragment.class) + ".arg_unit_id";

    /**
     * Server error codes checked in the response handlers: 4 selects the not-available message
     * when loading, and 7 the access-denied message when sending.
     */
    private static final int ERROR_INVALID_INPUT = 4;
    private static final int ERROR_ACCESS_DENIED = 7;

    private Unit unit;
    /**
     * JSON returned by getHwCommands, kept so form templates can be looked up later and the type
     * sets rebuilt on changeCommands events; while it is empty, setContent requests it again.
     */
    private String jsonResponse;
    private CommandsAdapter adapter;
    private List<Command> commands;
    /**
     * These sets are replaced with new sets by the handlers, not changed in place; until the first
     * response they are empty, so no command counts as supported and none opens a form.
     */
    private Set<String> supportedCommandTypes = new HashSet<>();
    private Set<String> commandTypesWithUi = new HashSet<>();

    //views
    private ListView commandsListView;
    private View progressBar;
    private TextView errorView;

    /**
     * A single instance, so that onPause removes the same handler object that onResume added.
     */
    private EventHandler changeCommandsEventHandler = new ChangeCommandsEventHandler();

    /**
     * Create fragment.
     *
     * @param unitId unit id.
     * @return UnitCommandsFragment fragment.
     */
    public static Fragment create(long unitId) {
        Bundle args = new Bundle();
        args.putLong(ARG_UNIT_ID, unitId);
        Fragment fragment = new UnitCommandsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected HeaderType getHeaderType() {
        return HeaderType.BACK_TITLE;
    }

    @Override
    protected View setContent(LayoutInflater inflater, ViewGroup container) {

        View parent = inflater.inflate(R.layout.fragment_commands, null, false);

        setTitle(R.string.commands);

        commandsListView = (ListView) parent.findViewById(R.id.commandsListView);
        // A new adapter is made each time the view is built, so the cached commands must be pushed
        // into it again through initAdapter.
        commandsListView.setAdapter(adapter = new CommandsAdapter());
        commandsListView.setOnItemClickListener(new CommandsItemClickListener());
        // Adds an empty, selectable footer view below the last command.
        commandsListView.addFooterView(new View(getActivity()), null, true);

        progressBar = parent.findViewById(R.id.progress);
        errorView = (TextView) parent.findViewById(R.id.error);

        //get unit
        try {
            // On failure the fragment shows an error and returns before any request, leaving unit
            // null so onResume and onPause skip the listener.
            unit = getUnit();
        } catch (IllegalStateException e) {
            Log.e(LOG_TAG, "Can't display commands list", e);
            showError(R.string.commands_error_not_available);
            return parent;
        }

        // The fragment's fields outlive its view, so when it returns from the back stack with the
        // JSON and command list still cached, the list is rebound without a new request.
        if (TextUtils.isEmpty(jsonResponse) || supportedCommandTypes == null || commandTypesWithUi == null || commands == null) {
            // The language code of the current locale, for example "en", is passed with the
            // request.
            String language = getResources().getConfiguration().locale.getLanguage();
            Session.getInstance().getHwCommands(unit.getId(), language, new CommandsResponseHandler());
            showHideProgress(true);
        } else {
            initAdapter();
        }

        return parent;
    }

    private void initAdapter() {
        adapter.setCommands(commands);
    }

    private Unit getUnit() {
        long unitId = getArguments().getLong(ARG_UNIT_ID);
        Item item = Session.getInstance().getItem(unitId);

        // Throws if the session has no item with this id or the item is not a Unit; setContent
        // catches this and shows an error.
        if (item == null || !(item instanceof Unit)) {
            throw new IllegalStateException("The unit is null");
        }

        return (Unit) item;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (unit != null) {
            // Registered only while resumed, so the event handler never updates the list of a
            // paused fragment.
            unit.addListener(changeCommandsEventHandler, Unit.events.changeCommands);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (unit != null) {
            unit.removeListener(changeCommandsEventHandler, Unit.events.changeCommands);
        }
    }

    private void showHideProgress(boolean isShow) {
        UIUtils.setVisibility(false, errorView);
        // With isShow true the list becomes GONE and fades to alpha 0 while the progress bar
        // becomes VISIBLE and fades to 1; false reverses both.
        animateShowHideProgress(commandsListView, isShow ? View.GONE : View.VISIBLE, isShow ? 0.0F : 1.0F);
        animateShowHideProgress(progressBar, isShow ? View.VISIBLE : View.GONE, isShow ? 1.0F : 0.0F);
    }

    /**
     * Sets the visibility and fades the view to the given alpha, re-applying the visibility
     * when the animation ends.
     */
    private void animateShowHideProgress(final View view, final int visibility, float alpha) {
        int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // Visibility is set before the fade starts, so a view being hidden disappears at once and
        // a view being shown fades in from its current alpha.
        view.setVisibility(visibility);
        view.animate().setDuration(duration).alpha(alpha).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(visibility);
            }
        });
    }

    private void showItemSplash(boolean isShow, View view) {
        view.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    private void showFormFragment(Command command) {

        //obtain json template for certain command
        String template = FormUtils.findTemplate(command.getCommandType(), jsonResponse);

        Fragment fragment = FormFragment.create(command.getName(), unit, template);
        ((MainActivity) getActivity()).switchContent(fragment, true);
    }


    private void executeCommand(Command command, View view) {

        // A command already waiting for its response is ignored, so repeated taps do not send it
        // twice.
        if (adapter.isCommandSubmitted(command)) {
            return;
        }

        adapter.addSubmittedCommand(command);
        // Missing parameters are sent as an empty string, never null.
        String params = TextUtils.isEmpty(command.getParams()) ? "" : command.getParams();

        unit.remoteCommand(command.getName(), "", params, 60, 0, new SendCommandResponseHandler(command));
        showItemProgress(view, true);
        // The splash covers the row until hideProgressBar removes it when the response comes back.
        showItemSplash(true, view.findViewById(R.id.splash));
    }

    private void showItemProgress(View view, boolean isShow) {
        view.findViewById(R.id.executeIcon).setVisibility(isShow ? View.GONE : View.VISIBLE);
        // INVISIBLE rather than GONE keeps the spinner's space in the row layout when it is
        // hidden.
        view.findViewById(R.id.progress).setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
    }

    private boolean isVisibleListViewItem(int position) {

        int firstVisiblePos = commandsListView.getFirstVisiblePosition();
        int lastVisiblePos = commandsListView.getLastVisiblePosition();

        // Both ends are inclusive; with first 3 and last 8, position 5 is visible and
        // getListViewItem takes child index 5 - 3 = 2.
        return position >= firstVisiblePos && position <= lastVisiblePos;
    }

    public View getListViewItem(Command command) {

        final int position = adapter.getPositionByCommand(command);

        View view = null;
        // Returns null when the command is no longer in the adapter or its row is scrolled off;
        // rows are recycled, so an off-screen row gets its state from submittedCommands in getView
        // instead.
        if (position != -1 && isVisibleListViewItem(position)) {
            view = commandsListView.getChildAt(position - commandsListView.getFirstVisiblePosition());
        }

        return view;
    }

    private void showError(final int messId) {
        // Hides the list and the progress bar at once, without the fade used by showHideProgress.
        UIUtils.setVisibility(false, commandsListView, progressBar);
        UIUtils.setVisibility(true, errorView);
        errorView.setText(messId);
    }



    //########## Default adapter implementation ##########

    /**
     * Internal adapter implementation for displaying commands and handle not active
     * commands.
     */
    private class CommandsAdapter extends BaseAdapter {

        /**
         * The adapter keeps its own copy, so reassigning the fragment's commands field changes
         * nothing on screen until initAdapter runs.
         */
        private final List<Command> commands = new ArrayList<>();
        /**
         * Not cleared by setCommands, so a command still in flight stays marked after a list
         * refresh; matching relies on Command equals and hashCode.
         */
        private final Set<Command> submittedCommands = new HashSet<>();

        public void setCommands(List<Command> commands) {
            this.commands.clear();
            this.commands.addAll(commands);
            notifyDataSetChanged();
        }

        public int getPositionByCommand(Command command) {
            for (int i = 0; i < commands.size(); i++) {
                // Linear search by equals; -1 means the command is absent.
                if (command.equals(commands.get(i))) {
                    return i;
                }
            }

            return -1;
        }

        public boolean isCommandSubmitted(Command command) {
            return submittedCommands.contains(command);
        }

        public void addSubmittedCommand(Command command) {
            submittedCommands.add(command);
        }

        public void removeSubmittedCommand(Command command) {
            // Removing a command that was never submitted does nothing.
            if (submittedCommands.contains(command)) {
                submittedCommands.remove(command);
            }
        }

        @Override
        public int getCount() {
            return commands.size();
        }

        @Override
        public Object getItem(int i) {
            return commands.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is just the position.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = UIUtils.inflateUsingConvertView(parent.getContext(), convertView, R.layout.item_command);

            if (convertView == null) {
                // A holder is attached only to a newly inflated view, so a recycled convertView
                // must already carry one in its tag.
                view.setTag(new ViewHolder(view));
            }

            Command command = (Command) getItem(position);
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.bind(command.getName(), command.getIconUrl(),
                    supportedCommandTypes.contains(command.getCommandType()),
                    !commandTypesWithUi.contains(command.getCommandType()) || !TextUtils.isEmpty(command.getParams()),
                    submittedCommands.contains(command));
            return view;
        }

        /**
         * View holder for commands list adapter. Reduce number of 'findViewById' calls during
         * 'get view' process.
         */
        private class ViewHolder {
            final ImageView iconImageView;
            final TextView nameTextView;
            final View error, splash, noParamsIcons, progress, executeIcon;

            ViewHolder(View parent) {
                iconImageView = (ImageView) parent.findViewById(R.id.icon);
                nameTextView = (TextView) parent.findViewById(R.id.name);
                error = parent.findViewById(R.id.error);
                splash = parent.findViewById(R.id.splash);
                noParamsIcons = parent.findViewById(R.id.noParamsIcons);
                progress = parent.findViewById(R.id.progress);
                executeIcon = parent.findViewById(R.id.executeIcon);
            }

            void bind(String name, String iconUrl, boolean isSupported, boolean hasNoParams, boolean isSubmitted) {
                nameTextView.setText(name);
                noParamsIcons.setVisibility(hasNoParams ? View.VISIBLE : View.GONE);
                error.setVisibility(isSupported ? View.GONE : View.VISIBLE);
                // The splash is shown over unsupported rows and over rows waiting for a response.
                showItemSplash(!isSupported || isSubmitted, splash);

                executeIcon.setVisibility(isSubmitted ? View.GONE : View.VISIBLE);
                progress.findViewById(R.id.progress).setVisibility(isSubmitted ? View.VISIBLE : View.INVISIBLE);

                splash.setFocusable(!isSupported);
                // The splash takes focus and clicks only for unsupported rows, so their taps never
                // reach the list; for submitted rows taps pass through and executeCommand ignores
                // them.
                splash.setClickable(!isSupported);
            }
        }
    }

    private class CommandsResponseHandler extends ResponseHandler {
        @Override
        public void onSuccess(final String json) {
            super.onSuccess(json);
            // The command list comes from the unit itself; the JSON only decides which types are
            // supported and which open a form.
            List<Command> commands = UnitUtils.getAvailableCommands(unit);
            supportedCommandTypes = FormUtils.getSupportedCommandTypes(commands, json);
            commandTypesWithUi = FormUtils.getCommandTypesWithUi(commands, json);
            jsonResponse = json;
            // All fields are set on the callback thread before the UI update is posted, and the UI
            // step is skipped if the fragment is no longer attached.
            UnitCommandsFragment.this.commands = commands;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) {
                        return;
                    }
                    showHideProgress(false);
                    initAdapter();
                }
            });
        }

        @Override
        public void onFailure(final int errorCode, Throwable t) {
            super.onFailure(errorCode, t);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) {
                        return;
                    }
                    showHideProgress(false);

                    // The invalid-input code and any unmatched code show the same not-available
                    // message; code 6 shows the no-connection message only when the network is
                    // also unavailable.
                    if (errorCode == ERROR_INVALID_INPUT) {
                        showError(R.string.commands_error_not_available);
                    } else if (errorCode == 6 && !LoginActivity.isNetworkAvailable(getActivity())) {
                        showError(R.string.no_connection);
                    } else {
                        showError(R.string.commands_error_not_available);
                    }
                }
            });
        }
    }

    private class SendCommandResponseHandler extends ResponseHandler {
        private final Command submittedCommand;

        SendCommandResponseHandler(Command submittedCommand) {
            this.submittedCommand = submittedCommand;
        }

        @Override
        public void onSuccess(String json) {
            super.onSuccess(json);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs even when the fragment is detached, so the submitted mark is cleared
                    // and the command can be sent again later.
                    hideProgressBar();
                    if (isAdded()) {
                        // The success toast is shown only while the fragment is attached to an
                        // activity.
                        UIUtils.showToast(getActivity(), getString(R.string.commands_sent_success));
                    }
                }
            });
        }

        @Override
        public void onFailure(final int errorCode, Throwable e) {
            super.onFailure(errorCode, e);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideProgressBar();
                    if (!isAdded()) {
                        return;
                    }

                    // Access denied gets its own message; every other code gets the common command
                    // error.
                    if (errorCode == ERROR_ACCESS_DENIED) {
                        String errorMessage = UnitCommandsFragment.this.getResources().getString(R.string.access_denied);
                        UIUtils.showError(getActivity(), errorMessage);
                    } else {
                        UIUtils.showError(getActivity(), getString(R.string.commands_error_common));
                    }
                }
            });
        }

        private void hideProgressBar() {
            View view = getListViewItem(submittedCommand);
            if (view != null) {
                // Only a row on screen is reset here; an off-screen row is rebuilt from
                // submittedCommands in getView.
                showItemSplash(false, view.findViewById(R.id.splash));
                showItemProgress(view, false);
            }

            adapter.removeSubmittedCommand(submittedCommand);
        }
    }


    private class CommandsItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Command command = (Command) adapter.getItem(position);

            // A command opens the form only when its type has a form and it has no preset
            // parameters; otherwise it is sent directly.
            if (commandTypesWithUi.contains(command.getCommandType()) && TextUtils.isEmpty(command.getParams())) {
                showFormFragment(command);
            } else {
                executeCommand(command, view);
            }
        }
    }

    private class ChangeCommandsEventHandler implements EventHandler {
        @Override
        public void onEvent(Enum eventType, Object obj1, Object obj2, Object obj3) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAdded() && unit != null) {
                        commands = UnitUtils.getAvailableCommands(unit);

                        // Before the first response the type sets keep their current values, so
                        // new commands show as unsupported until the JSON arrives.
                        if (jsonResponse != null) {
                            supportedCommandTypes = FormUtils.getSupportedCommandTypes(commands, jsonResponse);
                            commandTypesWithUi = FormUtils.getCommandTypesWithUi(commands, jsonResponse);
                        }

                        initAdapter();
                    }
                }
            });
        }
    }
}
