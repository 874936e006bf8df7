/*
 * Drives a four-arrow digital pad in which each arrow is an image view with its own touch
 * listener. A press sets that view's pressed flag and, unless the opposite arrow is held, shows
 * the pressed image and reports the current direction. A release clears the flag and reports
 * again. The direction is worked out from the pressed flags of all four views, so two adjacent
 * arrows held together give a diagonal and none held gives a stop. All events go out through
 * OnButtonPress.
 */
package com.zenletia.fakegpsgo.ui.joystick;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.zenletia.fakegpsgo.R;

public class DigitalPad extends BasePad {

    private ImageView btnTop;
    private ImageView btnLeft;
    private ImageView btnRight;
    private ImageView btnBottom;

    public DigitalPad(Context context, JoystickController.JoystickListener padListener, View view) {
        super(context, padListener, view);

        this.btnTop = this.container.findViewById(R.id.iv_digital_top);
        this.btnLeft = this.container.findViewById(R.id.iv_digital_left);
        this.btnRight = this.container.findViewById(R.id.iv_digital_right);
        this.btnBottom = this.container.findViewById(R.id.iv_digital_bottom);

        // Each view gets its own listener instance bound to its direction code.
        this.btnTop.setOnTouchListener(new JoystickDigitalTouch(this.btnTop, BUTTON_TOP));
        this.btnLeft.setOnTouchListener(new JoystickDigitalTouch(this.btnLeft, BUTTON_LEFT));
        this.btnRight.setOnTouchListener(new JoystickDigitalTouch(this.btnRight, BUTTON_RIGHT));
        this.btnBottom.setOnTouchListener(new JoystickDigitalTouch(this.btnBottom, BUTTON_BOTTOM));
    }

    private class JoystickDigitalTouch implements View.OnTouchListener {

        private ImageView imageView;
        private int buttonType;

        JoystickDigitalTouch(ImageView imageView, int buttonType) {
            this.imageView = imageView;
            this.buttonType = buttonType;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only DOWN and UP (or a CANCEL, which ends the gesture as UP does) change state. Any
            // other action leaves the pressed flag as it is.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // The flag is set before sendPressed so that updatePressed counts this arrow. It
                // stays set even when sendPressed rejects the press.
                this.imageView.setPressed(true);
                this.sendPressed();
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                this.imageView.setPressed(false);
                // Restores the normal image on release, whichever image was showing.
                this.imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.digital_button));
                // Recomputes the direction from the arrows still held. For example, with top and
                // right held, releasing right reports TOP.
                this.updatePressed();
            }
            // Returning true consumes the gesture, so this listener keeps receiving the later UP
            // or CANCEL.
            return true;
        }

        // Ignore a press while the opposite direction is already held
        private void sendPressed() {
            boolean isCorrectSendEvent = false;

            if (this.buttonType == BUTTON_TOP && !btnBottom.isPressed()) {
                isCorrectSendEvent = true;
            }

            if (this.buttonType == BUTTON_BOTTOM && !btnTop.isPressed()) {
                isCorrectSendEvent = true;
            }

            if (this.buttonType == BUTTON_RIGHT && !btnLeft.isPressed()) {
                isCorrectSendEvent = true;
            }

            if (this.buttonType == BUTTON_LEFT && !btnRight.isPressed()) {
                isCorrectSendEvent = true;
            }

            // A rejected press neither changes the image nor notifies the listener.
            if (isCorrectSendEvent) {
                this.imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.digital_button_pressed));
                this.updatePressed();
            }
        }

        /**
         * Diagonals are checked before single arrows, so two adjacent held arrows win. For
         * example, with top and right held, TOP_RIGHT is sent. Presses carry fixed values of 1
         * instead of a real angle and offset.
         */
        private void updatePressed() {
            if (btnTop.isPressed() && btnRight.isPressed()) {
                padListener.OnButtonPress(writeFormat(BUTTON_TOP_RIGHT), 1f, 1f);
            } else if (btnTop.isPressed() && btnLeft.isPressed()) {
                padListener.OnButtonPress(writeFormat(BUTTON_TOP_LEFT), 1f, 1f);
            } else if (btnBottom.isPressed() && btnLeft.isPressed()) {
                padListener.OnButtonPress(writeFormat(BUTTON_BOTTOM_LEFT), 1f, 1f);
            } else if (btnBottom.isPressed() && btnRight.isPressed()) {
                padListener.OnButtonPress(writeFormat(BUTTON_BOTTOM_RIGHT), 1f, 1f);
            } else if (btnTop.isPressed()) {
                padListener.OnButtonPress(writeFormat(BUTTON_TOP), 1f, 1f);
            } else if (btnLeft.isPressed()) {
                padListener.OnButtonPress(writeFormat(BUTTON_LEFT), 1f, 1f);
            } else if (btnRight.isPressed()) {
                padListener.OnButtonPress(writeFormat(BUTTON_RIGHT), 1f, 1f);
            } else if (btnBottom.isPressed()) {
                padListener.OnButtonPress(writeFormat(BUTTON_BOTTOM), 1f, 1f);
            } else if (this.imageView.isPressed()) {
                padListener.OnButtonPress(writeFormat(this.buttonType), 1f, 1f);
            } else {
                // Reached when no arrow is pressed, for example after the last release. The stop
                // is sent as a press with zero values, not through OnButtonUnPress.
                padListener.OnButtonPress(writeFormat(BUTTON_STOP), 0f, 0f);
            }
        }
    }
}
