package ab;

import java.awt.geom.Point2D;

import robocode.AdvancedRobot;
import robocode.Condition;

/**
 * A wave of one of our own bullets, for the 1v1 guess-factor gun. Once it reaches the target it
 * counts the guess factor where the target is then, and takes itself off.
 */
class Wave extends Condition {

    private static final int BINS = 31;
    private static final int MIDDLE = (BINS - 1) / 2;

    /**
     * Visits of each guess-factor bin, by distance, velocity and whether the velocity changed.
     * Static, so they build up over the rounds of a battle.
     */
    private static int[][][][] stats = new int[6][5][2][BINS];

    /**
     * The target's latest position. The robot sets it on every scan, so the waves in flight
     * judge their arrival against where the target is now.
     */
    static Point2D.Double targetLocation;

    Point2D.Double gunLocation;
    double lateralDirection;
    double bulletPower;
    /**
     * Absolute angle from the gun to the target when the wave was fired.
     */
    double bearing;

    private final AdvancedRobot robot;
    private int[] segment;
    private double distanceTraveled;

    Wave(AdvancedRobot robot) {
        this.robot = robot;
    }

    void setSegmentations(double distance, double velocity, double lastVelocity) {
        segment = stats[(int)Math.min(distance / 200, 5)][(int)(Math.abs(velocity) / 2)]
                [velocity == lastVelocity ? 0 : 1];
    }

    /**
     * The bearing offset of the most visited bin of this wave's segment, signed by the
     * target's lateral direction.
     */
    double mostVisitedBearingOffset() {
        int mostVisited = MIDDLE;
        for (int i = 0; i < BINS; i++) {
            if (segment[i] > segment[mostVisited]) {
                mostVisited = i;
            }
        }
        return lateralDirection * (mostVisited - MIDDLE) / MIDDLE * maxEscapeAngle();
    }

    public boolean test() {
        distanceTraveled += Utilities.bulletSpeed(bulletPower);
        if (distanceTraveled > gunLocation.distance(targetLocation) - 18) {
            double guessFactor = Utilities.normalize(Utilities.absBearing(gunLocation, targetLocation)
                    - bearing) / maxEscapeAngle() * lateralDirection;
            segment[(int)Math.round(Utilities.limit(-1, guessFactor, 1) * MIDDLE) + MIDDLE]++;
            robot.removeCustomEvent(this);
        }
        return false;
    }

    private double maxEscapeAngle() {
        return Utilities.maxEscapeAngle(Utilities.bulletSpeed(bulletPower));
    }
}
