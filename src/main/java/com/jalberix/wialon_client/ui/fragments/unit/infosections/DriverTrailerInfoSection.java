/*
 * Turns a list of driver or trailer entries into rows, each with the name as title and the phone
 * as summary. These rows are merged into a group without a header line. Existing rows only get
 * their summary replaced.
 */
package com.jalberix.wialon_client.ui.fragments.unit.infosections;

import android.content.Context;
import android.os.Handler;

import com.jalberix.wialon_client.ui.adapters.UnitInfoAdapter;
import com.jalberix.wialon_client.ui.fragments.unit.UnitInfoFragment;
import com.wialon.item.Unit;
import com.wialon.messages.UnitData;

import java.util.ArrayList;
import java.util.List;

public class DriverTrailerInfoSection extends InfoSection {

    /**
     * Only the reference is kept and the list is read on every update, so entries added to it
     * later show up on the next update.
     */
    private final List<UnitInfoFragment.DriverTrailerEntity> entities;

    protected DriverTrailerInfoSection(List<UnitInfoFragment.DriverTrailerEntity> entities, long flag, String title, Enum... events) {
        super(flag, title, events);
        this.entities = entities;
    }

    @Override
    public void update(Context context, Unit unit, UnitData.Position currentPos, List<UnitInfoAdapter.Group> sections, Handler handler) {
        if (context != null && unit != null) {
            List<UnitInfoAdapter.Child> info = new ArrayList<>();

            for (UnitInfoFragment.DriverTrailerEntity entity : entities) {
                // The id comes from the entity's hashCode, so a row is matched across updates only
                // while that hash stays the same. The last argument is true only for a non-empty
                // phone, and the phone must be non-null.
                info.add(new UnitInfoAdapter.Child(entity.hashCode(),
                        entity.name, entity.phone, !entity.phone.isEmpty()));
            }

            if (info.size() > 0) {
                UnitInfoAdapter.Group group = getGroupById(sections, false);
                for (UnitInfoAdapter.Child item : info) {
                    UnitInfoAdapter.Child oldItem;
                    if ((oldItem = group.getChildById(item.getId())) != null) {
                        oldItem.setSummary(item.getSummary());
                    } else group.addChild(item);
                }
            }
        }
    }

}
