/*
 * Turns drags on the analog stick widget into direction codes for the shared listener. The
 * constructor finds the stick and its button and hooks an inner listener to the stick. Each drag
 * picks one of eight 45-degree sectors from the angle and reports it as a press. A release
 * restores the stick image and reports a stop as an unpress.
 */
package com.zenletia.fakegpsgo.ui.joystick;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.zenletia.fakegpsgo.R;
import com.jmedeisis.bugstick.Joystick;
import com.jmedeisis.bugstick.JoystickListener;

public class AnalogPad extends BasePad {

    private Joystick joystick;
    private Button btnStick;

    public AnalogPad(Context context, JoystickController.JoystickListener padListener, View view) {
        super(context, padListener, view);

        this.joystick = view.findViewById(R.id.joystick);
        this.btnStick = view.findViewById(R.id.btn_stick);

        // Every later touch on the stick reaches the pad only through this inner listener.
        this.joystick.setJoystickListener(new JoystickAnalogTouch());
    }

    private class JoystickAnalogTouch implements JoystickListener {

        int lastButtonKey = 0;

        @Override
        public void onDown() {
            btnStick.setBackground(context.getResources().getDrawable(R.drawable.stick_unpress));
        }

        @Override
        public void onDrag(float degrees, float offset) {
            // Stays 0 when no sector test matches, for example for a NaN angle, and 0 is still
            // sent to the listener.
            int key = 0;

            // Map the stick angle to one of eight 45-degree direction sectors
            if (degrees >= 67.5f && degrees <= 112.5f) {
                key = BUTTON_TOP;
            } else if (degrees > 22.5f && degrees < 67.5f) {
                key = BUTTON_TOP_RIGHT;
            } else if (degrees > 112.5f && degrees <= 157.5f) {
                key = BUTTON_TOP_LEFT;
            } else if (degrees >= -112.5f && degrees <= -67.5f) {
                key = BUTTON_BOTTOM;
            } else if (degrees < -22.5f && degrees > -67.5f) {
                key = BUTTON_BOTTOM_RIGHT;
            } else if (degrees < -112.5f && degrees > -157.5f) {
                key = BUTTON_BOTTOM_LEFT;
            } else if (Math.abs(degrees) >= 0.0f && Math.abs(degrees) <= 22.5) {
                key = BUTTON_RIGHT;
            } else if (Math.abs(degrees) >= 157.5f && Math.abs(degrees) <= 180.0f) {
                key = BUTTON_LEFT;
            } else {
                System.out.println("NONE: " + degrees + ", " + offset);
            }

            // Sent on every drag event, even when the sector has not changed, with the raw angle
            // and offset.
            padListener.OnButtonPress(writeFormat(key), degrees, offset);

            lastButtonKey = key;
        }

        @Override
        public void onUp() {
            lastButtonKey = 0;
            btnStick.setBackground(context.getResources().getDrawable(R.drawable.stick));

            // A release reports a stop with zero angle and offset through the unpress callback
            // rather than as a press.
            padListener.OnButtonUnPress(writeFormat(BUTTON_STOP), 0f, 0f);
        }
    }
}
