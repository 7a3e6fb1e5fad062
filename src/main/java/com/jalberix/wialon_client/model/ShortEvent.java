/*
 * Immutable id, name, type and metric type of an event type, with value equality so equal events
 * match as keys in hash-based collections.
 */
package com.jalberix.wialon_client.model;

/**
 * One event type of a unit (a sensor) for the timeline filter. Value object: equals and hashCode
 * use all four fields.
 */
public class ShortEvent {

    private final int id;
    private final String name;
    private final String type;
    private final String metricType;

    public ShortEvent(int id, String name, String type, String metricType) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.metricType = metricType;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getMetricType() {
        return metricType;
    }

    @Override
    public int hashCode() {
        // Folds the fields in order with multiplier 3 from seed 17, a null string counting as 0;
        // e.g. id 1 with all strings null gives 52, 156, 468 and finally 1404.
        int result = 17;
        result = 3 * result + id;
        result = 3 * result + getHash(name);
        result = 3 * result + getHash(type);
        result = 3 * result + getHash(metricType);
        return result;
    }

    private int getHash(String s) {
        return s == null ? 0 : s.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Classes must match exactly, so a subclass instance never equals a ShortEvent.
        if (getClass() != obj.getClass())
            return false;
        ShortEvent other = (ShortEvent) obj;
        return id == other.id && eqls(name, other.name) && eqls(type, other.type)
                && eqls(metricType, other.metricType);
    }

    private boolean eqls(Object a, Object b) {
        // Null-safe equality: two nulls are equal, and null never equals a non-null value.
        return a != null ? a.equals(b) : a == b;
    }
}
