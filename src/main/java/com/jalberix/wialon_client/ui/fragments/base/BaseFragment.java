package com.jalberix.wialon_client.ui.fragments.base;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.jalberix.wialon_client.WialonApp;
import com.jalberix.wialon_client.analytics.Analytics;
import com.jalberix.wialon_client.services.EventsService;
import com.jalberix.wialon_client.ui.MainActivity;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Fragment that is base for all application fragments
 */
public abstract class BaseFragment extends Fragment {
    // Single threaded executor that is static thus is shared in all application
    private static Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Set in onAttach and cleared in onDetach; null whenever the fragment is detached.
     */
    protected Activity mActivity;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Prevent fragments recreate on rotation
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    /**
     * Runs {@code runnable} on UI thread if fragment is attached to it
     *
     * @param runnable {@link Runnable} to be run
     */
    protected void runOnUiThread(Runnable runnable) {
        // When the fragment is not added, the runnable is dropped silently rather than queued.
        Activity activity = mActivity;
        if (isAdded() && activity != null) {
            synchronized (activity) {
                activity.runOnUiThread(runnable);
            }
        }
    }

    /**
     * Runs {@code runnable} on separate worker thread that is shared with other fragments of the
     * application
     *
     * @param runnable {@link Runnable} to be run
     */
    protected void runOnWorkerThread(Runnable runnable) {
        // One thread serves every fragment, so tasks run one at a time in submission order and a
        // slow task delays all others.
        executor.execute(runnable);
    }

    /**
     * Returns events service instance attached to app
     *
     * @return {@link com.jalberix.wialon_client.services.EventsService}
     */
    public EventsService getEventsService() {
        // Null while detached. The cast requires the host to be MainActivity; any other host
        // throws ClassCastException.
        return mActivity != null ? ((MainActivity) mActivity).getEventsService() : null;
    }

    /**
     * Returns instance of {@link com.jalberix.wialon_client.analytics.Analytics}
     * that is bound to application
     *
     * @return {@link com.jalberix.wialon_client.analytics.Analytics}
     */
    protected Analytics getAnalytics() {
        return WialonApp.getAnalytics(getActivity());
    }
}
