package ab;

import java.awt.geom.Point2D;

/**
 * A wave of an enemy bullet, used for wave surfing in 1v1.
 */
class EnemyWave {

    /**
     * The place where the wave was created.
     */
    Point2D.Double fireLocation;

    /**
     * We store the actual time the wave was fired, instead of how far it has
     * traveled, since our wave's velocity will be static. This makes it simple
     * to use this to calculate the distance traveled, by velocity * time passed
     * since the wave was shot.
     */
    long fireTime;

    /**
     * Velocity of the bullet from the enemy.
     */
    double bulletVelocity;

    /**
     * The absolute angle from enemy to you.
     */
    double directAngle;

    /**
     * How far this whole wave has traveled so far.
     */
    double distanceTraveled;

    /**
     * Direction that the enemy moved, ie -1 for left, 1 for right.
     */
    int direction;

    /**
     * Fields are set by the robot after construction. distanceTraveled is recomputed each tick
     * from fireTime and bulletVelocity.
     */
    public EnemyWave() {
    }

}
