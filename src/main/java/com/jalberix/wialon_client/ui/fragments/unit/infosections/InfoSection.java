/*
 * Base of the unit info sections. Each section carries a flag that serves both as its group id and
 * as its enabling bit in unitInfoFlags, plus a title and the events that should refresh it.
 * getInfoSections picks the sections for the current flags and lists. Each section's update then
 * uses getGroupById to find or append its group in the shared sections list and fills it.
 */
package com.jalberix.wialon_client.ui.fragments.unit.infosections;

import android.content.Context;
import android.os.Handler;

import com.jalberix.wialon_client.R;
import com.jalberix.wialon_client.ui.adapters.UnitInfoAdapter;
import com.jalberix.wialon_client.ui.fragments.unit.UnitInfoFragment;
import com.jalberix.wialon_client.utils.MemoryCache;
import com.wialon.core.Session;
import com.wialon.item.Item;
import com.wialon.item.Unit;
import com.wialon.messages.UnitData;

import java.util.ArrayList;
import java.util.List;

public abstract class InfoSection {

    /**
     * Matched against group ids in getGroupById, so two sections with the same flag share one
     * group.
     */
    protected long mFlag;
    protected Enum[] mEvents;
    protected String mTitle;

    protected InfoSection(long flag, String title, Enum... events) {
        mFlag = flag;
        mEvents = events;
        mTitle = title;
    }

    public abstract void update(Context context, Unit unit, UnitData.Position currentPos,
                                List<UnitInfoAdapter.Group> sections, Handler handler);

    /**
     * Searches linearly and returns the first group whose id equals mFlag. Otherwise it creates a
     * group, appends it to sections and returns it, so repeated calls never add a duplicate. With
     * header true, the group is built with an empty summary for sections that show one summary
     * line; with false, it is built for child rows.
     */
    public UnitInfoAdapter.Group getGroupById(List<UnitInfoAdapter.Group> sections, boolean header) {
        UnitInfoAdapter.Group group = null;
        for (UnitInfoAdapter.Group gr : sections)
            if (gr.getId() == mFlag) {
                return gr;
            }

        if (header)
            group = new UnitInfoAdapter.Group(mFlag, mTitle, "");
        else group = new UnitInfoAdapter.Group(mFlag, mTitle);
        sections.add(group);

        return group;
    }

    public Enum[] getEvents() {
        return mEvents;
    }

    /**
     * Each optional section is added when its bit is set. For example, flags 20 give 20 & 16 = 16
     * and 20 & 4 = 4, so counters and satellites are added. The hardware and address sections are
     * always added, and drivers and trailers depend only on their lists.
     */
    public static InfoSection[] getInfoSections(Context context) {
        List<InfoSection> sections = new ArrayList<>();

        // Each section is shown only when its bit is set in the unit info flags
        if ((MemoryCache.unitInfoFlags & 1024L) == 1024L)
            sections.add(new CustomFieldsInfoSection(1024L,
                    context.getString(R.string.custom_fields),
                    Item.events.updateCustomField, Item.events.updateAdminField));

        if ((MemoryCache.unitInfoFlags & 256L) == 256L)
            sections.add(new SensorsInfoSection(256L,
                    context.getString(R.string.sensors), Session.events.serverUpdated));

        // Hardware info uses id 1 and is added regardless of unitInfoFlags.
        sections.add(new HwInfoSection(1L,
                context.getString(R.string.connectivity_settings),
                Unit.events.changeDeviceTypeId, Unit.events.changeUniqueId,
                Unit.events.changePhoneNumber, Unit.events.changePhoneNumber,
                Unit.events.changeAccessPassword));

        if ((MemoryCache.unitInfoFlags & 16L) == 16L)
            sections.add(new CountersInfoSection(16L,
                    context.getString(R.string.counters),
                    Unit.events.changeMileageCounter, Unit.events.changeEngineHoursCounter, Unit.events.changeTrafficCounter));

        // Message parameters need both bit 64 and a non-zero result from the "messages" feature
        // check.
        if ((MemoryCache.unitInfoFlags & 64L) == 64L &&
                Session.getInstance().checkFeature("messages") != 0)
            sections.add(new MsgParamsInfoSection(64L,
                    context.getString(R.string.message_params),
                    Unit.events.changeMessageParams));

        // Trailers and drivers use ids 66 and 65 and are added only when their lists are
        // non-empty. They pass no events, so their events array is empty.
        if (!UnitInfoFragment.trailersInfo.isEmpty())
            sections.add(new DriverTrailerInfoSection(UnitInfoFragment.trailersInfo, 66L,
                    context.getString(R.string.trailers)));

        if (!UnitInfoFragment.driversInfo.isEmpty())
            sections.add(new DriverTrailerInfoSection(UnitInfoFragment.driversInfo, 65L,
                    context.getString(R.string.drivers)));

        // Address uses id 0 and is always added.
        sections.add(new AddressFieldsInfoSection(context, 0L,
                context.getString(R.string.address),
                Unit.events.changeMessageParams, Unit.events.changePosition));

        if ((MemoryCache.unitInfoFlags & 16384L) == 16384L)
            sections.add(new LastMsgInfoSection(16384L,
                    context.getString(R.string.last_message),
                    Unit.events.changeMessageParams, Unit.events.changePosition, Session.events.serverUpdated));

        if ((MemoryCache.unitInfoFlags & 4L) == 4L)
            sections.add(new StatsInfoSection(4L,
                    context.getString(R.string.satellites),
                    Unit.events.changeMessageParams, Unit.events.changePosition));

        if ((MemoryCache.unitInfoFlags & 32L) == 32L)
            sections.add(new AltFieldsInfoSection(32L,
                    context.getString(R.string.altitude),
                    Unit.events.changeMessageParams, Unit.events.changePosition));

        return sections.toArray(new InfoSection[sections.size()]);
    }
}
