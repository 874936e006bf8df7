// Stand-in for the bugstick library's Joystick view: a FrameLayout around the stick. A touch
// gives onDown, each move onDrag with the angle of the touch from the view's centre and its
// distance as a fraction of the radius, and the release onUp.
package com.jmedeisis.bugstick;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class Joystick extends FrameLayout {

    private JoystickListener listener;

    public Joystick(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setJoystickListener(JoystickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) return true;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                listener.onDown();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - getWidth() / 2f;
                float dy = getHeight() / 2f - event.getY();
                float radius = Math.max(1f, Math.min(getWidth(), getHeight()) / 2f);
                float offset = Math.min(1f, (float) Math.hypot(dx, dy) / radius);
                listener.onDrag((float) Math.toDegrees(Math.atan2(dy, dx)), offset);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                listener.onUp();
                break;
        }
        return true;
    }
}
