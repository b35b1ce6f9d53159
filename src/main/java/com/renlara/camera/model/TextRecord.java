/*
 * Holds one recorded text reading: the device, start and end times as longs and as date strings, a
 * label key with its value, an occurrence count, an image name and an export flag. Records come
 * from Builder or from the empty constructor with setters. Neither path sets id or isExported, so
 * they stay 0 and false until setId and setIsExported are called. Date strings given to the
 * Builder or to setDateStart and setDateEnd are cut by formatSqlDatetimeString, while the full
 * constructor stores them as passed.
 */
package com.renlara.camera.model;

public class TextRecord {

    private int id;
    private String deviceId;
    private long timeStart;
    private long timeEnd;
    private String dateStart;
    private String dateEnd;
    private String labelKey;
    private String actualValue;
    private int occurrenceCount;
    private String imageName;
    /**
     * Defaults to false; only setIsExported changes it.
     */
    private boolean isExported;

    public TextRecord() {
    }


    // Constructor used by the Builder
    public TextRecord(String deviceId,
                      long timeStart,
                      long timeEnd,
                      String dateStart,
                      String dateEnd,
                      String labelKey,
                      String actualValue,
                      int occurrenceCount,
                      String imageName) {
        // Dates are stored as given here, without the trimming that the date setters apply.
        this.deviceId = deviceId;
        this.timeStart = timeStart;
        this.timeEnd = timeEnd;
        this.dateStart = dateStart;
        this.dateEnd = dateEnd;
        this.labelKey = labelKey;
        this.actualValue = actualValue;
        this.occurrenceCount = occurrenceCount;
        this.imageName = imageName;
    }

    public int getId() {
        return id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public long getTimeStart() {
        return timeStart;
    }

    public long getTimeEnd() {
        return timeEnd;
    }

    public String getDateStart() {
        return dateStart;
    }

    public String getDateEnd() {
        return dateEnd;
    }

    public String getLabelKey() {
        return labelKey;
    }

    public String getActualValue() {
        return actualValue;
    }

    public int getOccurrenceCount() {
        return occurrenceCount;
    }

    public String getImageName() {
        return imageName;
    }

    public boolean isExported() {
        return isExported;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setTimeStart(long timeStart) {this.timeStart = timeStart;}

    public void setTimeEnd(long timeEnd) {this.timeEnd = timeEnd;}

    /**
     * A null or empty pattern makes dateStart null, even when the date string itself is not null.
     */
    public void setDateStart(String dateStart, String pattern) {
        this.dateStart = formatSqlDatetimeString(dateStart, pattern);
    }

    public void setDateEnd(String dateEnd, String pattern) {
        this.dateEnd = formatSqlDatetimeString(dateEnd, pattern);
    }

    public void setLabelKey(String labelKey) {
        this.labelKey = labelKey;
    }

    public void setActualValue(String actualValue) {
        this.actualValue = actualValue;
    }

    public void setOccurrenceCount(int occurrenceCount) {
        this.occurrenceCount = occurrenceCount;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public void setIsExported(boolean exported) {
        isExported = exported;
    }

    @Override
    public String toString() {
        // Joins the value and the label key with no separator: value "12" and key "A" give "12A",
        // and a null field prints as "null".
        return this.getActualValue() + this.getLabelKey();
    }

    /**
     * Fields start at their Java defaults. build passes them to the full constructor, so the
     * record gets the dates already trimmed by setDateStart and setDateEnd.
     */
    public static class Builder {
        private String deviceId;
        private long timeStart;
        private long timeEnd;
        private String dateStart;
        private String dateEnd;
        private String labelKey;
        private String actualValue;
        private int occurrenceCount;
        private String imageName;

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setTimeStart(long timeStart) {
            this.timeStart = timeStart;
            return this;
        }

        public Builder setTimeEnd(long timeEnd) {
            this.timeEnd = timeEnd;
            return this;
        }

        public Builder setDateStart(String dateStart, String pattern) {
            this.dateStart = TextRecord.formatSqlDatetimeString(dateStart, pattern);
            return this;
        }

        public Builder setDateEnd(String dateEnd, String pattern) {
            this.dateEnd = TextRecord.formatSqlDatetimeString(dateEnd, pattern);
            return this;
        }

        public Builder setLabelKey(String labelKey) {
            this.labelKey = labelKey;
            return this;
        }

        public Builder setActualValue(String actualValue) {
            this.actualValue = actualValue;
            return this;
        }

        public Builder setOccurrenceCount(int occurrenceCount) {
            this.occurrenceCount = occurrenceCount;
            return this;
        }

        public Builder setImageName(String imageName) {
            this.imageName = imageName;
            return this;
        }

        /**
         * Each call creates a new record whose id is 0 and whose isExported flag is false.
         */
        public TextRecord build() {
            TextRecord record = new TextRecord(deviceId, timeStart, timeEnd, dateStart, dateEnd, labelKey, actualValue, occurrenceCount, imageName);
            return record;
        }
    }

    // Cuts the datetime string at the first occurrence of the pattern; null when the pattern is missing or empty
    private static String formatSqlDatetimeString(String sDatetime, String pattern) {
        // For example, "10:30:15.250" with pattern "." gives "10:30:15". A pattern absent from the
        // string returns the string unchanged, a pattern at position 0 gives an empty string, and
        // a null datetime returns null.
        String res = null;
        if (sDatetime != null && pattern != null && !"".equalsIgnoreCase(pattern)) {
            boolean b = sDatetime.contains(pattern);
            if (b) {
                int i = sDatetime.indexOf(pattern);
                res = sDatetime.substring(0, i);
            } else {
                res = sDatetime;
            }
        }
        return res;
    }
}
