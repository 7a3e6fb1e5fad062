/*
 * Shows how long ago the unit's last message arrived, as the summary of a header group. The server
 * time is taken as now, and the message time is the later of the passed position's time and the
 * unit's stored position time.
 */
package com.jalberix.wialon_client.ui.fragments.unit.infosections;

import android.content.Context;
import android.os.Handler;

import com.jalberix.wialon_client.ui.adapters.UnitInfoAdapter;
import com.jalberix.wialon_client.utils.TimeUtils;
import com.wialon.core.Session;
import com.wialon.item.Unit;
import com.wialon.messages.UnitData;

import java.util.List;

public class LastMsgInfoSection extends InfoSection{

    protected LastMsgInfoSection(long flag, String title, Enum... events) {
        super(flag, title, events);
    }

    @Override
    public void update(Context context, Unit unit, UnitData.Position currentPos, List<UnitInfoAdapter.Group> sections, Handler handler) {
        UnitInfoAdapter.Group group = getGroupById(sections,true);
        group.setSummary(TimeUtils.getDetailedTimeAgo(
                context,Session.getInstance().getServerTime(), getLastMessageTime(unit,currentPos.getTime())));
    }

    /**
     * Returns the later of the two times, with -1 standing for a missing stored position. For
     * example, a passed time of 1500 and a stored time of 1200 give 1500, while a passed time of
     * 1000 gives 1200.
     */
    private long getLastMessageTime(Unit unit, long time){
        long pTime = unit.getPosition() != null ? unit.getPosition().getTime() : -1;
        return time <= pTime ? pTime : time;
    }

}
