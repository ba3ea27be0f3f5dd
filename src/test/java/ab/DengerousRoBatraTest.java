/*
 * Runs whole battles of the packaged robot in the Robocode engine against sample robots and checks
 * its behaviour only from what the engine records. Each test calls battle, which fills turns with
 * every turn's snapshot and results with the robot's scores. The test then scans those snapshots
 * with the static helpers for colours, headings, bullets and painting. One engine is shared by all
 * tests. JUnit makes a new instance for each test, so turns and results hold only that test's
 * battle.
 */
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
import robocode.control.RobotSetup;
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

    /**
     * Created once before any test from the install named by the robocode.home system property,
     * and closed after the last test.
     */
    private static RobocodeEngine engine;

    /**
     * Snapshots of all rounds in order, so a turn's position in the list is not its turn number
     * within a round.
     */
    private final List<ITurnSnapshot> turns = new ArrayList<ITurnSnapshot>();
    /**
     * Scores of the robot at index 0, set when the battle completes.
     */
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
     * fails when the robot is missing, or is disabled or throws. Without setups the robots
     * start at random places.
     */
    private void battle(String opponents, int rounds, final boolean paint, RobotSetup... setups)
            throws Exception {
        // The names go as one comma list; the robot is listed first so it comes back at index 0,
        // which the next line checks.
        RobotSpecification[] robots = engine.getLocalRepository("ab.DengerousRoBatra," + opponents);
        assertEquals("ab.DengerousRoBatra", robots[0].getName());
        final StringBuilder output = new StringBuilder();
        BattleAdaptor listener = new BattleAdaptor() {
            public void onTurnEnded(TurnEndedEvent e) {
                ITurnSnapshot turn = e.getTurnSnapshot();
                turns.add(turn);
                output.append(turn.getRobots()[0].getOutputStreamSnapshot());
                // The switch is made only once, on the first turn of the battle.
                if (paint && turns.size() == 1) {
                    enablePainting(turn);
                }
            }

            public void onBattleCompleted(BattleCompletedEvent e) {
                results = e.getIndexedResults()[0];
            }
        };
        engine.addBattleListener(listener);
        // The true argument makes the call wait until the battle ends, so turns and results are
        // complete when it returns.
        engine.runBattle(new BattleSpecification(new BattlefieldSpecification(800, 600), rounds,
                450, 0.1, 100, false, robots, setups.length > 0 ? setups : null), true);
        // Removed because the engine is shared, and a later battle must not add to this instance's
        // list.
        engine.removeBattleListener(listener);
        // A robot the repository could not find would leave fewer robots in the battle than were
        // named.
        assertEquals(robots.length, turns.get(0).getRobots().length);
        // (?s) lets the dot match line breaks, so either word anywhere in the console output fails
        // the test, with the output as its message.
        assertFalse(output.toString(), output.toString().matches("(?s).*(disabled|Exception).*"));
    }

    /**
     * Turns the robot's painting on as the robot console does, through the engine's battle
     * manager, which lives in the engine's own class loader.
     */
    private static void enablePainting(ITurnSnapshot turn) {
        try {
            // The snapshot's loader is the engine's, so the manager classes are loaded from it by
            // name.
            ClassLoader loader = turn.getClass().getClassLoader();
            Class<?> manager = loader.loadClass("net.sf.robocode.battle.IBattleManager");
            Object battleManager = loader.loadClass("net.sf.robocode.core.Container")
                    .getMethod("getComponent", Class.class).invoke(null, manager);
            // Index 0 is the robot under test.
            manager.getMethod("setPaintEnabled", int.class, boolean.class)
                    .invoke(battleManager, 0, true);
        } catch (Exception e) {
            // Wrapped unchecked, so a failure inside the listener still surfaces.
            throw new IllegalStateException(e);
        }
    }

    private static int paintedBytes(IRobotSnapshot robot) throws Exception {
        // Read through reflection; a robot that painted nothing gives null, counted as 0.
        byte[] calls = (byte[])robot.getClass().getMethod("getGraphicsCalls").invoke(robot);
        return calls == null ? 0 : calls.length;
    }

    private static boolean alive(IRobotSnapshot robot) {
        return robot.getState() != RobotState.DEAD;
    }

    private static int othersAlive(ITurnSnapshot turn) {
        int alive = 0;
        // Starts at 1 so the robot under test is not counted.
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
            // Bullets that have hit or exploded are not counted, only those still moving.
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
                    // The key joins round and id, so a bullet seen over many turns counts once,
                    // and the same id in two rounds counts twice.
                    ids.add(turn.getRound() + ":" + bullet.getBulletId());
                }
            }
        }
        return ids.size();
    }

    private static double bearing(IRobotSnapshot from, IRobotSnapshot to) {
        // Same convention as Utilities.absBearing: 0 is north and angles grow clockwise.
        return Math.atan2(to.getX() - from.getX(), to.getY() - from.getY());
    }

    private static double nearestRobot(ITurnSnapshot turn) {
        // Stays Double.MAX_VALUE when no other robot is alive.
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
        // Uses the 800x600 field that battle always sets up.
        return Math.min(Math.min(robot.getX(), 800 - robot.getX()), Math.min(robot.getY(), 600 - robot.getY()));
    }

    @Test
    public void duelCyclesBodyColourThroughGreys() throws Exception {
        battle("sample.Fire", 1, false);
        int fighting = 0, stepped = 0;
        for (int i = 1; i < turns.size(); i++) {
            IRobotSnapshot me = turns.get(i).getRobots()[0];
            if (alive(me) && othersAlive(turns.get(i)) > 0) {
                int colour = me.getBodyColor() & 0xffffff;
                // A grey has equal red, green and blue: for 0x808080, 0x80 * 0x10101 gives
                // 0x808080 again, while 0x808081 would fail.
                assertEquals((colour & 0xff) * 0x10101, colour);
                fighting++;
                stepped += colour != (turns.get(i - 1).getRobots()[0].getBodyColor() & 0xffffff) ? 1 : 0;
            }
        }
        // The colour must change on more than 90 percent of fighting turns, so a colour held still
        // fails.
        assertTrue(stepped + " of " + fighting, stepped > 0.9 * fighting);
    }

    @Test
    public void meleeDrivesWallToWallAndHits() throws Exception {
        battle("sample.SittingDuck,sample.Walls,sample.SpinBot,sample.Crazy", 2, false);
        int moving = 0, square = 0, atWall = 0, turned = 0, reversed = 0, collided = 0;
        double lastHeading = 0, lastVelocity = 0;
        for (ITurnSnapshot turn : turns) {
            IRobotSnapshot me = turn.getRobots()[0];
            // A countdown reset to 10 at the start of each round and whenever a robot is within
            // 60, so a reversal counts only from the 11th turn after the last close contact.
            collided = turn.getTurn() < 2 || nearestRobot(turn) < 60 ? 10 : collided - 1;
            // Only turns with more than two opponents alive and real speed count, where the robot
            // drives its melee pattern.
            if (alive(me) && othersAlive(turn) > 2 && Math.abs(me.getVelocity()) > 0.5) {
                moving++;
                double heading = Math.toDegrees(me.getBodyHeading());
                // Within half a degree of a multiple of 90, that is, driving parallel to a wall.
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
        // More than 95 percent of moving turns must be square to the walls, and reversals must be
        // fewer than half the turns.
        assertTrue(square + " of " + moving, square > 0.95 * moving);
        assertTrue(atWall > 0);
        assertTrue(reversed + " reversals, " + turned + " turns", reversed * 2 < turned);
    }

    @Test
    public void surfingStaysOffWallsAndDodges() throws Exception {
        battle("sample.Fire", 30, false);
        int wallHits = 0, underFire = 0, moving = 0;
        for (ITurnSnapshot turn : turns) {
            IRobotSnapshot me = turn.getRobots()[0];
            if (alive(me) && othersAlive(turn) > 0) {
                wallHits += me.getState() == RobotState.HIT_WALL ? 1 : 0;
                // Index 1 is the only opponent, so these are turns under its fire.
                if (flying(turn, 1)) {
                    underFire++;
                    moving += me.getVelocity() != 0 ? 1 : 0;
                }
            }
        }
        // Turns spent in the HIT_WALL state, across all 30 rounds.
        assertTrue(wallHits + " turns against a wall", wallHits <= 10);
        assertTrue(moving + " of " + underFire, moving > underFire / 2);
        // Fewer than half of the opponent's distinct bullets may hit the robot.
        assertTrue(bullets(1, 0) < bullets(1, -1) / 2);
    }

    @Test
    public void duelRadarKeepsTheOpponentInItsScan() throws Exception {
        battle("sample.Fire", 2, false);
        int scanned = 0, fighting = 0;
        for (int i = 1; i < turns.size(); i++) {
            IRobotSnapshot me = turns.get(i).getRobots()[0], enemy = turns.get(i).getRobots()[1];
            // A full turn of the radar, 8 turns, finds the opponent first.
            if (turns.get(i).getTurn() < 10 || !alive(me) || !alive(enemy)) {
                continue;
            }
            // The scan covers the arc the radar swept this turn, widened by the robot's size.
            double start = turns.get(i - 1).getRobots()[0].getRadarHeading();
            double sweep = Utils.normalRelativeAngle(me.getRadarHeading() - start);
            // Flipped for a negative sweep, so the offset is always measured in the direction the
            // radar moved.
            double offset = Utils.normalRelativeAngle(bearing(me, enemy) - start) * (sweep < 0 ? -1 : 1);
            // Half-width of the target as an angle: at 250 away, atan(25 / 250) is about 0.1
            // radians.
            double margin = Math.atan(25 / Math.hypot(enemy.getX() - me.getX(), enemy.getY() - me.getY()));
            fighting++;
            scanned += offset >= -margin && offset <= Math.abs(sweep) + margin ? 1 : 0;
        }
        // The opponent must lie in the swept arc on more than 90 percent of counted turns.
        assertTrue(scanned + " of " + fighting, scanned > 0.9 * fighting);
    }

    @Test
    public void duelGunLearnsToAimOffHeadOn() throws Exception {
        battle("sample.Walls", 3, false);
        Set<String> seen = new HashSet<String>();
        double offset = 0;
        int shots = 0;
        for (ITurnSnapshot turn : turns) {
            IRobotSnapshot me = turn.getRobots()[0], enemy = turn.getRobots()[1];
            for (IBulletSnapshot bullet : turn.getBullets()) {
                // Each bullet of the later rounds, when first seen, against the direct bearing.
                if (turn.getRound() > 0 && bullet.getOwnerIndex() == 0 && alive(enemy)
                        && seen.add(turn.getRound() + ":" + bullet.getBulletId())) {
                    // Sum of absolute angles between each new bullet and the direct line to the
                    // enemy at that turn.
                    offset += Math.abs(Utils.normalRelativeAngle(bullet.getHeading() - bearing(me, enemy)));
                    shots++;
                }
            }
        }
        // The mean offset over all counted shots must exceed 8 degrees.
        assertTrue(Math.toDegrees(offset / shots) + " degrees off head-on", offset / shots > Math.toRadians(8));
        // More than five distinct bullets must hit the enemy.
        assertTrue(bullets(0, 1) > 5);
    }

    @Test
    public void winnerDancesInOneGrey() throws Exception {
        battle("sample.SittingDuck", 1, false);
        int won = 0;
        // Index of the first turn where the opponent is dead, where the dance starts.
        while (alive(turns.get(won).getRobots()[1])) {
            won++;
        }
        boolean moved = false;
        for (ITurnSnapshot turn : turns.subList(won, turns.size())) {
            // A stop against a wall still counts as movement, since velocity is then zero.
            moved |= turn.getRobots()[0].getVelocity() != 0 || turn.getRobots()[0].getState() == RobotState.HIT_WALL;
        }
        IRobotSnapshot atWin = turns.get(won).getRobots()[0], last = turns.get(turns.size() - 1).getRobots()[0];
        int grey = last.getBodyColor();
        // Body, gun, radar and scan colours must all be the same grey.
        assertEquals((grey & 0xff) * 0x10101, grey & 0xffffff);
        assertEquals(grey, last.getGunColor());
        assertEquals(grey, last.getRadarColor());
        assertEquals(grey, last.getScanColor());
        // The body must have turned more than 10 degrees between the win and the last turn.
        assertTrue(Math.abs(Utils.normalRelativeAngle(last.getBodyHeading() - atWin.getBodyHeading())) > Math.toRadians(10));
        assertTrue(moved);
    }

    @Test
    public void duelTakesTheOtherTargetWhenItsTargetDies() throws Exception {
        // The targets stand on opposite sides, so the radar locked on one never sees the other.
        battle("sample.SittingDuck,sample.SittingDuck", 3, false, new RobotSetup(400.0, 300.0, 0.0),
                new RobotSetup(100.0, 300.0, 0.0), new RobotSetup(700.0, 300.0, 0.0));
        // Indexed by round; 0 means the event has not been seen, so the first turn with it stores
        // its turn number.
        int[] firstDied = new int[3], lastDied = new int[3];
        for (ITurnSnapshot turn : turns) {
            if (othersAlive(turn) < 2 && firstDied[turn.getRound()] == 0) {
                firstDied[turn.getRound()] = turn.getTurn();
            }
            if (othersAlive(turn) == 0 && lastDied[turn.getRound()] == 0) {
                lastDied[turn.getRound()] = turn.getTurn();
            }
        }
        for (int round = 0; round < 3; round++) {
            // Both targets must die, the second within 400 turns of the first.
            assertTrue(firstDied[round] + " to " + lastDied[round], lastDied[round] > 0
                    && lastDied[round] - firstDied[round] < 400);
        }
        // The robot must finish first in all three rounds.
        assertEquals(3, results.getFirsts());
    }

    @Test
    public void paintsEnemyWavesWhenPaintingIsOn() throws Exception {
        battle("sample.Fire", 3, true);
        int painted = 0, calm = Integer.MAX_VALUE, underFire = 0;
        // The first two turns are skipped, since painting is switched on only when the first turn
        // ends.
        for (ITurnSnapshot turn : turns.subList(2, turns.size())) {
            int bytes = paintedBytes(turn.getRobots()[0]);
            painted += bytes > 0 ? 1 : 0;
            calm = Math.min(calm, bytes);
            // Largest paint output while an opponent bullet flies, against the smallest on any
            // turn.
            underFire = flying(turn, 1) ? Math.max(underFire, bytes) : underFire;
        }
        assertTrue(painted > 0.9 * (turns.size() - 2));
        // More is painted under fire than on the quietest turn.
        assertTrue(underFire + " bytes under fire, " + calm + " without", underFire > calm);
    }
}
