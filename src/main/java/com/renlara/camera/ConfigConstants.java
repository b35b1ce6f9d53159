/*
 * Holds device-position names as strings for side and orientation, with matching integer ids
 * numbered 0 to 5 in the order left, right, top, bottom, front, back.
 */
package com.renlara.camera;

public final class ConfigConstants {
    // Device positions

    // Side
    public static final String DEVICE_POS_LEFT = "LEFT";
    public static final String DEVICE_POS_RIGHT = "RIGHT";

    // Orientation
    public static final String DEVICE_POS_TOP = "TOP";
    public static final String DEVICE_POS_BOTTOM = "BOTTOM";
    public static final String DEVICE_POS_FRONT = "FRONT";
    public static final String DEVICE_POS_BACK = "BACK";

    /**
     * The ids are separate constants; nothing here maps a name string to its id.
     */
    public static final int DEVICE_POS_ID_LEFT = 0;
    public static final int DEVICE_POS_ID_RIGHT = 1;
    public static final int DEVICE_POS_ID_TOP = 2;
    public static final int DEVICE_POS_ID_BOTTOM = 3;
    public static final int DEVICE_POS_ID_FRONT = 4;
    public static final int DEVICE_POS_ID_BACK = 5;
}
