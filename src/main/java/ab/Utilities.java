package ab;

import java.awt.geom.Point2D;

import robocode.Rules;
import robocode.util.Utils;

/**
 * Geometry and bullet rules shared by the movement and the guns. Angles are Robocode's: in
 * radians, 0 is north and they grow clockwise.
 */
class Utilities {

    /**
     * Robocode's bullet speed for a fire power: 20 - 3 * power.
     */
    static double bulletSpeed(double power) {
        return 20 - 3 * power;
    }

    /**
     * The angle turned into -PI..PI, as a relative turn needs it.
     */
    static double normalize(double angle) {
        return Utils.normalRelativeAngle(angle);
    }

    /**
     * The point at the given distance from the source in the given direction.
     */
    static Point2D.Double project(Point2D.Double source, double angle, double distance) {
        return new Point2D.Double(source.x + Math.sin(angle) * distance,
                source.y + Math.cos(angle) * distance);
    }

    /**
     * The absolute angle from source to target.
     */
    static double absBearing(Point2D.Double source, Point2D.Double target) {
        return Math.atan2(target.x - source.x, target.y - source.y);
    }

    /**
     * -1 for a negative value, else 1.
     */
    static int sign(double value) {
        return value < 0 ? -1 : 1;
    }

    /**
     * The widest angle a robot at full speed can move off the direct line while a bullet of
     * this speed flies to it.
     */
    static double maxEscapeAngle(double bulletVelocity) {
        return Math.asin(Rules.MAX_VELOCITY / bulletVelocity);
    }

    static double limit(double min, double value, double max) {
        return Math.max(min, Math.min(value, max));
    }
}
