/*
 * Shows device type, unique id and two phone numbers as rows with fixed ids 0 to 3 in a group
 * without a header line. The device-type row starts with an empty summary. Its name is requested
 * from the server with getHwTypes and set through the handler, which then receives DATA_UPDATED.
 * The request is made on every update where the unit has a device type id.
 */
package com.jalberix.wialon_client.ui.fragments.unit.infosections;

import android.content.Context;
import android.os.Handler;

import com.google.gson.JsonElement;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.adapters.UnitInfoAdapter;
import com.jalberix.wialon_client.ui.fragments.unit.UnitInfoFragment;
import com.wialon.core.Session;
import com.wialon.item.Unit;
import com.wialon.messages.UnitData;
import com.wialon.remote.handlers.ResponseHandler;

import java.util.ArrayList;
import java.util.List;

public class HwInfoSection extends InfoSection {

    protected HwInfoSection(long flag, String title, Enum... events) {
        super(flag, title, events);
    }

    @Override
    public void update(Context context, Unit unit, UnitData.Position currentPos, List<UnitInfoAdapter.Group> sections, Handler handler) {
        List<UnitInfoAdapter.Child> info = new ArrayList<>();

        // Row 0 is a placeholder; its summary is filled in later by getDeviceType.
        if (unit.getDeviceTypeId() != null)
            info.add(new UnitInfoAdapter.Child(0, context.getString(R.string.device_type), ""));
        if (unit.getUniqueId() != null && !unit.getUniqueId().isEmpty())
            info.add(new UnitInfoAdapter.Child(1, context.getString(R.string.id), unit.getUniqueId()));
        if (unit.getPhoneNumber() != null && !unit.getPhoneNumber().isEmpty())
            info.add(new UnitInfoAdapter.Child(2, context.getString(R.string.phone_number), unit.getPhoneNumber(), true));
        if (unit.getPhoneNumber2() != null && !unit.getPhoneNumber2().isEmpty())
            info.add(new UnitInfoAdapter.Child(3, context.getString(R.string.second_phone_number), unit.getPhoneNumber2(), true));

        if (info.size() > 0) {
            UnitInfoAdapter.Group group = getGroupById(sections, false);
            for (UnitInfoAdapter.Child item : info) {
                UnitInfoAdapter.Child oldItem;
                if ((oldItem = group.getChildById(item.getId())) != null) {
                    oldItem.setTitle(item.getTitle());
                    // Row 0 keeps its current summary so an already fetched name is not replaced
                    // by the empty placeholder.
                    if (oldItem.getId() != 0) {
                        oldItem.setSummary(item.getSummary());
                    }
                } else {
                    group.addChild(item);
                    // oldItem now refers to the row actually stored in the group, so the fetched
                    // name is written into that row.
                    oldItem = item;
                }

                if (item.getId() == 0)
                    getDeviceType(unit.getDeviceTypeId(), oldItem, handler);
            }
        }
    }

    /**
     * Requests hardware types filtered by "id" with this single id, and uses the "name" of the
     * first array element. On failure, or when the response lacks a usable name, the row is left
     * unchanged.
     */
    private void getDeviceType(long typeId, final UnitInfoAdapter.Child item, final Handler handler) {
        Session.getInstance().getHwTypes("id", new Long[]{typeId}, null, new ResponseHandler() {
            @Override
            public void onFailure(int statusCode, Throwable e) {
                super.onFailure(statusCode, e);
            }

            @Override
            public void onSuccess(final String response) {
                super.onSuccess(response);

                final JsonElement element = Session.getInstance().getJsonParser().parse(response);
                if (element != null && element.isJsonArray() && element.getAsJsonArray().size() > 0) {
                    final JsonElement deviceType = element.getAsJsonArray().get(0);
                    if (deviceType.isJsonObject() && deviceType.getAsJsonObject().has("name") &&
                            deviceType.getAsJsonObject().get("name").getAsString() != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                item.setSummary(deviceType.getAsJsonObject().get("name").getAsString());
                                handler.sendEmptyMessage(UnitInfoFragment.DATA_UPDATED);
                            }
                        });
                }
            }
        });
    }
}
