// Stand-in for the bugstick library's JoystickListener.
package com.jmedeisis.bugstick;

public interface JoystickListener {
    void onDown();

    /** degrees: counter-clockwise from the right, -180..180; offset: 0..1 of the radius. */
    void onDrag(float degrees, float offset);

    void onUp();
}
