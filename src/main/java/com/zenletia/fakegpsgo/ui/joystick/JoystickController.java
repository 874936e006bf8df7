/*
 * Switches between the analog and digital pad views by visibility and declares the callback both
 * pads report to.
 */
package com.zenletia.fakegpsgo.ui.joystick;

import android.content.Context;
import android.view.View;

public class JoystickController {

    public static final int PAD_ANALOG = 1;
    public static final int PAD_DIGITAL = 2;

    /**
     * Starts as analog, but neither view is touched until setTypeJoystick is called.
     */
    private int typeJoystick = PAD_ANALOG;

    private View analogView;
    private View digitalView;

    public Context context;
    public JoystickListener joystickListener;

    protected JoystickController(Context context, JoystickListener joystickListener, View analogView, View digitalView) {
        this.context = context;
        this.joystickListener = joystickListener;
        this.analogView = analogView;
        this.digitalView = digitalView;
    }

    public int getTypeJoystick() {
        return typeJoystick;
    }

    public void setTypeJoystick(int typeJoystick) {
        this.typeJoystick = typeJoystick;

        // A value other than the two pad types is stored but leaves both views as they are.
        switch (typeJoystick) {
            case PAD_DIGITAL:
                analogView.setVisibility(View.GONE);
                digitalView.setVisibility(View.VISIBLE);
                break;

            case PAD_ANALOG:
                digitalView.setVisibility(View.GONE);
                analogView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Both pads call this. buttonCode is a BasePad code after writeFormat, and digital presses
     * pass fixed values instead of an angle and offset.
     */
    public interface JoystickListener {
        void OnButtonPress(int buttonCode, float degrees, float offset);

        void OnButtonUnPress(int buttonCode, float degrees, float offset);
    }
}
