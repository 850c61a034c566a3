/*
 * Turns three-axis readings into a rotation angle and applies it to a View on the UI thread. One
 * shared instance, reached through getInstance and setInstance, keeps the last accepted angle
 * between calls, so each reading is judged against the previous one. Readings with y near vertical
 * are ignored, changes under 3 degrees are held, and every result is offset by -90. rotate
 * computes the angle, negates it when mirrored, and posts setRotation for the current view.
 */
package com.elvadex.zuodian.tools;

import android.app.Activity;
import android.view.View;

import com.elvadex.zuodian.mytcpsocket.L;

public class AxisRotate {

    private static AxisRotate _instance;

    private double last_angle = 0d;

    /**
     * Added to every result, so a computed angle of 0 shows as -90.
     */
    private double init_angle = -90d;

    private double min_rotate_angle = 3d;

    private View rotateView;

    /**
     * Null before the first reading, then whether the latest angle rose; it is read only to decide
     * when to log.
     */
    Boolean isBigger;

    private boolean isMirror = false;

    public static synchronized AxisRotate getInstance() {

        if (_instance == null) {

            _instance = new AxisRotate(null);

        }
        return _instance;
    }

    /**
     * Takes the same class lock as the UI runnable, so once a null instance clears the old view, a
     * queued runnable finds rotateView null and skips setRotation.
     */
    public static synchronized void setInstance(AxisRotate instance, View rotateView) {

        if (instance == null && _instance != null) {

            _instance.rotateView = null;

        } else if (instance != null) {

            instance.rotateView = rotateView;

        }

        _instance = instance;
    }

    public AxisRotate(View rotateView) {

        this.rotateView = rotateView;

    }

    public double getAngle(int x2, int y2, int z2) {

        // rotate also swaps its first two arguments, so these swaps cancel: x here is rotate's x
        // and y is rotate's y.
        double x = y2;

        double y = x2;

        double z = z2;

        double k1 = Math.sqrt(y * y + z * z);

        double k2 = x / k1;

        // Tilt of x out of the y-z plane in degrees; dg2 below measures y the same way.
        double dg = Math.atan(k2) * 180 / Math.PI;

        double k11 = Math.sqrt(x * x + z * z);

        double k22 = y / k11;

        double dg2 = Math.atan(k22) * 180 / Math.PI;

        //drop x
        if (Math.abs(dg2) >= 70) {

            L.d("axis", "x:" + x2 + " y:" + y2 + " z:" + z2 + " lastangle:" + last_angle);

            // Near 90 degrees the scaling divisor below approaches zero, so the reading is dropped
            // and the previous angle is returned.
            return init_angle + last_angle;

        }

        // Stretches dg as y tilts: dg 30 with dg2 30 becomes 30 / (60/90) = 45.
        dg = dg / ((90 - Math.abs(dg2)) / 90);

        double orig_degrees = dg;

        // Negative z reflects the angle to the other side, so 45 becomes 135.
        if (z2 < 0) {

            dg = 180 - dg;

        }

        if (dg > last_angle) {

            if (isBigger!=Boolean.TRUE) {

                L.d("axis2 bigger", "reverse x:" + x2 + " y:" + y2 + " z:" + z2 + " odg:" + orig_degrees + "  dg:" + dg);
            }
            isBigger = Boolean.TRUE;

        } else {

            if (isBigger!=Boolean.FALSE) {

                L.d("axis2 smaller", "reverse x:" + x2 + " y:" + y2 + " z:" + z2 + " odg:" + orig_degrees + "  dg:" + dg);
            }

            isBigger = Boolean.FALSE;
        }

        // Dead band: with last_angle 45, a new 47 returns 45 and leaves last_angle unchanged,
        // while 50 is accepted and stored.
        if (Math.abs(dg - last_angle) < min_rotate_angle) {

            dg = last_angle;

        } else if (!Double.isNaN(dg)) {

            last_angle = dg;
        }

        // All-zero input gives 0/0 = NaN, which last_angle never takes. The result is then
        // init_angle, -90.
        if (Double.isNaN(dg)) {

            dg = 0;
        }

        return init_angle + dg;

    }

    /**
     * Synchronized on the instance, so getAngle's read and update of last_angle are not
     * interleaved between calls to rotate.
     */
    public synchronized void rotate(int x, int y, int z) {

        int mirror = 1;

        if (isMirror) {

            mirror = -1;

        }

        // Mirroring negates the whole result, offset included, so -90 becomes 90.
        final double angle = getAngle(y, x, z) * mirror;

        L.d("rotate", "" + angle);

        // The view's context must be an Activity or the cast throws; the runnable checks
        // rotateView again under the class lock.
        final View view = rotateView;

        if (view != null) {

            ((Activity) view.getContext()).runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    synchronized (AxisRotate.class) {

                        if (rotateView != null) {

                            rotateView.setRotation((float) angle);

                        }
                    }
                }
            });
        }
    }

    public void setMirror(boolean isMirror) {

        this.isMirror = isMirror;
    }

}
