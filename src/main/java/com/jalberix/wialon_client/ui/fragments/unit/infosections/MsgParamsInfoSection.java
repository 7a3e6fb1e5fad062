/*
 * Turns the unit's message parameters into rows of a group, one child per parameter name with its
 * formatted value as the summary. Fixed names (name, image, speed, posinfo) and numbered inN/outN
 * keys are skipped. The plain in and out values are gathered into one hex I/O row. Rows are merged
 * into the existing group by id, so repeated calls update summaries instead of duplicating rows,
 * and the group is then sorted by title. Any exception is printed, and the group keeps whatever
 * state it had reached.
 */
package com.jalberix.wialon_client.ui.fragments.unit.infosections;

import android.content.Context;
import android.os.Handler;

import com.jalberix.wialon_client.ui.adapters.UnitInfoAdapter;
import com.wialon.item.Unit;
import com.wialon.messages.UnitData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class MsgParamsInfoSection extends InfoSection {

    protected MsgParamsInfoSection(long id, String title, Enum... showOn) {
        super(id, title, showOn);
    }

    @Override
    public void update(Context context, Unit unit, UnitData.Position newPosition, List<UnitInfoAdapter.Group> groups, final Handler handler) {
        try {
            List<UnitInfoAdapter.Child> parameters;
            Map<String, Object> messageParams = unit.getMessageParams();
            if (messageParams != null && messageParams.size() > 0) {
                UnitInfoAdapter.Group group;
                parameters = new ArrayList<>();
                Integer inOut = null;
                Integer out = null;
                for (Map.Entry<String, Object> entry : messageParams.entrySet()) {
                    if (entry.getKey() != null && !entry.getKey().isEmpty()) {
                        if (entry.getKey().equals("name") || entry.getKey().equals("image") ||
                                entry.getKey().equals("speed") || entry.getKey().equals("posinfo")) continue;
                        // String.matches needs the whole key to match, so in1 or out12 are
                        // skipped, but plain in and out fall through to the I/O handling below.
                        if (entry.getKey().matches("in\\d+") || entry.getKey().matches("out\\d+")) continue;

                        // parse param value
                        String value = "";
                        try {
                            // Only map values holding a v entry are read; any other value leaves
                            // the summary empty, but the row is still added.
                            if (entry.getValue() instanceof Map && ((Map)entry.getValue()).containsKey("v")) {
                                if (!(((Map)entry.getValue()).get("v") instanceof Number)) {
                                    value = ((Map)entry.getValue()).get("v").toString();
                                } else {
                                    // Whole numbers print without a decimal part: 12.0 minus its
                                    // int cast 12 is 0, giving "12", while 12.5 gives "12.5".
                                    if ((((Number)((Map) entry.getValue()).get("v")).doubleValue() -
                                            (int)((Number)((Map) entry.getValue()).get("v")).doubleValue()) == 0) {

                                        value = String.valueOf(((Number)((Map) entry.getValue()).get("v")).intValue());
                                    } else {
                                        value = String.valueOf(((Number)((Map) entry.getValue()).get("v")).doubleValue());
                                    }
                                }

                                // Numeric in and out values are kept for the combined I/O row; a
                                // non-numeric one is left out of it.
                                if (entry.getKey().equals("in") && ((Map)entry.getValue()).get("v") instanceof Number) {
                                    inOut = ((Number)((Map)entry.getValue()).get("v")).intValue();
                                } else if (entry.getKey().equals("out") && ((Map)entry.getValue()).get("v") instanceof Number) {
                                    out = ((Number)((Map)entry.getValue()).get("v")).intValue();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A value that fails to read drops the whole entry, not just its
                            // summary.
                            continue;
                        }

                        if (!entry.getKey().equals("in") && !entry.getKey().equals("out")) {
                            // The key's hashCode is the child id, which is how a later call finds
                            // the same row again.
                            parameters.add(new UnitInfoAdapter.Child(entry.getKey().hashCode(), entry.getKey(), value));
                        }
                    }
                }

                // I/O
                if (inOut != null || out != null) {
                    // Each side prints as lowercase hex and a missing side as 0; for example, in
                    // 255 with no out gives "ff/0".
                    parameters.add(new UnitInfoAdapter.Child("I/O".hashCode(), "I/O", String.format("%1$s/%2$s", Integer.toHexString(inOut != null ? inOut.intValue() : 0), Integer.toHexString(out != null ? out.intValue() : 0))));
                }

                if (parameters.size() > 0) {
                    // Reached only when at least one row exists, so an empty parameter set leaves
                    // the group untouched.
                    group = getGroupById(groups, false);

                    for (UnitInfoAdapter.Child parameter : parameters) {
                        // Existing rows are updated in place and new ones appended; rows for
                        // parameters that are no longer present stay in the group.
                        final UnitInfoAdapter.Child child = group.getChildById(parameter.getId());
                        if (child != null) {
                            child.setTitle(parameter.getTitle());
                            child.setSummary(parameter.getSummary());
                        } else {
                            group.addChild(parameter);
                        }
                    }

                    // Case-insensitive ordering by title places the I/O row among the others
                    // alphabetically rather than at the end.
                    group.sortChilds(new Comparator<UnitInfoAdapter.Child>() {
                        @Override
                        public int compare(UnitInfoAdapter.Child o1, UnitInfoAdapter.Child o2) {
                            return o1.getTitle().compareToIgnoreCase(o2.getTitle());
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
