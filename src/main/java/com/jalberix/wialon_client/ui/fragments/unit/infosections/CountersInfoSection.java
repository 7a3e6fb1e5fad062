/*
 * Builds rows for the unit's mileage and engine-hours counters and merges them into a group
 * without a header line. Rows are matched by the fixed ids 0 and 1. A row that already exists only
 * gets its summary replaced; a new row is appended. Mileage is converted between kilometers and
 * miles when the unit's own measure system differs from the user's.
 */
package com.jalberix.wialon_client.ui.fragments.unit.infosections;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.adapters.UnitInfoAdapter;
import com.jalberix.wialon_client.utils.MemoryCache;
import com.jalberix.wialon_client.utils.UnitUtils;
import com.wialon.item.Item;
import com.wialon.item.Unit;
import com.wialon.messages.UnitData;

import java.util.ArrayList;
import java.util.List;

public class CountersInfoSection extends InfoSection {

    protected CountersInfoSection(long flag, String title, Enum... events) {
        super(flag, title, events);
    }

    @Override
    public void update(Context context, Unit unit, UnitData.Position currentPos, List<UnitInfoAdapter.Group> sections, Handler handler) {
        // With a null context or unit, the sections list is left untouched.
        if (context != null && unit != null) {
            List<UnitInfoAdapter.Child> countersList = new ArrayList<>();

            // Mileage
            if (unit.getMileageCounter() != null) {
                // The fixed id 0 lets later updates find this same row instead of adding a
                // duplicate.
                UnitInfoAdapter.Child child = new UnitInfoAdapter.Child(
                        0,
                        context.getString(R.string.mileage),
                        getFormattedDistance(unit, context.getResources(), unit.getMileageCounter())
                );
                countersList.add(child);
            }

            // Engine hours
            if (unit.getEngineHoursCounter() != null) {
                UnitInfoAdapter.Child child = new UnitInfoAdapter.Child(
                        1,
                        context.getString(R.string.engine_hours),
                        String.format("%d %s", unit.getEngineHoursCounter(), context.getResources().getString(R.string.h))
                );
                countersList.add(child);
            }

            // The group is only created when at least one counter exists, so a unit without
            // counters adds no empty section.
            if (countersList.size() > 0) {
                UnitInfoAdapter.Group group = getGroupById(sections, false);
                for (UnitInfoAdapter.Child child : countersList) {
                    UnitInfoAdapter.Child oldChild;
                    // Updating in place keeps the row objects already stored in the group.
                    if ((oldChild = group.getChildById(child.getId())) != null) {
                        oldChild.setSummary(child.getSummary());
                    } else group.addChild(child);
                }
            }
        }
    }

    /**
     * Reads the user's measure from MemoryCache and compares it with the unit's own measure units.
     * When one side is si or lat and the other is us or im, the value is converted. The direction
     * follows the unit's system: si or lat goes from kilometers to miles, anything else from miles
     * to kilometers. For example, a unit set to si viewed by a us user passes 100 through
     * convertKmToMiles and gets the mi label.
     */
    public String getFormattedDistance(Unit unit, Resources res, long distance) {
        StringBuilder builder = new StringBuilder();
        boolean bChanged = false;
        int measureUnit = MemoryCache.userMeasure;

        int unitMeasureUnit = unit.getMeasureUnits();
        // Pairs within the same family, such as si with lat or us with im, match neither branch
        // below, so they also stay unconverted.
        if ((measureUnit == unitMeasureUnit)) bChanged = false;
        else if ((unitMeasureUnit == Item.measureUnitsType.us.getValue() ||
                unitMeasureUnit == Item.measureUnitsType.im.getValue()) &&
                (measureUnit == Item.measureUnitsType.si.getValue() ||
                        measureUnit == Item.measureUnitsType.lat.getValue()))
            bChanged = true;
        else if ((unitMeasureUnit == Item.measureUnitsType.si.getValue() ||
                unitMeasureUnit == Item.measureUnitsType.lat.getValue()) &&
                (measureUnit == Item.measureUnitsType.us.getValue() || measureUnit == Item.measureUnitsType.im.getValue()))
            bChanged = true;

        if (bChanged) {
            if (unitMeasureUnit == Item.measureUnitsType.si.getValue() ||
                    unitMeasureUnit == Item.measureUnitsType.lat.getValue())
                distance = UnitUtils.convertKmToMiles(distance);
            else
                distance = UnitUtils.convertMilesToKm(distance);
        }

        // The label depends only on the user's setting: km for si or lat, mi otherwise.
        return builder.append(distance).append(" ").append((measureUnit == Item.measureUnitsType.si.getValue() ||
                measureUnit == Item.measureUnitsType.lat.getValue()) ? res.getString(R.string.km) : res.getString(R.string.mi)).toString();
    }
}
