/*
 * Models one timeline or map event of a unit as a pair of time-stamped points plus display data.
 * Two code sets live side by side: state takes the STATE_ constants, while timelineState takes the
 * negative ST_ codes that getFormattedValue uses to choose its text. setFrom and setTo copy the
 * given point's fields into a fresh Point, and getFrom returns a copy, so callers do not share
 * those points. initPoints, by contrast, gives from and to one shared Point with time 0. isEqual
 * and getHashCode read the same seven values: both points' coordinates and times plus
 * timelineState.
 */
package com.jalberix.wialon_client.model;

import com.jalberix.wialon_client.utils.maps.LatLngComp;

public class Event{
    public static final int STATE_PARKING = 0;
    public static final int STATE_TRIP = 1;
    public static final int STATE_STOP = 2;
    public static final int STATE_EMPTY = 3;
    public static final int STATE_LLS = 4;
    public static final int STATE_NOTIFICATION = 5;
    public static final int ST_TRIP = -1;
    public static final int ST_FILLED = -2;
    public static final int ST_THEFT = -3;

    public Object cameraUpdate;
    public LatLngComp trackCoordinates;
    public int timelineState;
    public Format format;
    public int state;
    public long timeDiff;
    public String llsWithMetric;
    private String formattedValue = "";
    public boolean isLastFinishedEvent;
    public boolean isFirstFinishedEvent;
    public boolean isFillUp;

    public Point from;
    public Point to;

    public Event(){}

    public Event(int state){
        this.state = state;
    }

    public Event(int state, Point from, Point to){
        this.from = from;
        this.to = to;
        this.state = state;
    }

    public Event(int state, Point from, Point to, String llsWithMetric, boolean isFillUp){
        this(state, from, to);
        this.llsWithMetric = llsWithMetric;
        this.isFillUp = isFillUp;
    }

    public void initPoints(Point point){
        Point newPoint = new Point();
        newPoint.x = point.x;
        newPoint.y = point.y;
        newPoint.t = 0;
        // Both ends refer to the same object, so a later change made through from also changes to.
        this.to = this.from = newPoint;
    }

    public String getDistanceWithMetric(){
        return format != null ? format.distance : "";
    }

    public String getAvgSpeedWithMetric(){
        return format != null ? format.avg_speed : "";
    }

    /**
     * A null point still yields a new Point with every field zero.
     */
    public void setFrom(Point point){
        this.from = new Point();
        if (point != null){
            from.t = point.t;
            from.y = point.y;
            from.x = point.x;
        }
    }

    public void setTo(Point point){
        this.to = new Point();
        if (point != null){
            to.t = point.t;
            to.y = point.y;
            to.x = point.x;
        }
    }

    /**
     * Requires from to be set; the returned copy can be changed without affecting this event.
     */
    public Point getFrom() {
        Point f = new Point();
        f.t = this.from.t;
        f.x = this.from.x;
        f.y = this.from.y;
        return f;
    }

    /**
     * Checks whether two events are equals. Should consider coordinates and timeState (they should be equal);
     */
    public boolean isEqual(Event event){
        // Any missing point on either side makes the events unequal, even when both sides lack the
        // same point.
        if (event == null || from == null || event.from == null
                || to == null || event.to == null){
            return false;
        }
        return from.x == event.from.x && from.y == event.from.y
                && from.t == event.from.t && to.x == event.to.x && to.y == event.to.y
                && to.t == event.to.t && timelineState == event.timelineState;
    }

    public int getHashCode(){
        int result = 17;
        // Each long time is folded to int by subtracting its upper 32 bits, and coordinates use
        // Double.hashCode, with the running result multiplied by 3 at each step; from and to must
        // both be set.
        result = 3 * result + (int) (from.t - (from.t >>> 32));
        result = 3 * result + (int) (to.t - (to.t >>> 32));
        result = 3 * result + Double.valueOf(from.x).hashCode();
        result = 3 * result + Double.valueOf(from.y).hashCode();
        result = 3 * result + Double.valueOf(to.x).hashCode();
        result = 3 * result + Double.valueOf(to.y).hashCode();
        result = 3 * result + timelineState;
        return result;
    }

    private int getHash(String s) {
        return s == null ? 0 : s.hashCode();
    }

    /**
     * For ST_TRIP the text joins distance and average speed with three spaces, for example "12 km
     * 40 km/h", and needs format to be set. Filled and theft events show llsWithMetric, and all
     * other states show the stored formattedValue, which starts as "".
     */
    public String getFormattedValue() {
        String res = formattedValue;
        if (timelineState == ST_TRIP){
            res = format.distance + "   " + format.avg_speed;
        } else if (timelineState == ST_FILLED || timelineState == ST_THEFT){
            res = llsWithMetric;
        } else {
            res = formattedValue;
        }
        return res;
    }

    public void setFormattedValue(String formattedValue) {
        this.formattedValue = formattedValue;
    }

    public static class Point{
        public long t;
        public double x;
        public double y;
    }

    public static class Format {
        public String distance;
        public String avg_speed;
    }
}
