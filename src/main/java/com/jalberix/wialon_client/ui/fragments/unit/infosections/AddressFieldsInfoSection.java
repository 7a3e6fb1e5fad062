/*
 * Shows the unit's current address as the summary line of a header group. When a position is
 * given, the summary is cleared and an address lookup is started with a callback; the callback
 * writes the resolved text back through runOnUiThread. Without a position, the summary shows the
 * "no position" string instead.
 */
package com.jalberix.wialon_client.ui.fragments.unit.infosections;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.Spanned;

import com.google.android.gms.maps.model.LatLng;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.adapters.UnitInfoAdapter;
import com.jalberix.wialon_client.utils.AddressUtils;
import com.wialon.item.Unit;
import com.wialon.messages.UnitData;

import java.util.List;

public class AddressFieldsInfoSection extends InfoSection {

    private Context context;

    protected AddressFieldsInfoSection(Context context, long flag, String title, Enum... events) {
        super(flag, title, events);
    }

    @Override
    public void update(final Context context, Unit unit, UnitData.Position currentPos, List<UnitInfoAdapter.Group> sections, Handler handler) {
        // Passing true creates a header group with an empty summary the first time, so setSummary
        // always has a target.
        final UnitInfoAdapter.Group group = getGroupById(sections, true);
        if (currentPos != null) {
            LatLng ll = new LatLng(currentPos.getLatitude(), currentPos.getLongitude());
            // Clearing first keeps the previous address from being shown while the new one is
            // still being resolved.
            group.setSummary("");
            AddressUtils.resolveAddress(ll, unit, new AddressUtils.AddressCallback() {
                @Override
                public void onAddressResolved(LatLng ll, final Unit unit, final Spanned address) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            group.setSummary(address.toString());
                        }
                    });

                }
            }, true);
        } else group.setSummary(context.getString(R.string.no_position));
    }
}
