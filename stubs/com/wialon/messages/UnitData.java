// Stand-in for the tracking server SDK's unit message data: the position of a unit's message.
package com.wialon.messages;

public class UnitData {
    public static class Position {
        private final long mTime;
        private final double mLatitude;
        private final double mLongitude;
        private final int mAltitude;
        private final int mSpeed;
        private final int mCourse;
        private final int mSatellitesCount;

        public Position(long time, double latitude, double longitude, int altitude, int speed, int course,
                        int satellitesCount) {
            mTime = time;
            mLatitude = latitude;
            mLongitude = longitude;
            mAltitude = altitude;
            mSpeed = speed;
            mCourse = course;
            mSatellitesCount = satellitesCount;
        }

        public long getTime() {
            return mTime;
        }

        public double getLatitude() {
            return mLatitude;
        }

        public double getLongitude() {
            return mLongitude;
        }

        public int getAltitude() {
            return mAltitude;
        }

        public int getSpeed() {
            return mSpeed;
        }

        public int getCourse() {
            return mCourse;
        }

        public int getSatellitesCount() {
            return mSatellitesCount;
        }
    }
}
