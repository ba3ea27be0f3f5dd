package ab;

import robocode.ScannedRobotEvent;

/**
 * The robot that is targeted, as seen at its last scan. An empty name means there is none.
 */
class SuperEnemyBot {

    private String name = "";
    private double distance;
    /**
     * Bearing relative to our heading at the scan, in radians.
     */
    private double bearing;
    private double velocity;

    void update(ScannedRobotEvent e) {
        name = e.getName();
        distance = e.getDistance();
        bearing = e.getBearingRadians();
        velocity = e.getVelocity();
    }

    void reset() {
        name = "";
    }

    boolean none() {
        return name.length() == 0;
    }

    String getName() {
        return name;
    }

    double getDistance() {
        return distance;
    }

    double getBearing() {
        return bearing;
    }

    double getVelocity() {
        return velocity;
    }
}
