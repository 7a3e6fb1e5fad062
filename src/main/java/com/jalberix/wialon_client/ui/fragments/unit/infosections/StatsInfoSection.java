/*
 * When a new position is given, sets the group summary to its satellite count as plain decimal
 * text; a null position leaves the previous summary in place.
 */
package com.jalberix.wialon_client.ui.fragments.unit.infosections;

import android.content.Context;
import android.os.Handler;

import com.jalberix.wialon_client.ui.adapters.UnitInfoAdapter;
import com.wialon.item.Unit;
import com.wialon.messages.UnitData;

import java.util.List;

public class StatsInfoSection extends InfoSection {

    protected StatsInfoSection(long id, String title, Enum... showOn) {
        super(id, title, showOn);
    }

    @Override
    public void update(Context context, Unit unit, UnitData.Position newPosition, List<UnitInfoAdapter.Group> groups, Handler handler) {
        if (newPosition != null) {
            getGroupById(groups, true).setSummary(String.valueOf(newPosition.getSatellitesCount()));
        }
    }
}
