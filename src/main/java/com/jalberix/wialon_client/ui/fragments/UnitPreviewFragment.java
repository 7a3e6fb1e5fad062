/*
 * Shows a unit preview panel under a header with a back button. While its content is built, the
 * map in MainActivity is moved to the previewed unit's last known position, looked up by the id
 * passed in its arguments.
 */
package com.jalberix.wialon_client.ui.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.MainActivity;
import com.jalberix.wialon_client.ui.fragments.base.BaseHeaderFragment;
import com.wialon.core.Session;
import com.wialon.item.Unit;
import com.wialon.messages.UnitData;

public class UnitPreviewFragment extends BaseHeaderFragment {

    /**
     * Argument key for the id of the unit to preview, read as a long.
     */
    public static final String KEY_UNIT_ID = "KEY_UNIT_ID";

    @Override
    protected View setContent(LayoutInflater inflater, ViewGroup container) {
        setHeaderBackgroundColor(getResources().getColor(R.color.main_white));
        setTitle(getString(R.string.unit));
        View contentView = inflater.inflate(R.layout.fragment_unit_preview,
                container, false);
        setOnBackClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Back goes through the activity's onBackPressed, the same path as the system back
                // key.
                getActivity().onBackPressed();
            }
        });
        // Without arguments the map does not move. It also stays put when the session returns no
        // item for the id or the unit has no position; a missing key reads as 0 from getLong.
        if (getArguments() != null) {
            long unitId = getArguments().getLong(KEY_UNIT_ID);
            Unit unit = (Unit) Session.getInstance().getItem(unitId);
            if (unit != null) {
                UnitData.Position position = unit.getPosition();
                if (position != null) {
                    LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
                    ((MainActivity)getActivity()).centerOnUnit(latLng, true);
                }
            }
        }
        return contentView;
    }

    @Override
    protected HeaderType getHeaderType() {
        return HeaderType.BACK_TITLE_MAP;
    }

}
