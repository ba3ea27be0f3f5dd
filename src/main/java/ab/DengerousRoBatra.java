package ab;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import robocode.AdvancedRobot;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.HitWallEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.WinEvent;

/**
 * Has two modes: more than two opponents uses wall-to-wall melee movement and a linear-prediction
 * gun; two or fewer uses wave surfing and a stat-based gun.
 */
public class DengerousRoBatra extends AdvancedRobot {

    private SuperEnemyBot enemy = new SuperEnemyBot();
    private int moveDirection=1;
    private byte radarDirection=1;
    private double moveAmount;    // How much to move
    /**
     * Movement state for doMeleeMovement, from 1 to 4; onHitRobot resets it to 1.
     */
    private int currCondition;

    private double width;    //Battlefield width
    private double height;    //Battlefield Height

    private boolean won = false;
    private int colorNum=0;

    public void run() {

        // Gun, radar and body turn independently, so a body turn does not drag the aim or the
        // scan.
        setAdjustRadarForGunTurn(true); //Adjust the radar from turning
        //with the gun
	setAdjustGunForRobotTurn(true); //Adjust the gun from turning
        //with the robot
	setAdjustRadarForRobotTurn(true);

        width=getBattleFieldWidth();
        height=getBattleFieldHeight();

        //Move a little less than the maximum distance
        moveAmount = Math.max(width, height) - 100;

        enemyWaves = new ArrayList<>();
        surfDirections = new ArrayList<>();
        surfAbsBearings = new ArrayList<>();

        battleFieldRect=new Rectangle2D.Double(36, 36, width-72, height-72);

        if (getOthers() > 2 ) {
            // Turning by heading % 90 lines the body up with the field axes, e.g. heading 135
            // turns left 45 to 90.
            setTurnLeft(getHeading()%90);
            currCondition=1;
        }

        while (!won) {
            if (getOthers() > 2 ) {
                doMeleeMovement();
            }
            doScanner();
            //Cycle the colors through the gray levels
            if(colorNum<255){
                // Gray fades from 255 down to 1 over colorNum 0..254, then climbs from 0 to 254
                // over 255..509. At 510 colorNum resets and grayLvl keeps its last value for that
                // tick.
                grayLvl=255-colorNum;
            }else if(colorNum>=255&&colorNum<510){
                grayLvl=colorNum%255;
            }else{
                colorNum=0;
            }
            colorNum++;
            
            setColors(new Color(grayLvl,grayLvl,grayLvl),new Color(grayLvl,grayLvl,grayLvl),new Color(grayLvl,grayLvl,grayLvl),Color.darkGray,Color.black);
            // Executing last means the colours that onWin sets are not overwritten by this loop.
            execute(); //Execute queued commands
        }
    }


    private void doMeleeMovement() {

        // The period is a fresh random 1..100 on each call, so the direction flips at irregular
        // times.
        if(getTime()%(((int)(Math.random()*100))+1)==0){
            moveDirection=moveDirection*-1;
        }

        setMaxVelocity(8);   //Go all out!

        switch(currCondition) {
            // The usual order is 1 to 2, then alternating between 4 and 3. Each step waits until
            // the previous turn or move has finished.
            case 1:    //turned at wall
                if(getTurnRemaining()==0) {
                    setBack(moveAmount*moveDirection);
                    currCondition=2;
                }
                break;
            case 2:    //moved to wall
                if(getDistanceRemaining()==0) {
                    setTurnLeft(90*moveDirection);
                    currCondition=4;
                }
                break;
            case 3:    //moved away from wall
                if(getDistanceRemaining()==0) {
                    setTurnLeft(90);
                    currCondition=4;
                }
                break;
            case 4:    //Turned away from wall
                if(getTurnRemaining()==0){
                    setBack(Math.random()*moveAmount*moveDirection);
                    currCondition=3;
                }
                break;
        }
    }

    /*
     * Update enemy information
     */
    
    public void onScannedRobot(ScannedRobotEvent e) {
        // The target switches only to a robot at least 70 closer, so two similar distances don't
        // make it flip back and forth. Scans of the current target always refresh it.
        if (enemy.none() || e.getDistance() < enemy.getDistance() - 70 ||

                    e.getName().equals(enemy.getName())) {
            enemy.update(e);
        }
        if(e.getDistance()<30){
            setFire(3);
        }

        // The angle to the enemy robot
        double enemyAbsoluteBearing = getHeadingRadians() + e.getBearingRadians();

        // Store enemy's current velocity
        double enemyVelocity = e.getVelocity();
        myLocation = new Point2D.Double(getX(), getY());

        // This is our own sideways speed as seen from the enemy. Its sign is stored in
        // surfDirections.
        double lateralVelocity =  getVelocity()*Math.sin(e.getBearingRadians());

        // how much energy the enemy lost to fire a bullet
        double bulletPower = enemyEnergy -e.getEnergy();
        double enemyDistance=e.getDistance();

        // Update the stored last energy level
        enemyEnergy=e.getEnergy();
        Wave wave=new Wave(this);
        EnemyWave ewave = new EnemyWave();

        double enemyHeading = e.getHeadingRadians();
	double enemyHeadingChange = enemyHeading - oldEnemyHeading;
	oldEnemyHeading = enemyHeading; //Save that for next time

        //Based on the number of other robots on the field
        // decide what strategy to use when firing
        
        Point2D.Double scanned = Utilities.project(myLocation, enemyAbsoluteBearing, enemyDistance);
        double futureX = scanned.x;
	double futureY = scanned.y;
	double time = 0;


        if (getOthers() <= 2) {
            // 0.1..3 is the legal fire power range. Needing more than two stored scans also
            // ensures that enemyLocation was set by an earlier scan.
            if (bulletPower < 3.01 && bulletPower > 0.09 && surfDirections.size() > 2) {   //power between .1 and 3
                // A drop is only seen one tick after the shot, so the wave starts one tick old and
                // already one bullet step out. Direction and bearing come from two scans back,
                // when the enemy aimed.
                ewave.fireTime = getTime() - 1;
                ewave.bulletVelocity = Utilities.bulletSpeed(bulletPower);
                ewave.distanceTraveled = Utilities.bulletSpeed(bulletPower);
                ewave.direction = surfDirections.get(2);
                ewave.directAngle = surfAbsBearings.get(2);
                ewave.fireLocation = (Point2D.Double)enemyLocation.clone(); // last tick

                enemyWaves.add(ewave);
            }

            // Doubling the turn makes the radar overshoot the enemy, so the next scan still sees
            // it.
            setTurnRadarRightRadians(Utilities.normalize(enemyAbsoluteBearing -getRadarHeadingRadians())*2);

            // Newest entries are inserted at index 0, so index 2 is always two scans older.
            surfDirections.add(0,
                    lateralVelocity >= 0 ? 1 : -1);
            // Adding PI turns our bearing to the enemy into the bearing from the enemy to us.
            surfAbsBearings.add(0, enemyAbsoluteBearing +Math.PI);

            enemyLocation = scanned;

            updateWaves();
            surf();

            ////////targeting
            // If the enemy has changed direction, update the enemy's
            // lateral direction.
            if(enemyVelocity!=0){
                // This only updates while the enemy moves, so a stopped enemy keeps its last
                // lateral direction.
                lateralDirection =Utilities.sign( enemyVelocity*Math.sin(e.getHeadingRadians() -enemyAbsoluteBearing));
            }
            // Set the location  of our gun
            wave.gunLocation=new Point2D.Double(getX(), getY());
            // Update our latest info on the target
            Wave.targetLocation = scanned;

            wave.lateralDirection=lateralDirection;
            // Set our current firepower
            wave.bulletPower=firePower;

            wave.setSegmentations(enemyDistance, enemyVelocity, lastEnemyVelocity);

            lastEnemyVelocity = enemyVelocity;

            // Store the angle to the enemy
            wave.bearing=enemyAbsoluteBearing;
            // Turn our gun to where we think the enemy will be when our bullet
            // hits and fire
            // We have to add the most visited spot for your bullet
            setTurnGunRightRadians(Utilities.normalize(enemyAbsoluteBearing -getGunHeadingRadians()+wave.mostVisitedBearingOffset()));
            setFire(wave.bulletPower);

            // addCustomEvent takes a robocode Condition. The wave is only tracked when we have the
            // energy for this shot.
            if (getEnergy() >= firePower) {
                addCustomEvent(wave);
            }
        }
        // Melee: aim at the predicted position of the robot just scanned
        else if (getOthers() > 2) {
            // Advance the predicted enemy position until our bullet would reach it
            while((1+ time++)*Utilities.bulletSpeed(firePower) < Point2D.distance(getX(), getY(), futureX, futureY)){
                futureX += Math.sin(enemyHeading) * enemyVelocity;
                futureY += Math.cos(enemyHeading) * enemyVelocity;
                enemyHeading += enemyHeadingChange;  //assume a constant turn rate
                // The prediction stops at the same 36 margin used by battleFieldRect. The point is
                // clamped to that margin.
                if ( futureX < 36.0
                        || futureY < 36.0
                        || futureX > width - 36.0
                        || futureY > height - 36.0) {

                    futureX = Math.min(Math.max(36.0, futureX),
                            width - 36.0);
                    futureY = Math.min(Math.max(36.0, futureY),
                            height - 36.0);
                    break;
                }
            }
            // atan2(dx, dy) gives Robocode's angle, 0 = north and clockwise. For example, dx=100,
            // dy=0 gives PI/2 (east).
            double angle = Utilities.normalize(Math.atan2(futureX - getX(), futureY - getY()));
            setTurnGunRightRadians(Utilities.normalize(angle - getGunHeadingRadians()));
            setFire(firePower);
        }
        // Dodging
        if (enemyEnergy >(enemyEnergy=e.getEnergy())) {
            moveDirection=moveDirection*-1;
            setMaxVelocity(Math.min((int)(getVelocity()*enemy.getVelocity()/vel),8));
            lastVel=vel + 4*(int)(e.getDistance() / 276);
            int testVel=3;
            do {
                if (hits[lastVel][testVel] < hits[lastVel][vel]) {
                    vel=testVel;
                }
            } while(testVel-1>0);
            if(vel<=2){onHitWall(null);}
        }
    }

    private void doScanner() {
        if (getOthers() <= 2) {
            if (enemy.none()) {
                // Look around if we have no enemy
                setTurnRadarRightRadians(2.0 * Math.PI);
            } else {

                // Oscillate the radar around the enemy's bearing
                double turn = getHeadingRadians() - getRadarHeadingRadians() + enemy.getBearing();

                // The radar swings 10 degrees past the enemy on alternate sides each tick,
                // widening the scan so the enemy stays inside it.
                turn += ((Math.PI / 180) * 10) * (radarDirection);

                setTurnRadarRightRadians(Utilities.normalize(turn));
                radarDirection *= -1;
            }
        }
        else if (getOthers() > 2) {
            // In melee the radar spins continuously at 1 radian per tick.
            setTurnRadarRightRadians(1);
        }
    }

    /**
     * onRobotDeath:  Make sure we don't keep tracking a robot
      that's dead.
     */

    public void onRobotDeath(RobotDeathEvent e) {
        if (e.getName().equals(enemy.getName())) {
            // A dead target is forgotten, so none() lets the radar sweep again.
            enemy.reset();
        }
    }

    /**
     * onHitWall:  Handle collision with wall.
     */

    public void onHitWall(HitWallEvent e){
        moveDirection=moveDirection*-1;
    }

    /**
     * onWin:  Do a victory dance
     */
    public void onWin(WinEvent e) {
        won = true;

        // Turning the decoupling off makes gun and radar turn with the body during the dance.
        setAdjustRadarForGunTurn(false);
	setAdjustGunForRobotTurn(false);
	setAdjustRadarForRobotTurn(false);

	grayLvl=(int)(Math.random()*256);
        setColors(new Color(grayLvl,grayLvl,grayLvl),new Color(grayLvl,grayLvl,grayLvl),new Color(grayLvl,grayLvl,grayLvl),new Color(grayLvl,grayLvl,grayLvl),new Color(grayLvl,grayLvl,grayLvl));

        // Victory dance
        setFire(3);
        setTurnLeft(25);
        setBack(100);
    }
    public void onHitByBullet(HitByBulletEvent e){
        if (!enemyWaves.isEmpty()) {
            Point2D.Double hitBulletLocation = new Point2D.Double(e.getBullet().getX(), e.getBullet().getY());
            EnemyWave hitWave = null;
            for (int x = 0; x < enemyWaves.size(); x++) {
                EnemyWave ewave = enemyWaves.get(x);
                // A wave matches when its radius is within 50 of our distance from its origin and
                // its speed equals the bullet's. Speeds are compared rounded to 0.1, since both
                // come from Utilities.bulletSpeed and exact double equality is avoided.
                if (Math.abs(ewave.distanceTraveled - myLocation.distance(ewave.fireLocation)) < 50
                        && Math.round(Utilities.bulletSpeed(e.getBullet().getPower()) * 10)
                        ==  Math.round(ewave.bulletVelocity * 10)) {
                    hitWave = ewave;
                    break;
                }
            }
            if(hitWave != null){
                logHit(hitWave, hitBulletLocation);
                // We can remove this wave now
                enemyWaves.remove(enemyWaves.lastIndexOf(hitWave));
            }
        }


    }

    public void onBulletHit(BulletHitEvent e) {
        enemyEnergy = e.getEnergy();
    }

    public void onHitRobot(HitRobotEvent e){
        moveDirection=moveDirection*-1;
        currCondition=1;
    }

    //Melee Targeting
    private double oldEnemyHeading;

    //Gun Targeting
    private static final double firePower=1.9;
    private static double lateralDirection=1;
    private static double lastEnemyVelocity=0;
    private static double enemyEnergy=100.0;

    //Dodging
    private static int vel;
    private static int lastVel;
    private static int[][] hits = new int[16][4];

    //Surf Targeting
    private int grayLvl;
    private Point2D.Double myLocation;
    private Point2D.Double enemyLocation;
    private ArrayList<EnemyWave> enemyWaves;
    private ArrayList<Integer> surfDirections;
    private ArrayList<Double> surfAbsBearings;
    /**
     * Static fields persist between rounds of a battle, so the hit statistics keep building up.
     */
    private static double[] surfStats = new double[53];
    private static Rectangle2D.Double battleFieldRect;

    private void updateWaves() {
        for (int x = 0; x < enemyWaves.size(); x++) {
            EnemyWave ew = enemyWaves.get(x);

            // The radius is recomputed from fireTime, so it does not depend on which ticks
            // produced a scan.
            ew.distanceTraveled = (getTime() - ew.fireTime) * ew.bulletVelocity;
            // A wave is dropped once it is 50 past us, leaving room for the late hit matching in
            // onHitByBullet.
            if ( ew.distanceTraveled >
                    myLocation.distance(ew.fireLocation) + 50) {
                // Stepping back keeps the element that shifted into slot x from being skipped.
                enemyWaves.remove(x);
                x--;
            }
        }
    }

    private EnemyWave getClosestSurfableWave() {
        // This limit exceeds any distance on the field.
        double closestDistance = 50000;
        EnemyWave surfWave = null;

        for (int x = 0; x < enemyWaves.size(); x++) {
            EnemyWave ewave = enemyWaves.get(x);
            double distance = myLocation.distance(ewave.fireLocation)
                    - ewave.distanceTraveled;

            // Waves less than one bullet step away are ignored, since they hit or pass before a
            // reaction can matter.
            if (distance > ewave.bulletVelocity && distance < closestDistance) {
                surfWave = ewave;
                closestDistance = distance;
            }
        }

        return surfWave;
    }
    // Given the EnemyWave that the bullet was on,
    // and the point where we were hit, calculate the index in our stat array for that factor.
    private static int getFactorIndex(EnemyWave ew, Point2D.Double targetLocation) {
        double offsetAngle = (Utilities.absBearing(ew.fireLocation, targetLocation) -
                ew.directAngle);
        // This is a guess factor in -1..1, where the sign is flipped by direction so 1 always
        // means along our earlier lateral motion.
        double factor = Utilities.normalize(offsetAngle)
                / Utilities.maxEscapeAngle(ew.bulletVelocity)
                * ew.direction;

        // The factor maps onto 0..52 with the center at 26. For example, factor 0.5 gives
        // 0.5*26+26 = 39. Out-of-range values are clamped.
        return (int)Utilities.limit(0,
                (factor * ((surfStats.length - 1) / 2)) + ((surfStats.length - 1) / 2),
                surfStats.length - 1);
    }

    // Apply a series of weights to the stat array;
    // the weights fall off with the distance from the hit index

    public void logHit(EnemyWave ew, Point2D.Double targetLocation) {
        int index = getFactorIndex(ew, targetLocation);

        for (int x = 0; x < surfStats.length; x++) {
            // The hit bin gets 1, its neighbors 0.5, then 0.2 and 0.1, so nearby angles also count
            // as dangerous.
            surfStats[x] += 1.0/(Math.pow(index - x, 2) + 1);
        }
    }

    // Predict where we will be when the wave reaches us
    public Point2D.Double predictPosition(EnemyWave surfWave, int direction) {
        Point2D.Double predictedPosition = (Point2D.Double)myLocation.clone();
        double predictedVelocity = getVelocity();
        double predictedHeading = getHeadingRadians();
        double maxTurning, moveAngle, moveDir;
        int counter = 0; // number of ticks in the future
        boolean intercepted = false;

        do {
            moveAngle =
                // Original movement direction
                avoidWall(predictedPosition,
                        Utilities.absBearing(surfWave.fireLocation,
                                predictedPosition)
                                // perpendicular to the wave
                                + direction * (Math.PI/2),
                        direction)

                        // Minus current heading, to get the turn required
                        - predictedHeading;

            moveDir = 1;
            // If the target angle is more than 90 degrees off, the robot drives backwards rather
            // than turning around.
            if(Math.cos(moveAngle) < 0) { // backwards, so turn 180 and go backwards
                moveAngle += Math.PI;
                moveDir = -1;
            }
            moveAngle = Utilities.normalize(moveAngle);
            // maxTurning is built in like this, you can't turn more then this in one tick
            maxTurning = Math.PI/720d*(40d - 3d*Math.abs(predictedVelocity));
            predictedHeading = Utilities.normalize(predictedHeading
                            + Utilities.limit( -maxTurning, moveAngle, maxTurning));

            // this one is nice ;). if predictedVelocity and moveDir have
            // different signs you want to brake
            // otherwise you want to accelerate (look at the factor "2")
            predictedVelocity += (predictedVelocity * moveDir < 0 ? 2 * moveDir : moveDir);
            predictedVelocity = Utilities.limit( -8, predictedVelocity, 8);

            // calculate the new predicted position
            predictedPosition = Utilities.project(predictedPosition, predictedHeading, predictedVelocity);

            counter++;

            // Interception is declared once the wave's radius one tick later reaches the predicted
            // point. The simulation stops at 500 ticks.
            if (predictedPosition.distance(surfWave.fireLocation) <
                    surfWave.distanceTraveled + (counter * surfWave.bulletVelocity)
                            + surfWave.bulletVelocity) {
                intercepted = true;
            }
        } while(!intercepted && counter < 500);

        return predictedPosition;
    }

    public double lookForDanger(EnemyWave surfWave, int direction) {
        int index = getFactorIndex(surfWave,
                predictPosition(surfWave, direction));

        return surfStats[index];
    }
    public void surf() {
        EnemyWave surfWave = getClosestSurfableWave();

        if (surfWave == null) {
            return;
        }

        double dangerLeft = lookForDanger(surfWave, -1);
        double dangerRight = lookForDanger(surfWave, 1);

        double goAngle = Utilities.absBearing(surfWave.fireLocation, myLocation);
        // We surf toward whichever side's predicted position falls in the lower-stat bin.
        if (dangerLeft < dangerRight) {
            goAngle = avoidWall(myLocation, goAngle - (Math.PI/2), -1);
        } else {
            goAngle = avoidWall(myLocation, goAngle + (Math.PI/2), 1);
        }

        dodgeAccordingToAngle(this, goAngle);
    }
    // Rotate the angle until a point 160 units ahead lies inside the field
    public double avoidWall(Point2D.Double botLocation, double angle, int orientation) {
        while (!battleFieldRect.contains(Utilities.project(botLocation, angle, 160))) {
            // The angle is rotated in 0.05 radian steps in the surf direction.
            angle += orientation*0.05;
        }
        return angle;
    }

    public static void dodgeAccordingToAngle(AdvancedRobot r, double goAngle) {
        double angle = Utilities.normalize(goAngle - r.getHeadingRadians());

        // Driving backwards when the goal is behind means the body never turns more than 90
        // degrees.
        if (Math.abs(angle) > (Math.PI/2)) {
            if (angle < 0) {
                r.setTurnRightRadians(Math.PI + angle);
            } else {
                r.setTurnLeftRadians(Math.PI - angle);
            }
            r.setBack(100);
        } else {
            if (angle < 0) {
                r.setTurnLeftRadians(-1*angle);
            } else {
                r.setTurnRightRadians(angle);
            }
            r.setAhead(100);
        }
    }

    public void onPaint(Graphics2D g) {

        g.setColor(Color.black);
        g.fillRect(0,0,(int)getX()-40,(int)getY()+40);
        g.fillRect((int)getX()+40,(int)getY()-40,(int)width,(int)height);
        g.fillRect((int)getX()-40,0,(int)width+50,(int)getY()-40);
        g.fillRect(0,(int)getY()+40,(int)width,(int)height);

        //Surf Paint
        g.setColor(Color.red);
        for (int i = 0; i < enemyWaves.size(); i++) {
            EnemyWave ewave = enemyWaves.get(i);
            Point2D.Double center = ewave.fireLocation;
            int radius = (int)ewave.distanceTraveled;
            
            // Only waves that are not yet more than 40 past us are drawn.
            if (radius - 40 < center.distance(myLocation)) {
                g.drawOval((int)(center.x - radius), (int)(center.y - radius),
                        radius*2, radius*2);
            }
        }
    }
}
