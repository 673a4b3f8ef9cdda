package com.lornezo.model;

/**
 * A personal reminder placed on the map. It is kept on the device only (Gson, pref
 * "reminder_pois"), under its own stored id, and alerts like a point while it is valid.
 */
public class POIReminder extends POI {

    public static final int REMINDER_POI_TYPE_ID = 24;
    public static final int TYPE_ONE_TIME_ALERT = 0;
    public static final int TYPE_RECURRING_ALERT = 1;

    private long idPrefs;
    /**
     * Either TYPE_ONE_TIME_ALERT or TYPE_RECURRING_ALERT; a new reminder starts as one-time.
     */
    private int type = TYPE_ONE_TIME_ALERT;
    private String name;
    private long startHour;
    private long endDate;
    private int duration;
    /** Monday..Sunday at indices 0..6. */
    private boolean[] days = new boolean[7];

    public POIReminder(int id, double latitude, double longitude, int poiType, double direction, String color) {
        super(id, latitude, longitude, poiType, direction, color);
        // Lets code that handles plain POIs recognise a reminder.
        isReminder = true;
    }

    public long getIdPrefs() {
        return idPrefs;
    }

    public void setIdPrefs(long idPrefs) {
        this.idPrefs = idPrefs;
    }

    /** Reminders all carry the POI id -1, so they are told apart by their stored id. */
    @Override
    public boolean equals(Object o) {
        // Only idPrefs counts, so a reminder never equals a plain POI. Set idPrefs before putting
        // the reminder in a hash set, because the hash changes with it.
        return o instanceof POIReminder && ((POIReminder) o).idPrefs == idPrefs;
    }

    @Override
    public int hashCode() {
        // Keeps the low 32 bits: ids that differ by 2^32 share a hash but stay unequal.
        return (int) idPrefs;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getStartHour() {
        return startHour;
    }

    public void setStartHour(long startHour) {
        this.startHour = startHour;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Returns the live array, so writes to it change this reminder.
     */
    public boolean[] getDays() {
        return days;
    }
}
