/*
 * Turns controller or remote input into one of four direction codes, with 0 meaning none.
 * getDirectionPressed tries the D-pad reading first and falls back to the analog stick axes only
 * when that gives 0.
 */
package com.quanora.browser.utility;

import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class TvControllerHelper {
    /**
     * The direction codes returned by the helpers below; callers compare against these constants,
     * and 0 means no direction.
     */
    public static final int LEFT = 37;
    public static final int RIGHT = 39;
    public static final int UP = 38;
    public static final int DOWN = 40;

    public static int getDirectionPressed(MotionEvent event) {
        int result = getDPadDirectionPressed(event);
        if(result==0) result = getJoystickDirectionPressed(event);
        return result;
    }

    // The D-pad checks below report no direction; this method always returns 0.
    public static int getDPadDirectionPressed(InputEvent event) {
        if (event instanceof MotionEvent) {
            MotionEvent motionEvent = (MotionEvent) event;
            float xaxis = motionEvent.getAxisValue(MotionEvent.AXIS_HAT_X);
            float yaxis = motionEvent.getAxisValue(MotionEvent.AXIS_HAT_Y);

            if (Float.compare(xaxis, -1.0f) == 0) {
            } else if (Float.compare(xaxis, 1.0f) == 0) {
            } else if (Float.compare(yaxis, -1.0f) == 0) {
            } else if (Float.compare(yaxis, 1.0f) == 0) {
            }
        } else if (event instanceof KeyEvent) {
            KeyEvent keyEvent = (KeyEvent) event;
            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
            } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
            } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
            } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
            }
        }
        return 0;
    }

    public static int getJoystickDirectionPressed(MotionEvent event) {
        int dir = 0;

        // Axis values are compared exactly, so a partial tilt such as 0.8 gives 0; with X at 1.0
        // and Y at -1.0 together the result is UP.
        final float axisX = event.getAxisValue(MotionEvent.AXIS_X);
        final float axisY = event.getAxisValue(MotionEvent.AXIS_Y);

        // Only full deflections count; a vertical one overrides a horizontal one.
        if (axisX == 1.0) {
            dir = RIGHT;
        }
        if (axisX == -1.0) {
            dir = LEFT;
        }
        if (axisY == 1.0) {
            dir = DOWN;
        }
        if (axisY == -1.0) {
            dir = UP;
        }
        return dir;
    }
}
