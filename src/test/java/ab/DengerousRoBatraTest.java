package ab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.RobotSpecification;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.BulletState;
import robocode.control.snapshot.IBulletSnapshot;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;
import robocode.control.snapshot.RobotState;
import robocode.util.Utils;

/**
 * Battles of the built robot jar in the real engine, against Robocode's sample robots. The robot
 * is listed first, so it has index 0 in every snapshot.
 */
public class DengerousRoBatraTest {

    private static RobocodeEngine engine;

    private final List<ITurnSnapshot> turns = new ArrayList<ITurnSnapshot>();
    private BattleResults results;

    @BeforeClass
    public static void startEngine() {
        RobocodeEngine.setLogMessagesEnabled(false);
        engine = new RobocodeEngine(new File(System.getProperty("robocode.home")));
    }

    @AfterClass
    public static void closeEngine() {
        engine.close();
    }

    /**
     * Runs a battle on 800x600, keeping every turn's snapshot and the robot's results, and
     * fails when the robot is missing, or is disabled or throws.
     */
    private void battle(String opponents, int rounds) throws Exception {
        RobotSpecification[] robots = engine.getLocalRepository("ab.DengerousRoBatra," + opponents);
        assertEquals("ab.DengerousRoBatra", robots[0].getName());
        final StringBuilder output = new StringBuilder();
        BattleAdaptor listener = new BattleAdaptor() {
            public void onTurnEnded(TurnEndedEvent e) {
                ITurnSnapshot turn = e.getTurnSnapshot();
                turns.add(turn);
                output.append(turn.getRobots()[0].getOutputStreamSnapshot());
            }

            public void onBattleCompleted(BattleCompletedEvent e) {
                results = e.getIndexedResults()[0];
            }
        };
        engine.addBattleListener(listener);
        engine.runBattle(new BattleSpecification(rounds, new BattlefieldSpecification(800, 600),
                robots), true);
        engine.removeBattleListener(listener);
        assertEquals(robots.length, turns.get(0).getRobots().length);
        assertFalse(output.toString(), output.toString().matches("(?s).*(disabled|Exception).*"));
    }

    private static boolean alive(IRobotSnapshot robot) {
        return robot.getState() != RobotState.DEAD;
    }

    private static int othersAlive(ITurnSnapshot turn) {
        int alive = 0;
        for (int i = 1; i < turn.getRobots().length; i++) {
            alive += alive(turn.getRobots()[i]) ? 1 : 0;
        }
        return alive;
    }

    /**
     * True while a bullet of the given robot is in flight.
     */
    private static boolean flying(ITurnSnapshot turn, int owner) {
        for (IBulletSnapshot bullet : turn.getBullets()) {
            if (bullet.getOwnerIndex() == owner && bullet.getState() == BulletState.MOVING) {
                return true;
            }
        }
        return false;
    }

    /**
     * The distinct bullets of a robot over the battle; with a victim, only those that hit it.
     */
    private int bullets(int owner, int victim) {
        Set<String> ids = new HashSet<String>();
        for (ITurnSnapshot turn : turns) {
            for (IBulletSnapshot bullet : turn.getBullets()) {
                if (bullet.getOwnerIndex() == owner && (victim < 0 || bullet.getVictimIndex() == victim)) {
                    ids.add(turn.getRound() + ":" + bullet.getBulletId());
                }
            }
        }
        return ids.size();
    }

    private static double nearestRobot(ITurnSnapshot turn) {
        double nearest = Double.MAX_VALUE;
        IRobotSnapshot me = turn.getRobots()[0];
        for (IRobotSnapshot other : turn.getRobots()) {
            if (other != me && alive(other)) {
                nearest = Math.min(nearest, Math.hypot(other.getX() - me.getX(), other.getY() - me.getY()));
            }
        }
        return nearest;
    }

    private static double wallDistance(IRobotSnapshot robot) {
        return Math.min(Math.min(robot.getX(), 800 - robot.getX()), Math.min(robot.getY(), 600 - robot.getY()));
    }

    @Test
    public void duelCyclesBodyColourThroughGreys() throws Exception {
        battle("sample.Fire", 1);
        int fighting = 0, stepped = 0;
        for (int i = 1; i < turns.size(); i++) {
            IRobotSnapshot me = turns.get(i).getRobots()[0];
            if (alive(me) && othersAlive(turns.get(i)) > 0) {
                int colour = me.getBodyColor() & 0xffffff;
                assertEquals((colour & 0xff) * 0x10101, colour);
                fighting++;
                stepped += colour != (turns.get(i - 1).getRobots()[0].getBodyColor() & 0xffffff) ? 1 : 0;
            }
        }
        assertTrue(stepped + " of " + fighting, stepped > 0.9 * fighting);
    }

    @Test
    public void meleeDrivesWallToWallAndHits() throws Exception {
        battle("sample.SittingDuck,sample.Walls,sample.SpinBot,sample.Crazy", 2);
        int moving = 0, square = 0, atWall = 0, turned = 0, reversed = 0, collided = 0;
        double lastHeading = 0, lastVelocity = 0;
        for (ITurnSnapshot turn : turns) {
            IRobotSnapshot me = turn.getRobots()[0];
            collided = turn.getTurn() < 2 || nearestRobot(turn) < 60 ? 10 : collided - 1;
            if (alive(me) && othersAlive(turn) > 2 && Math.abs(me.getVelocity()) > 0.5) {
                moving++;
                double heading = Math.toDegrees(me.getBodyHeading());
                square += Math.abs(Math.IEEEremainder(heading, 90)) < 0.5 ? 1 : 0;
                // Between legs the body turns. Only a collision makes it reverse on the same line.
                if (Math.abs(Math.IEEEremainder(heading - lastHeading, 360)) > 45) {
                    turned++;
                } else if (me.getVelocity() * lastVelocity < 0 && collided < 0) {
                    reversed++;
                }
                lastHeading = heading;
                lastVelocity = me.getVelocity();
                atWall += wallDistance(me) < 20 ? 1 : 0;
            }
        }
        assertTrue(results.getBulletDamage() > 0);
        assertTrue(square + " of " + moving, square > 0.95 * moving);
        assertTrue(atWall > 0);
        assertTrue(reversed + " reversals, " + turned + " turns", reversed * 2 < turned);
    }

    @Test
    public void surfingStaysOffWallsAndDodges() throws Exception {
        battle("sample.Fire", 6);
        int wallHits = 0, underFire = 0, moving = 0;
        for (ITurnSnapshot turn : turns) {
            IRobotSnapshot me = turn.getRobots()[0];
            if (alive(me) && othersAlive(turn) > 0) {
                wallHits += me.getState() == RobotState.HIT_WALL ? 1 : 0;
                if (flying(turn, 1)) {
                    underFire++;
                    moving += me.getVelocity() != 0 ? 1 : 0;
                }
            }
        }
        assertTrue(wallHits + " wall hits", wallHits <= 3);
        assertTrue(moving + " of " + underFire, moving > underFire / 2);
        assertTrue(bullets(1, 0) < bullets(1, -1) / 2);
    }
}
