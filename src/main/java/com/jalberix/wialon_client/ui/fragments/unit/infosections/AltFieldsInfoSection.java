/*
 * Shows the altitude of the current position as the summary of a header group. The value is in
 * meters when the user's measure setting is si or lat, and in feet otherwise. Nothing changes when
 * there is no position.
 */
package com.jalberix.wialon_client.ui.fragments.unit.infosections;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.adapters.UnitInfoAdapter;
import com.jalberix.wialon_client.utils.UnitUtils;
import com.wialon.item.Item;
import com.wialon.item.Unit;
import com.wialon.messages.UnitData;

import java.util.List;

public class AltFieldsInfoSection extends InfoSection {

    private final static float FEET_IN_METER = 3.28084f;

    protected AltFieldsInfoSection(long flag, String title, Enum... events) {
        super(flag, title, events);
    }

    @Override
    public void update(Context context, Unit unit, UnitData.Position currentPos, List<UnitInfoAdapter.Group> sections, Handler handler) {
        if (currentPos != null) {
            UnitInfoAdapter.Group group = getGroupById(sections, true);
            group.setSummary(getFormattedAltitude(currentPos.getAltitude(), context.getResources()));
        }
    }

    /**
     * Metric settings print the integer unchanged. For any other setting the value is multiplied
     * by FEET_IN_METER and rounded. For example, 100 becomes Math.round(328.084), which is 328,
     * with the feet label.
     */
    private String getFormattedAltitude(int alt, Resources resources) {
        StringBuilder builder = new StringBuilder();
        int measureUnit = UnitUtils.getUserMeasure();

        if (measureUnit == Item.measureUnitsType.si.getValue() ||
                measureUnit == Item.measureUnitsType.lat.getValue())
            builder.append(alt).append(" ").append(resources.getString(R.string.m));
        else builder.append(Math.round(alt * FEET_IN_METER)).append(" ").append(resources.getString(R.string.ft));

        return builder.toString();
    }
}
