package com.jalberix.wialon_client.ui.fragments.base;

import com.wialon.item.Unit;

/**
 * Fragment that has it's own content that depends on {@link Unit}
 */
public abstract class BaseUnitFragment extends BaseFragment {
    /**
     * Updates fragment to work with new {@link Unit} instance
     *
     * @param unit {@link Unit}
     */
    public abstract void updateUnit(Unit unit);

    /**
     * Callback that is called when visibility changes
     *
     * @param becameVisible whether it became visible
     * @param eventsCount   count passed along with the change
     */
    public void onVisibilityChange(boolean becameVisible, int eventsCount) {
    }

    /**
     * Reselects {@link Unit}
     * @param unit {@link Unit}
     */
    public void reselectUnit(Unit unit) { }
}
