package com.jalberix.wialon_client.ui.fragments.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.db.NotificationsDbHelper;
import com.jalberix.wialon_client.utils.PushUtils;
import com.jalberix.wialon_client.utils.UIUtils;
import com.wialon.core.Session;
import com.wialon.item.User;

/**
 * Base headered fragment. Provides views for fragment header above the content
 */
public abstract class BaseHeaderFragment extends BaseFragment {
    public static final String KEY_HEADER_TYPE = "key_header_type";
    public static final String DELAYED_CONTENT_SHOW = "delayed_content_show";
    public static final String HEADER_TITLE_TEXT = "header_title_text";

    /**
     * Each value selects which header views updateHeaderByType shows or hides.
     */
    public enum HeaderType {
        MENU_TITLE_MAP,
        BACK_TITLE_ACCEPT_MAP,
        MENU_TITLE_ACCEPT_MAP,
        BACK_TITLE,
        BACK_TITLE_MAP,
        EMPTY
    }

    protected ViewGroup mContentContainer;
    protected ViewGroup mHeaderContainer;
    private TextView mTitleTextView;
    private ImageView mMenuToggle;
    private ViewGroup mMenuButtonContainer;
    private ImageView mMapToggle;
    private ImageView mAccept;
    private ImageView mBack;
    private View eventCacheWrapper;
    private View cacheStub;
    private View mProgressView;
    private ViewGroup mContainer;
    private LayoutInflater mInflater;

    /**
     * Whether this fragment has back button in header area
     * @return has/not
     */
    public boolean hasBackButton() {
        // True only for BACK_TITLE_MAP; every other type returns false.
        return getHeaderType().equals(HeaderType.BACK_TITLE_MAP);
    }

    /**
     * Set's title as string
     * @param title title
     */
    public void setTitle(String title) {
        // Before onCreateView has bound the views this is a no-op.
        if(mTitleTextView != null) {
            mTitleTextView.setText(title);
        }
    }

    /**
     * Sets title as string by it's resource id
     * @param id string resource id
     */
    public void setTitle(int id) {
        if(mTitleTextView != null) {
            mTitleTextView.setText(id);
        }
    }



    /**
     * Sets accept button visibility. If this behaviour is wrong it can be overridend in child
     * @param visible set/not visible to user
     */
    protected void setAcceptVisibile(boolean visible) {
        // No null check, so this must be called only after onCreateView has bound the views.
        mAccept.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns type of header. Can be overridden in child classes
     * @return one of the {@link HeaderType}
     */
    protected HeaderType getHeaderType() {
        return HeaderType.MENU_TITLE_MAP;
    }

    /**
     * Set's {@link android.view.View.OnClickListener} on back navigation button thet is present in
     * header
     * @param onBackClickListener {@link android.view.View.OnClickListener} instance
     */
    public void setOnBackClickListener(View.OnClickListener onBackClickListener) {
        if(mBack != null) {
            mBack.setOnClickListener(onBackClickListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_base_header, container, false);
        // Views must be bound before updateHeaderByType, which returns early if they are missing.
        // It also calls getOnAcceptClickListener, so a subclass override must work this early.
        initViews(root);
        updateHeaderByType();

        // The unread indicator is only updated when a user is logged in. The count is scoped to
        // the current server hash and user id, and zero hides it.
        User u = Session.getInstance().getCurrUser();
        if (u != null) {
            int count = NotificationsDbHelper.getInstance(mActivity).getUnreadNotificationsCount(
                    PushUtils.getCurrentServerHashCode(), u.getId().longValue()
            );
            View notificationsIndicator = root.findViewById(R.id.notifications_indicator);
            if(notificationsIndicator != null) {
                notificationsIndicator.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
            }
        }

        // Delayed mode shows a progress view now; the subclass must later call showContent() to
        // replace it.
        if(getArguments() != null && getArguments().getBoolean(DELAYED_CONTENT_SHOW, false)) {
            // kept for a later showContent() call
            mInflater = inflater;
            mContainer = container;

            showProgress(inflater, container);
            // The flag is cleared in the arguments, which outlive the view, so the next
            // onCreateView shows content at once.
            getArguments().putBoolean(DELAYED_CONTENT_SHOW, false);
        } else {
            mInflater = inflater;
            mContainer = container;
            showContent(inflater, container);
        }

        return root;
    }

    /**
     * Reuses the inflater and container kept by onCreateView. Does nothing if the fragment is not
     * added or no view was created.
     */
    public void showContent() {
        showContent(mInflater, mContainer);
    }

    private void showContent(LayoutInflater inflater, ViewGroup container) {
        if(!isAdded() || mContentContainer == null) {
            return;
        }

        // No progress view means no delayed mode, so content is added without animation.
        if(mProgressView == null) {
                mContentContainer.addView(setContent(inflater, container));
        } else {
            // running animation
            mProgressView.animate().setDuration(200).alpha(0.0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // The progress view is removed and cleared once its 200 ms fade-out
                            // ends. The content fades in over the same 200 ms.
                            mContentContainer.removeView(mProgressView);
                            mProgressView = null;
                        }
                    });

            View contentView = setContent(inflater, container);
            contentView.setAlpha(0.0f); // hiding it, now it is transparent
            mContentContainer.addView(contentView);

            contentView.animate().setDuration(200).alpha(1.0f);
        }
    }

    /**
     * Sets progress view
     * @param inflater {@link LayoutInflater}
     * @param container {@link ViewGroup}
     */
    private void showProgress(LayoutInflater inflater, ViewGroup container) {
        // Inflated without attaching and then added to the content container, so it sits where the
        // content will go.
        mProgressView = inflater.inflate(R.layout.view_progress_bar, container, false);
        mContentContainer.addView(mProgressView);
    }

    /**
     * Sets header background color
     * @param color color
     */
    protected void setHeaderBackgroundColor(int color) {
        mHeaderContainer.setBackgroundColor(color);
    }

    /**
     * Returns view that is used as header container
     * @return {@link ViewGroup} container
     */
    protected ViewGroup getHeaderContainerView() {
        return mHeaderContainer;
    }

    /**
     * Forces header to update appearance
     */
    protected void forceUpdateHeader() {
        updateHeaderByType();
    }

    /**
     * Shows or hides event cache button wrapper
     * @param visible set/not visible to user
     */
    protected void showEventCacheButton(boolean visible) {
        UIUtils.setVisibility(visible, eventCacheWrapper);
    }

    protected View getEventCache() {
        return eventCacheWrapper;
    }

    protected View getCacheStub() {
        return cacheStub;
    }

    /**
     * Sets title from arguments and defines visibility and listeners of header views
     * depending on HeaderType
     */
    private void updateHeaderByType() {
        if(getArguments() != null) {
            // An empty or missing title argument leaves the title from the layout unchanged.
            String title = getArguments().getString(HEADER_TITLE_TEXT, "");
            if(!title.isEmpty()) {
                setTitle(title);
            }
        }

        // The title step above still runs because setTitle checks for null; visibility changes
        // need every header view.
        if(mMenuToggle == null || mBack == null || mAccept == null || mMapToggle == null || mMenuButtonContainer == null) {
            return;
        }

        // Each case changes only the views it lists; the rest keep their layout defaults. The
        // accept button stays GONE even where a listener is set, and subclasses reveal it with
        // setAcceptVisibile.
        switch (getHeaderType()) {
            case MENU_TITLE_MAP: {
                mMenuButtonContainer.setVisibility(View.VISIBLE);
                mBack.setVisibility(View.GONE);
                mAccept.setVisibility(View.GONE);
                mMapToggle.setVisibility(View.VISIBLE);
                break;
            }
            case MENU_TITLE_ACCEPT_MAP: {
                mBack.setVisibility(View.GONE);
                mAccept.setVisibility(View.GONE);

                // Accept header types fail at view creation if the subclass supplies no listener.
                if(getOnAcceptClickListener() == null) {
                    throw new RuntimeException("Header Fragment with header type which contains" +
                            " accept button must override getOnAcceptClickListener method and return" +
                            " not null");
                }

                mAccept.setOnClickListener(getOnAcceptClickListener());
                break;
            }

            case BACK_TITLE: {
                // INVISIBLE, unlike GONE, keeps the map toggle's space, so the title does not
                // shift.
                mMapToggle.setVisibility(View.INVISIBLE);
                mMenuButtonContainer.setVisibility(View.GONE);
                mBack.setVisibility(View.VISIBLE);
                break;
            }

            case BACK_TITLE_ACCEPT_MAP: {
                mMenuButtonContainer.setVisibility(View.GONE);
                mBack.setVisibility(View.VISIBLE);
                mAccept.setVisibility(View.GONE);
                if(getOnAcceptClickListener() == null) {
                    throw new RuntimeException("Header Fragment with header type which contains" +
                            " accept button must override getOnAcceptClickListener method and return" +
                            " not null");
                }

                mAccept.setOnClickListener(getOnAcceptClickListener());
                break;
            }

            case EMPTY: {
                // Hides the whole header; the other header views are left untouched.
                mHeaderContainer.setVisibility(View.GONE);
                break;
            }

            case BACK_TITLE_MAP:
                mMenuButtonContainer.setVisibility(View.GONE);
                mBack.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Small helper that bind views from layout in to easily
     * @param root Header
     */
    private void initViews(View root) {
        mTitleTextView = (TextView) root.findViewById(R.id.title);
        mMenuToggle = (ImageView) root.findViewById(R.id.menu_toggle);
        mMenuButtonContainer = (ViewGroup) root.findViewById(R.id.menu_button_container);
        mMapToggle = (ImageView) root.findViewById(R.id.map_toggle);
        mAccept = (ImageView) root.findViewById(R.id.accept);
        mBack = (ImageView) root.findViewById(R.id.back);
        mContentContainer = (ViewGroup) root.findViewById(R.id.content_container);
        mHeaderContainer = (ViewGroup) root.findViewById(R.id.header_container);
        eventCacheWrapper = root.findViewById(R.id.eventCacheWrapper);
        cacheStub = root.findViewById(R.id.stub);
    }

    /**
     * Returns listener of accept button. Must be overridden for header types with accept button
     * @return {@link android.view.View.OnClickListener} or null
     */
    protected View.OnClickListener getOnAcceptClickListener() {
        // Any header type with an accept button throws in updateHeaderByType while this returns
        // null.
        return null;
    }

    /**
     * This method must be overriden to set content layout to ViewGroup. This is main class method,
     * as fragments which extends this one, have complex header and do not have content on their own
     * @return root {@link View} of the content
     */
    protected abstract View setContent(LayoutInflater inflater, ViewGroup container);

    private enum Animation {
        PROGRESS,
        SUCCESS,
        FAIL
    }
}
