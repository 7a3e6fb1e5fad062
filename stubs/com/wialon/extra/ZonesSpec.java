// Stand-in for the tracking server SDK's geofence group spec (a resource and its zone ids);
// sent as JSON.
package com.wialon.extra;

public class ZonesSpec {
    private long resourceId;
    private long[] zoneIds;

    public static class Builder {
        private final ZonesSpec mSpec = new ZonesSpec();

        public Builder resourceId(long resourceId) {
            mSpec.resourceId = resourceId;
            return this;
        }

        public Builder zoneId(long[] zoneIds) {
            mSpec.zoneIds = zoneIds;
            return this;
        }

        public ZonesSpec build() {
            return mSpec;
        }
    }
}
