/*
 * Holds the settings for one device: identity and position, keyword matching values, a regex
 * pattern string, write thresholds counted in frames and occurrences, and zoom values. An instance
 * is made either through Builder, which passes every field except id to the full constructor, or
 * through the empty constructor followed by setters. id is written only by setId, so a built
 * instance keeps id 0 until that call. No setter, constructor or build method checks a value, and
 * toString prints every field.
 */
package com.renlara.camera.model;

public class DeviceConfig {

    /**
     * Only setId writes this field; neither constructor nor Builder takes it, so it stays 0 until
     * assigned.
     */
    private int id;
    private String deviceId;
    private int deviceOrder;
    private String devicePos;
    private int devicePosId;
    /**
     * The only floating-point setting; it is stored as given, with no range check on the
     * percentage.
     */
    private double kwdMatchPercent;
    /**
     * keywords and patternRegEx are kept as raw strings; nothing in this class splits the keywords
     * or compiles the pattern.
     */
    private String keywords;
    private int maxDaysInBackup;
    private String patternRegEx;
    private int writeArchiveOnFrames;
    private int writeOnFrames;
    private int writeOnMinOccurrence;
    private int zoomFramesStep;
    private int zoomPercentage;
    private int zoomStepPercentage;
    private int zoomSteps;

    /**
     * Leaves every int at 0, kwdMatchPercent at 0.0 and every string null until the setters fill
     * them in.
     */
    public DeviceConfig() {
    }

    /**
     * The parameter order differs from the field order, with devicePosId before devicePos;
     * Builder.build passes its values in exactly this order, so a change to one must be matched in
     * the other.
     */
    public DeviceConfig(String deviceId, int deviceOrder, int devicePosId, String devicePos, double kwdMatchPercent, String keywords, int maxDaysInBackup, String patternRegEx, int writeArchiveOnFrames, int writeOnFrames, int writeOnMinOccurrence, int zoomFramesStep, int zoomPercentage, int zoomStepPercentage, int zoomSteps) {
        this.deviceId = deviceId;
        this.deviceOrder = deviceOrder;
        this.devicePosId = devicePosId;
        this.devicePos = devicePos;
        this.kwdMatchPercent = kwdMatchPercent;
        this.keywords = keywords;
        this.maxDaysInBackup = maxDaysInBackup;
        this.patternRegEx = patternRegEx;
        this.writeArchiveOnFrames = writeArchiveOnFrames;
        this.writeOnFrames = writeOnFrames;
        this.writeOnMinOccurrence = writeOnMinOccurrence;
        this.zoomFramesStep = zoomFramesStep;
        this.zoomPercentage = zoomPercentage;
        this.zoomStepPercentage = zoomStepPercentage;
        this.zoomSteps = zoomSteps;
    }

    /**
     * Every field starts at its Java default (0, 0.0 or null), so any setter left uncalled passes
     * that default through to build. Each setter returns the same Builder, which lets calls be
     * chained in any order.
     */
    public static class Builder {
        private String deviceId;
        private int deviceOrder;
        private int devicePosId;
        private String devicePos;
        private double kwdMatchPercent;
        private String keywords;
        private int maxDaysInBackup;
        private String patternRegEx;
        private int writeArchiveOnFrames;
        private int writeOnFrames;
        private int writeOnMinOccurrence;
        private int zoomFramesStep;
        private int zoomPercentage;
        private int zoomStepPercentage;
        private int zoomSteps;

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }
        public Builder setDeviceOrder(int deviceOrder) {
            this.deviceOrder = deviceOrder;
            return this;
        }
        public Builder setDevicePosId(int devicePosId) {
            this.devicePosId = devicePosId;
            return this;
        }
        public Builder setDevicePos(String devicePos) {
            this.devicePos = devicePos;
            return this;
        }
        public Builder setKwdMatchPercent(double kwdMatchPercent) {
            this.kwdMatchPercent = kwdMatchPercent;
            return this;
        }
        public Builder setKeywords(String keywords) {
            this.keywords = keywords;
            return this;
        }
        public Builder setMaxDaysInBackup(int maxDaysInBackup) {
            this.maxDaysInBackup = maxDaysInBackup;
            return this;
        }
        public Builder setPatternRegEx(String patternRegEx) {
            this.patternRegEx = patternRegEx;
            return this;
        }
        public Builder setWriteArchiveOnFrames(int writeArchiveOnFrames) {
            this.writeArchiveOnFrames = writeArchiveOnFrames;
            return this;
        }
        public Builder setWriteOnFrames(int writeOnFrames) {
            this.writeOnFrames = writeOnFrames;
            return this;
        }
        public Builder setWriteOnMinOccurrence(int writeOnMinOccurrence) {
            this.writeOnMinOccurrence = writeOnMinOccurrence;
            return this;
        }
        public Builder setZoomFramesStep(int zoomFramesStep) {
            this.zoomFramesStep = zoomFramesStep;
            return this;
        }
        public Builder setZoomPercentage(int zoomPercentage) {
            this.zoomPercentage = zoomPercentage;
            return this;
        }
        public Builder setZoomStepPercentage(int zoomStepPercentage) {
            this.zoomStepPercentage = zoomStepPercentage;
            return this;
        }
        public Builder setZoomSteps(int zoomSteps) {
            this.zoomSteps = zoomSteps;
            return this;
        }

        /**
         * Creates a new DeviceConfig from the Builder's current values on each call. One Builder
         * can therefore produce several configs, and a later setter call affects only configs
         * built after it. The id of the result is always 0.
         */
        public DeviceConfig build() {
            DeviceConfig deviceConfig = new DeviceConfig(
                    deviceId,
                    deviceOrder,
                    devicePosId,
                    devicePos,
                    kwdMatchPercent,
                    keywords,
                    maxDaysInBackup,
                    patternRegEx,
                    writeArchiveOnFrames,
                    writeOnFrames,
                    writeOnMinOccurrence,
                    zoomFramesStep,
                    zoomPercentage,
                    zoomStepPercentage,
                    zoomSteps
            );
            return deviceConfig;
        }

    }

    /**
     * Each setter below overwrites one field with no validation. These setters are the only way to
     * fill an instance made by the empty constructor, and they can also change a built instance
     * afterwards.
     */
    public void setId(int id) {
        this.id = id;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceOrder(int deviceOrder) {
        this.deviceOrder = deviceOrder;
    }

    public void setDevicePosId(int devicePosId) {
        this.devicePosId = devicePosId;
    }

    public void setDevicePos(String devicePos) {
        this.devicePos = devicePos;
    }

    public void setKwdMatchPercent(double kwdMatchPercent) {
        this.kwdMatchPercent = kwdMatchPercent;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void setMaxDaysInBackup(int maxDaysInBackup) {
        this.maxDaysInBackup = maxDaysInBackup;
    }

    public void setPatternRegEx(String patternRegEx) {
        this.patternRegEx = patternRegEx;
    }

    public void setWriteArchiveOnFrames(int writeArchiveOnFrames) {
        this.writeArchiveOnFrames = writeArchiveOnFrames;
    }

    public void setWriteOnFrames(int writeOnFrames) {
        this.writeOnFrames = writeOnFrames;
    }

    public void setWriteOnMinOccurrence(int writeOnMinOccurrence) {
        this.writeOnMinOccurrence = writeOnMinOccurrence;
    }

    public void setZoomFramesStep(int zoomFramesStep) {
        this.zoomFramesStep = zoomFramesStep;
    }

    public void setZoomPercentage(int zoomPercentage) {
        this.zoomPercentage = zoomPercentage;
    }

    public void setZoomStepPercentage(int zoomStepPercentage) {
        this.zoomStepPercentage = zoomStepPercentage;
    }

    public void setZoomSteps(int zoomSteps) {
        this.zoomSteps = zoomSteps;
    }

    /**
     * Returns 0 unless setId has been called, because no constructor or Builder path assigns it.
     */
    public int getId() {
        return id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getDeviceOrder() {
        return deviceOrder;
    }

    public int getDevicePosId() {
        return devicePosId;
    }

    public String getDevicePos() {
        return devicePos;
    }

    /**
     * Returned exactly as stored; an instance built without setKwdMatchPercent returns 0.0.
     */
    public double getKwdMatchPercent() {
        return kwdMatchPercent;
    }

    public String getKeywords() {
        return keywords;
    }

    public int getMaxDaysInBackup() {
        return maxDaysInBackup;
    }

    public String getPatternRegEx() {
        return patternRegEx;
    }

    public int getWriteArchiveOnFrames() {
        return writeArchiveOnFrames;
    }

    public int getWriteOnFrames() {
        return writeOnFrames;
    }

    public int getWriteOnMinOccurrence() {
        return writeOnMinOccurrence;
    }

    public int getZoomFramesStep() {
        return zoomFramesStep;
    }

    public int getZoomPercentage() {
        return zoomPercentage;
    }

    public int getZoomStepPercentage() {
        return zoomStepPercentage;
    }

    public int getZoomSteps() {
        return zoomSteps;
    }

    /**
     * String fields are wrapped in single quotes, so a null one prints as 'null'; numeric fields
     * print unquoted, for example ", zoomSteps=3".
     */
    @Override
    public String toString() {
        return "DeviceConfig{" +
                "id=" + id +
                ", deviceId='" + deviceId + '\'' +
                ", deviceOrder=" + deviceOrder +
                ", devicePosId=" + devicePosId +
                ", devicePos='" + devicePos + '\'' +
                ", kwdMatchPercent=" + kwdMatchPercent +
                ", keywords='" + keywords + '\'' +
                ", maxDaysInBackup=" + maxDaysInBackup +
                ", patternRegEx='" + patternRegEx + '\'' +
                ", writeArchiveOnFrames=" + writeArchiveOnFrames +
                ", writeOnFrames=" + writeOnFrames +
                ", writeOnMinOccurrence=" + writeOnMinOccurrence +
                ", zoomFramesStep=" + zoomFramesStep +
                ", zoomPercentage=" + zoomPercentage +
                ", zoomStepPercentage=" + zoomStepPercentage +
                ", zoomSteps=" + zoomSteps +
                '}';
    }
}
