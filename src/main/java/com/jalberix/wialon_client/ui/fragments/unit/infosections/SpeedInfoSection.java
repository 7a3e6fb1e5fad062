/*
 * When a new position is given, sets the group summary to its speed, formatted by UnitUtils with
 * the context's resources; a null position leaves the summary unchanged.
 */
package com.jalberix.wialon_client.ui.fragments.unit.infosections;

import android.content.Context;
import android.os.Handler;

import com.jalberix.wialon_client.ui.adapters.UnitInfoAdapter;
import com.jalberix.wialon_client.utils.UnitUtils;
import com.wialon.item.Unit;
import com.wialon.messages.UnitData;

import java.util.List;

public class SpeedInfoSection extends InfoSection {

    protected SpeedInfoSection(long id, String title, Enum... showOn) {
        super(id, title, showOn);
    }

    @Override
    public void update(Context context, Unit unit, UnitData.Position newPosition, List<UnitInfoAdapter.Group> groups, Handler handler) {
        if (newPosition != null) {
            getGroupById(groups, true).setSummary(UnitUtils.getFormattedSpeed(newPosition.getSpeed(), context.getResources()));
        }
    }
}
