/*
 * Holds the button codes, the listener and the views shared by the analog and digital pads; both
 * pads pass each code through writeFormat before reporting it.
 */
package com.zenletia.fakegpsgo.ui.joystick;

import android.content.Context;
import android.view.View;

public class BasePad {

    /**
     * Codes are distinct small ints, and the listener receives them after writeFormat.
     */
    public static final int BUTTON_TOP = 1;
    public static final int BUTTON_TOP_LEFT = 2;
    public static final int BUTTON_TOP_RIGHT = 3;
    public static final int BUTTON_BOTTOM = 4;
    public static final int BUTTON_BOTTOM_LEFT = 5;
    public static final int BUTTON_BOTTOM_RIGHT = 6;
    public static final int BUTTON_LEFT = 7;
    public static final int BUTTON_RIGHT = 8;
    public static final int BUTTON_STOP = 9;
    public static final int BUTTON_X = 10;
    public static final int BUTTON_Y = 11;

    protected JoystickController.JoystickListener padListener;

    public Context context;
    protected View container;

    public BasePad(Context context, JoystickController.JoystickListener padListener, View container) {
        this.context = context;
        this.padListener = padListener;
        this.container = container;
    }

    /**
     * Returns the code unchanged. Both pads route every code through this protected method, so a
     * subclass can change the encoding in one place.
     */
    protected int writeFormat(int value) {
        return value;
    }
}
