/*
 * Runs every kind of on-map entity through one class: the hero, monsters, projectiles, hit sparks,
 * damage numbers, item pickups and script-driven actors, with the integer type choosing the
 * behavior. load or create fill an actor from a level record or a spawn, setup attaches its action
 * table, drop table and level, and activate clears the bits that keep a fresh actor inert. update,
 * called once per tick, advances the animation, runs the actor's script and then dispatches to the
 * step method for its type. Action tables hold five bytes per action, and setAction turns an
 * action into an animation plus a motion row from kind.frameFlags. A hit is a two-step handshake:
 * checkHits on the victim stores hasTarget and target, and the victim's own step applies
 * dealDamage and picks a reaction on that same tick; shared state lives in static Game fields and
 * in the static hero reference.
 */
import java.io.DataInputStream;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;

public final class Actor {
    /**
     * World x; movement, collision boxes, trigger boxes and the camera all read it directly.
     */
    public int posX;
    /**
     * Drawn vertical position: equals posY on the ground and is smaller while airborne, so a
     * negative velZ lifts the actor; landing code snaps height back to posY once height >= posY
     * while velZ > 0.
     */
    public int height;
    /**
     * Ground-plane depth; trigger boxes, body boxes and lane checks use it, while hit and hurt
     * boxes use height instead.
     */
    public int posY;
    /**
     * Sprite data for type: animation frames, frameFlags motion rows of five bytes per animation,
     * hit and body edges per frame, and a flags mask whose bit 1 hides the actor in paint, bit 2
     * turns on body blocking in moveClamp and bit 8 lets checkHits register hits on it, while two
     * kinds with bit 4 never hit each other.
     */
    public MapData kind;
    /**
     * When not -1, getImage draws this frame instead of animState[0]; playAnim puts it back to -1.
     */
    private byte frameOverride = -1;
    // [0] frame, [1] animation, [2] and [3] animation progress
    private int[] animState = new int[4];
    /**
     * While true, getImage, drawShape and rectsOverlap do nothing.
     */
    private boolean hidden;
    /**
     * Result of kind.advanceFrame on the last animate(); the step methods read true as the cue to
     * leave the current action or remove the actor, and playAnim sets it back to false.
     */
    public boolean active;
    /**
     * Image ids of the sprite, indexed by drawShape; a damage number copies frames[1] over
     * frames[0] to switch its digit image.
     */
    public short[] frames;
    /**
     * While set, contains and rectsOverlap both return false.
     */
    private boolean disabled;
    /**
     * Loop flag handed to kind.advanceFrame; setAction sets it from column 4 of the action row.
     */
    private boolean shadow = true;
    /**
     * Set on an attacker by checkHits (or by stepType33) when it lands a hit; the attacker's own
     * step clears it.
     */
    public boolean attacking;
    /**
     * Set together with target by checkHits on the actor that was hit; the victim's step method
     * consumes and clears both later in the same update.
     */
    public boolean hasTarget;
    /**
     * Hit stack for juggling: stepMonster raises it on airborne hits, getting up (action 7) zeroes
     * it, and checkHits ignores hits once it reaches 8.
     */
    public byte stage;
    /**
     * Among Game.bossList, checkHits leaves this true only on the boss hit most recently.
     */
    public boolean flagged;
    /**
     * Set by playAnim so the next animate() skips advancing; stepHero action 19 relies on it to
     * spawn a skill effect once.
     */
    public boolean dirty;
    /**
     * Set by script command 39; goalX and goalY are the target, goalDx the animation to play,
     * goalDy the speed per tick, and followId the slot whose script resumes on arrival.
     */
    private boolean moving;
    private short followId = -1;
    private byte goalDx;
    private byte goalDy;
    private short goalX;
    private short goalY;
    /**
     * The current player actor; initHero reassigns it on each map load only after copying stats
     * from the previous one.
     */
    public static Actor hero;
    /**
     * Actors this actor's current action has already hit; setAction clears it so each new action
     * can hit again.
     */
    public Sensor sensor = new Sensor();
    /**
     * The spawning actor; projectiles, effects and pickups copy position, facing or exclusions
     * from it.
     */
    public Actor owner;
    public Actor target;
    /**
     * Direction bits kept in flags: relation() combines one horizontal and one vertical bit, and
     * flags ^= 0xf flips both axes at once.
     */
    public static byte DIR_UP = 1;
    public static byte DIR_DOWN = 2;
    public static byte DIR_LEFT = 4;
    public static byte DIR_RIGHT = 8;
    /**
     * Selects the table in setup, the branch in activate and the step method in update; 28 to 32
     * are hero types and 6 to 27 monsters.
     */
    public int type;
    /**
     * Bit field read by hasFlag: bit 1 faces left and mirrors motion, bit 4 marks death, bit 8
     * suspends script and step, bit 16 excludes from hits and drawing, bit 64 stops update, and
     * 0x100 marks a boss. Masks such as 68 (64|4), 80 (64|16), 84 (64|16|4) and 92 (64|16|8|4)
     * cover several bits, so the default 68 keeps a new actor inert until activate.
     */
    public int state = 68;
    /**
     * Ticks during which checkHits ignores hits on this actor; stepHero counts it down and sets 10
     * after getting up.
     */
    public byte cooldown;
    /**
     * Spawn position; monster AI walks back here and measures hero sighting from it rather than
     * from its current spot.
     */
    public short homeX;
    public short homeH;
    public short homeY;
    /**
     * Actor id from the level record; also the key matched against Game.scriptOwners and group
     * member lists.
     */
    public short slot;
    /**
     * Current movement direction as DIR_* bits; applyMotion and startCooldown take their signs
     * from it.
     */
    public int flags;
    /**
     * Read from the level record unless the record holds 10, in which case the default 1 stays.
     */
    public byte speed = 1;
    /**
     * timer counts AI walk or move ticks; counter counts ticks in the current action, raised by
     * update before the step and zeroed by setAction.
     */
    public short timer;
    public short counter;
    /**
     * Hero combo step, cycling 11 to 13; it is the next attack action and, minus 11, the
     * stateTable row.
     */
    public byte phase;
    /**
     * Extra shorts from the level record; setup takes rawArgs[0] as the monster level.
     */
    private short[] rawArgs;
    /**
     * hitBox and bodyBox are scratch arrays returned by hitBoxNow and hurtBoxNow and overwritten
     * on each call, so callers must not hold them across calls.
     */
    private short[] hitBox = new short[4];
    private short[] bodyBox = new short[4];
    /**
     * Offsets of the body-blocking box that bodyBoxNow turns into areaBox; kind flag 2 sets
     * 0,0,1,1 and initHero sets -1,-1,1,1.
     */
    public short[] attackBox = new short[4];
    /**
     * Output of bodyBoxNow, shared between calls like the other box arrays.
     */
    public short[] areaBox = new short[4];
    /**
     * Trigger box relative to the actor's position; triggerBoxNow writes its world copy into
     * worldBounds.
     */
    public short[] bounds = new short[4];
    public short[] worldBounds = new short[4];
    /**
     * Per-tick velocities; velZ changes height only, while velY moves posY and height together.
     */
    public short velX;
    public short velY;
    public short velZ;
    /**
     * accelZ is the gravity added to velZ each tick; accelX is added to velX and cleared by
     * applyMotion.
     */
    public short accelX;
    public short accelZ;
    public short accelY;
    /**
     * Action table of five bytes per action: animation, hit type dealt, a flag that lets the hit
     * ignore lanes when 1, reach in tens of units, and a loop flag (for attacks 11 to 14 a sound
     * byte instead).
     */
    public byte[] table;
    /**
     * Current action, an index into table rows; prevAction is the one left by the last setAction.
     */
    public byte action;
    public byte prevAction;
    /**
     * Hero lunge speeds: row phase - 11 gives velX for each animation step of the combo attack.
     */
    public static final byte[][] stateTable = {{0, 0, 2, 0, 0, 0}, {0, 0, 8, 2, 0, 0}, {0, 0, 8, 3, 1, 0}, {0, 0, 8, 2, 0, 0}};
    /**
     * Action table for projectiles; spawnBurst starts them in action 11.
     */
    public static byte[] shotActions = {0, -1, -1, 1, 0, -1, -1, 1, 0, -1, -1, 1, 0, -1, -1, -1, 0, -1, -1, -1, 0, -1, -1, -1, 0,
            -1, -1, -1, 0, -1, -1, -1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, -1, -1, -1, 0, 0,
            -1, -1, -1, 0, 2, -1, -1, -1, 0, 2, -1, -1, -1, -2, -1, -1, -1, -1, -1, -1};
    /**
     * Hero action table; row 11 deals hit type 0, row 13 type 1, row 14 type 2, and row 17
     * (animation 19) type 4, which throws a monster.
     */
    public static byte[] heroActions = {0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 10, -1, -1, -1, -1, 11, -1, -1, -1,
            -1, 10, -1, -1, -1, -1, 13, -1, -1, -1, -1, 12, -1, -1, -1, -1, 14, -1, -1, -1, -1, 0, -1, -1, -1, -1, 0,
            -1, -1, -1, -1, 3, 0, -1, -1, -1, 4, 0, -1, -1, -1, 5, 1, -1, -1, -1, 6, 2, -1, -1, -1, 8, -1, -1, -1, -1,
            9, -1, -1, -1, -1, 19, 4, -1, -1, -1, 7, 1, -1, -1, -1, 17, 0, -1, -1, -1, 16, 3, -1, -1, -1, 15, 3, -1, -1,
            -1};
    /**
     * Per-type tables picked by setup; each Drops array holds item ids for drop slots 0 to 3, the
     * two bounds handed to Game.itemsInRange at [4] and [5], and the gold range at [6] and [7].
     */
    public static byte[] type6Actions;
    public static final short[] type6Drops;
    public static final byte[] type7Actions;
    public static final short[] type7Drops;
    public static final byte[] type9Actions;
    public static final short[] type9Drops;
    public static final byte[] type10Actions;
    public static final short[] type10Drops;
    public static final byte[] type11Actions;
    public static final short[] type11Drops;
    public static final byte[] type12Actions;
    public static final short[] type12Drops;
    public static final byte[] type13Actions;
    public static final short[] type13Drops;
    public static final byte[] type14Actions;
    public static final short[] type14Drops;
    public static final byte[] type15Actions;
    public static final short[] type15Drops;
    public static final byte[] type16Actions;
    public static final short[] type16Drops;
    public static final byte[] type17Actions;
    public static final short[] type17Drops;
    public static final byte[] type18Actions;
    public static final short[] type18Drops;
    public static final byte[] type19Actions;
    public static final short[] type19Drops;
    public static byte[] type20Actions;
    public static final short[] type20Drops;
    public static byte[] type21Actions;
    public static final short[] type21Drops;
    public static byte[] type22Actions;
    public static final short[] type22Drops;
    public static byte[] type23Actions;
    public static final short[] type23Drops;
    public static byte[] type24Actions;
    public static final short[] type24Drops;
    public static byte[] type25Actions;
    public static final short[] type25Drops;
    public static byte[] type26Actions;
    public static final short[] type26Drops;
    public static byte[] type27Actions;
    public static final short[] type27Drops;
    public static byte[] type4Actions;
    /**
     * Attack chosen by the AI, 11 to 14; -1 until one is first picked, which setRetreat checks.
     */
    public byte pendingAction = -1;
    /**
     * AI state used by decide: 0 waits for the hero, 1 winds up, 2 approaches or attacks, 3 and 4
     * wait for the action to end, 5 walks home, 6 walks until timer runs out.
     */
    public byte aiMode;
    /**
     * value and maxValue are hit points and bonus and maxBonus the second pool that addMp fills;
     * attackPower is the base damage when this actor hits the hero.
     */
    public int level = 1;
    public int value = 0;
    public int maxValue = 1;
    public int bonus = 0;
    public int maxBonus = 1;
    public int attackPower = 0;
    /**
     * scriptIndex selects Game.scripts, scriptPc the command; scripting is true while a script
     * runs and waiting while it is blocked on a UI step.
     */
    public int scriptIndex = -1;
    public int scriptPc = -1;
    public boolean scripting = false;
    public boolean waiting;
    /**
     * Return frames int[]{scriptIndex, resumePc} pushed by script command 10 and popped by
     * endScript.
     */
    public Stack scriptStack = new Stack<>();
    /**
     * Tick count for script command 0; reset when the wait ends.
     */
    public short loopCount;
    /**
     * Latch for trigger scripts: true while the hero stands inside the trigger box, so the script
     * starts once per entry.
     */
    public boolean fleeing;
    /**
     * When true, checkHits does not record victims in this actor's sensor, so it can hit the same
     * actor again on later ticks.
     */
    public boolean chasing = false;
    /**
     * Lets this actor's hits land without the lane check in checkHits.
     */
    public boolean friendly = false;
    /**
     * This actor's drop table, one of the typeNDrops arrays and shared by every actor of that
     * type.
     */
    public short[] stats;
    /**
     * Number of the 100 roll slots given to drop slots 0 to 4: 60, 10, 4, 4 and 1, leaving 21
     * slots with no drop; slot 4 means a random item.
     */
    public static final byte[] dropWeights;
    /**
     * Lazily built 100-entry map from a roll to a drop slot or -1.
     */
    public static byte[] dropSlots;

    static {
        // Rows 15 and 16 are all -1 in the type 6, 10, 22, 25, 26 and 27 tables, which sends
        // stepMonster into its simpler hit reaction; in type 6 row 11 is animation 5, hit type 2,
        // reach 30 (300 units in decide).
        type6Actions = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 11,
                -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1, -1, 15, -1,
                -1, -1, -1, 5, 2, -1, 30, -1, 3, 0, -1, 10, -1, 4, 2, -1, 30, -1, 6, 2, -1, 30, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1};
        type6Drops = new short[]{116, 65, 65, 75, 25, 25, 400, 200};
        type7Actions = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 11,
                -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1, -1, 15, -1,
                -1, -1, -1, 5, 0, -1, 5, -1, 3, 2, -1, 5, -1, 4, 0, -1, 5, -1, 6, 2, -1, 5, -1, 7, -1, -1, -1, -1, 8,
                -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1};
        type7Drops = new short[]{116, 60, 61, 62, 0, 10, 30, 100};
        type9Actions = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 11,
                -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1, -1, 15, -1,
                -1, -1, -1, 5, 0, -1, 5, -1, 3, 2, -1, 5, -1, 4, 0, -1, 5, -1, 6, 2, -1, 5, -1, 7, -1, -1, -1, -1, 8,
                -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1};
        type9Drops = new short[]{116, 60, 73, 63, 0, 10, 30, 100};
        type10Actions = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 11,
                -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1, -1, 15, -1,
                -1, -1, -1, 5, 0, -1, 10, -1, 3, 2, -1, 8, -1, 4, 0, -1, 7, -1, 6, 2, -1, 10, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1};
        type10Drops = new short[]{67, 65, 66, 67, 0, 20, 200, 600};
        type11Actions = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 11,
                -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1, -1, 15, -1,
                -1, -1, -1, 5, 0, -1, 10, -1, 3, 2, -1, 8, -1, 4, 0, -1, 8, -1, 6, 2, -1, 6, -1, 7, -1, -1, -1, -1, 8,
                -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1};
        type11Drops = new short[]{116, 61, 102, 64, 0, 10, 30, 100};
        type12Actions = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 11,
                -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1, -1, 15, -1,
                -1, -1, -1, 5, 0, -1, 4, -1, 3, 2, -1, 8, -1, 4, 0, -1, 4, -1, 6, 2, -1, 8, -1, 7, -1, -1, -1, -1, 8,
                -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1};
        type12Drops = new short[]{116, 76, 103, 77, 0, 15, 30, 200};
        type13Actions = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 11,
                -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1, -1, 15, -1,
                -1, -1, -1, 5, 0, -1, 10, -1, 3, 2, -1, 7, -1, 4, 0, -1, 6, -1, 6, 2, -1, 6, -1, 7, -1, -1, -1, -1, 8,
                -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1};
        type13Drops = new short[]{116, 76, 77, 95, 0, 30, 1, 100};
        type14Actions = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 11,
                -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1, -1, 15, -1,
                -1, -1, -1, 5, 0, -1, 8, -1, 3, 2, -1, 5, -1, 4, 0, -1, 8, -1, 6, 2, -1, 6, -1, 7, -1, -1, -1, -1, 8,
                -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1};
        type14Drops = new short[]{116, 76, 85, 94, 0, 30, 1, 100};
        type15Actions = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 11,
                -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1, -1, 15, -1,
                -1, -1, -1, 5, 2, -1, 4, -1, 3, 2, -1, 5, -1, 4, 2, -1, 5, -1, 6, 2, -1, 5, -1, 7, -1, -1, -1, -1, 8,
                -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1};
        type15Drops = new short[]{116, 77, 85, 102, 0, 30, 1, 200};
        type16Actions = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 11,
                -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1, -1, 15, -1,
                -1, -1, -1, 5, 0, -1, 8, -1, 3, 2, -1, 10, -1, 4, 2, -1, 10, -1, 6, 2, -1, 13, -1, 7, -1, -1, -1, -1, 8,
                -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1};
        type16Drops = new short[]{116, 70, 72, 71, 0, 15, 30, 150};
        type17Actions = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 11,
                -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1, -1, 15, -1,
                -1, -1, -1, 5, 0, -1, 8, -1, 3, 2, -1, 10, -1, 4, 2, -1, 13, -1, 6, 2, -1, 10, -1, 7, -1, -1, -1, -1, 8,
                -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1};
        type17Drops = new short[]{116, 78, 104, 79, 0, 20, 30, 200};
        type18Actions = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 11,
                -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1, -1, 15, -1,
                -1, -1, -1, 5, 0, -1, 6, -1, 3, 0, -1, 7, -1, 4, 2, -1, 6, -1, 6, 2, -1, 7, -1, 7, -1, -1, -1, -1, 8,
                -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1};
        type18Drops = new short[]{116, 78, 80, 79, 0, 15, 30, 200};
        type19Actions = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 11,
                -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1, -1, 15, -1,
                -1, -1, -1, 5, 0, -1, 8, -1, 3, 2, -1, 10, -1, 4, 2, -1, 13, -1, 6, 2, -1, 10, -1, 7, -1, -1, -1, -1, 8,
                -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1};
        type19Drops = new short[]{78, 104, 103, 79, 0, 25, 30, 100};
        type20Actions = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 11,
                -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1, -1, 15, -1,
                -1, -1, -1, 5, 0, -1, 8, -1, 3, 0, -1, 6, -1, 4, 0, -1, 6, -1, 6, 0, -1, 6, -1, 7, -1, -1, -1, -1, 8,
                -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1};
        type20Drops = new short[]{116, 84, 82, 103, 0, 30, 30, 200};
        type21Actions = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 11,
                -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1, -1, 15, -1,
                -1, -1, -1, 5, 0, -1, 8, -1, 3, 0, -1, 6, -1, 4, 0, -1, 6, -1, 6, 0, -1, 6, -1, 7, -1, -1, -1, -1, 8,
                -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1};
        type21Drops = new short[]{116, 83, 103, 82, 0, 30, 30, 200};
        // Rows 12 to 14 of type 22 have column 2 set, so decide uses their reach for depth too,
        // and their column 4 of 102 plays a sound during the attack.
        type22Actions = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 11,
                -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1, -1, 15, -1,
                -1, -1, -1, 3, 0, -1, 10, 102, 6, 0, 1, 40, 102, 5, 0, 1, 50, 102, 4, 0, 1, 100, 102, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1};
        type22Drops = new short[]{116, 89, 90, 88, 0, 30, 30, 400};
        type23Actions = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 11,
                -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1, -1, 15, -1,
                -1, -1, -1, 5, 0, -1, 5, -1, 3, 0, -1, 15, -1, 4, 0, -1, 11, -1, 6, 0, -1, 11, -1, 7, -1, -1, -1, -1, 8,
                -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1};
        type23Drops = new short[]{116, 87, 86, 99, 0, 30, 30, 400};
        type24Actions = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 11,
                -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1, -1, 15, -1,
                -1, -1, -1, 5, 0, -1, 5, -1, 3, 0, -1, 7, -1, 4, 0, -1, 7, -1, 6, 0, -1, 7, -1, 7, -1, -1, -1, -1, 8,
                -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1};
        type24Drops = new short[]{116, 86, 104, 96, 0, 30, 30, 400};
        type25Actions = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 11,
                -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1, -1, 15, -1,
                -1, -1, -1, 5, 0, -1, 10, -1, 3, 0, -1, 10, -1, 4, 0, -1, 15, -1, 6, 0, -1, 20, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1};
        type25Drops = new short[]{115, 115, 115, 115, 0, 30, 30, 400};
        type26Actions = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 11,
                -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1, -1, 15, -1,
                -1, -1, -1, 5, 0, -1, 8, -1, 3, 0, -1, 10, -1, 4, 0, -1, 15, -1, 6, 0, -1, 18, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1};
        type26Drops = new short[]{66, 74, 75, 66, 0, 30, 30, 400};
        type27Actions = new byte[]{0, -1, -1, -1, 1, 1, -1, -1, -1, 1, 2, -1, -1, -1, 1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1, 11,
                -1, -1, -1, -1, 12, -1, -1, -1, -1, 13, -1, -1, -1, -1, 14, -1, -1, -1, -1, 15, -1, -1, -1, -1, 15, -1,
                -1, -1, -1, 5, 0, -1, 8, -1, 3, 0, -1, 10, -1, 4, 0, -1, 10, -1, 6, 0, -1, 8, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, 9, -1, -1, -1, -1, 9, -1, -1, -1, -1, 10, -1, -1, -1, -1};
        type27Drops = new short[]{65, 74, 65, 75, 0, 30, 30, 400};
        type4Actions = new byte[]{0, 2, -1, -1, 1, 0, 2, -1, -1, 1, 0, 2, -1, -1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 2, -1, -1, 1, 0, 2, -1, -1, 1, 0,
                2, -1, -1, 1, 0, 2, -1, -1, 1, -1, -1, -1, -1, -1, -1, -1, -1};
        // Weights must sum to at most 100, since rollDrop fills a 100-entry table from them.
        dropWeights = new byte[]{60, 10, 4, 4, 1};
    }

    /**
     * Copies the sprite's image ids into a fresh frames array once Game.loadSprite has filled
     * Game.sprites[spriteId].
     */
    public final void loadImages(int spriteId) {
        Game.loadSprite(spriteId);
        MapData sprite = Game.sprites[spriteId];
        frames = new short[sprite.imageIds.length];
        for (int i = 0; i < sprite.imageIds.length; i++) {
            if (frames == null) {
                Game.imageRefs[sprite.imageIds[i]]++;
            }
            frames[i] = (short) sprite.imageIds[i];
        }
    }

    /**
     * Reads one actor record in fixed order: an unused short, type, start animation, state, speed,
     * argument byte count, x, y, four trigger-box shorts, then the argument shorts; the caller
     * must pass a stream at the start of a record.
     */
    public final void load(DataInputStream stream, short id) throws Exception {
        slot = id;
        stream.readShort();
        type = stream.readUnsignedByte();
        // Type 28 is the generic player slot and becomes whichever player type Game.playerType
        // holds.
        if (type == 28 && Game.playerType != type) {
            type = (short) Game.playerType;
        }
        kind = Game.loadSprite(type);
        loadImages(type);
        int startAnim = stream.readUnsignedByte();
        state = stream.readInt();
        // Bit 0x100 marks a boss; checkHits uses Game.bossList to flag the last boss hit.
        if ((state & 0x100) != 0) {
            Game.bossList.add(this);
        }
        byte readByte;
        if ((readByte = stream.readByte()) != 10) {
            speed = readByte;
        }
        // The byte is halved, so a value of 8 reads four argument shorts.
        int argCount = stream.readByte() >> 1;
        posX = stream.readShort();
        // Home starts at the spawn point; homeH, homeY and height all take the y read here.
        homeX = (short) posX;
        posY = stream.readShort();
        homeH = (short) posY;
        height = posY;
        homeY = (short) height;
        // The trigger box lands in the shared Game.triggerBoxes at four shorts per id and is then
        // copied into bounds below.
        Game.triggerBoxes[id * 4] = stream.readShort();
        Game.triggerBoxes[id * 4 + 1] = stream.readShort();
        Game.triggerBoxes[id * 4 + 2] = stream.readShort();
        Game.triggerBoxes[id * 4 + 3] = stream.readShort();
        rawArgs = new short[argCount];
        for (int i = 0; i < argCount; i++) {
            rawArgs[i] = stream.readShort();
        }
        System.arraycopy(Game.triggerBoxes, id << 2, bounds, 0, 4);
        playAnim(startAnim, true, true);
        // Kind flag 2 gives a 1x1 body box, four units square once bodyBoxNow scales it by 4.
        if ((kind.flags & 2) != 0) {
            attackBox[0] = 0;
            attackBox[1] = 0;
            attackBox[2] = 1;
            attackBox[3] = 1;
        }
        action = 0;
        // Level 1 gives default stats here; setup later applies rawArgs[0] for monsters.
        setLevel(1);
    }

    /**
     * Builds an actor without a level record, with all arguments and the trigger box at -1; script
     * command 24 uses it with slot -1 for a dialogue portrait.
     */
    public final Actor create(int id, int type, int anim) {
        slot = (short) id;
        this.type = type;
        kind = Game.loadSprite(type);
        loadImages(type);
        rawArgs = new short[]{-1, -1, -1, -1};
        bounds = new short[]{-1, -1, -1, -1};
        playAnim(anim, true, true);
        if ((kind.flags & 2) != 0) {
            attackBox[0] = 0;
            attackBox[1] = 0;
            attackBox[2] = 1;
            attackBox[3] = 1;
        }
        prevAction = 0;
        action = 0;
        setLevel(1);
        return this;
    }

    /**
     * Slots below Game.fixedActorCount are level actors and only get state 20 (bits 16 and 4),
     * keeping their data; any other slot is wiped to defaults with state 84 so update and paint
     * skip it.
     */
    public final void reset() {
        if (slot < Game.fixedActorCount && slot >= 0) {
            state = 20;
            return;
        }
        table = null;
        prevAction = 0;
        action = 0;
        target = null;
        attacking = false;
        hasTarget = false;
        for (int i = 0; i < bounds.length; i++) {
            bounds[i] = 0;
            worldBounds[i] = 0;
            attackBox[i] = 0;
            areaBox[i] = 0;
        }
        slot = 0;
        timer = 0;
        counter = 0;
        type = 0;
        accelX = 0;
        accelZ = 0;
        accelY = 0;
        flags = 0;
        state = 84;
        owner = null;
        speed = 1;
        homeX = 0;
        homeH = 0;
        homeY = 0;
        rawArgs = null;
        phase = 0;
        active = false;
        clearStats();
        kind = null;
        frames = null;
        shadow = true;
        disabled = false;
        posX = 0;
        posY = 0;
        height = 0;
        velX = 0;
        velY = 0;
        velZ = 0;
    }

    public final boolean hasFlag(int mask) {
        if ((state & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Changing bit 0x10 or 0x40 calls Game.markDirty; writing state directly, as script command 33
     * does for bit 8, skips that call.
     */
    public final void setFlag(int mask, boolean on) {
        if (on) {
            state |= mask;
        } else {
            state &= ~mask;
        }
        if ((mask & 0x10) != 0 || (mask & 0x40) != 0) {
            Game.markDirty();
        }
    }

    /**
     * Reads one column of this actor's action row; table must be set first.
     */
    private int actionEntry(int row, int column) {
        return table[row * 5 + column];
    }

    /**
     * Direction from this actor toward other, ties counting as left and up: this at (100,50) and
     * other at (40,80) give DIR_LEFT|DIR_DOWN.
     */
    private byte relation(Actor other) {
        byte result = 0;
        if (posX >= other.posX) {
            result = DIR_LEFT;
        } else if (posX < other.posX) {
            result = DIR_RIGHT;
        }
        if (posY >= other.posY) {
            result |= DIR_UP;
        } else if (posY < other.posY) {
            result |= DIR_DOWN;
        }
        return result;
    }

    /**
     * A fresh game starts stats, quests and inventory and hands out the starting items; a map
     * change, same-map warp or save load keeps earlier stats instead.
     */
    private void initHero() {
        phase = 11;
        setAction((byte) 0);
        table = heroActions;
        attackBox[0] = -1;
        attackBox[1] = -1;
        attackBox[2] = 1;
        attackBox[3] = 1;
        Game.comboCount = 0;
        Game.comboHit = false;
        // changeMap sets mapChanged or sameMapWarp before the map reloads; all spawn fields are
        // cleared at the end so they apply once.
        if (!Game.mapChanged && !Game.sameMapWarp && !Game.getScreen().loadedFromSave) {
            hero = this;
            Game.initHeroStats();
            Game.initQuests();
            Game.clearInventory();
            Game.addItem(0, 1, true);
            Game.addItem(15, 1, true);
            Game.addItem(24, 1, true);
            Game.addItem(33, 1, true);
            Game.addItem(42, 1, true);
            Game.addItem(51, 1, true);
            Game.addItem(101, 15, true);
            Game.addItem(102, 5, true);
            level = 1;
            Game.updateHeroStats();
            refillHp();
            refillMp();
        } else {
            if (Game.spawnX != -1) {
                this.posX = Game.spawnX;
                posY = Game.spawnY;
                height = posY;
            }
            if (Game.getScreen().loadedFromSave) {
                level = Game.savedLevel;
                value = Game.savedHp;
                bonus = Game.savedMp;
                maxBonus = Game.savedMaxMp;
                maxValue = Game.savedMaxHp;
            } else {
                // hero still points at the previous hero actor here, which is why hero = this
                // comes only after these copies.
                level = hero.level;
                value = hero.value;
                bonus = hero.bonus;
                maxBonus = hero.maxBonus;
                maxValue = hero.maxValue;
            }
            // Facing passed to changeMap: true faces left.
            setFlag(1, Game.spawnFacing);
            if (Game.mapChanged) {
                // Entering a new map resets the best combo and restores full HP, while a same-map
                // warp keeps current HP.
                Game.bestCombo = 0;
                refillHp();
            }
            hero = this;
        }
        Game.sameMapWarp = false;
        Game.mapChanged = false;
        Game.spawnX = -1;
        Game.spawnY = -1;
    }

    /**
     * Turns held and released direction keys into flags, velocity and facing; every call in this
     * class passes force true, which ignores an open dialog, and a dead hero (bit 4) gets no
     * control.
     */
    public final void handleInput(boolean force) {
        if (!force && Game.getScreen().getDialog() != null || hasFlag(4)) {
            return;
        }
        // Key bits are 1 left, 2 right, 4 up, 8 down; horizontal speed comes from motion row 1 and
        // vertical from row 2 of the sprite.
        if (Game.isKeyHeld(1)) {
            flags &= ~DIR_RIGHT;
            flags |= DIR_LEFT;
            setFlag(1, true);
            // applyMotion negates velX because flags now holds DIR_LEFT.
            applyMotion(1);
            playAnim(1, false, true);
        } else if (Game.isKeyHeld(2)) {
            flags &= ~DIR_LEFT;
            flags |= DIR_RIGHT;
            setFlag(1, false);
            playAnim(1, false, true);
            applyMotion(1);
        }
        if (Game.isKeyHeld(4)) {
            flags &= ~DIR_DOWN;
            flags |= DIR_UP;
            applyMotion(2);
            playAnim(1, false, true);
        } else if (Game.isKeyHeld(8)) {
            flags &= ~DIR_UP;
            flags |= DIR_DOWN;
            applyMotion(2);
            playAnim(1, false, true);
        }
        // Releasing a key stops only that axis; the hero returns to idle only once no direction
        // bit is left.
        if (Game.isKeyReleased(4)) {
            flags &= ~DIR_UP;
            velY = 0;
            if (flags == 0) {
                setAction((byte) 0, false);
            }
        }
        if (Game.isKeyReleased(8)) {
            flags &= ~DIR_DOWN;
            velY = 0;
            if (flags == 0) {
                setAction((byte) 0, false);
            }
        }
        if (Game.isKeyReleased(1)) {
            flags &= ~DIR_LEFT;
            velX = 0;
            if (flags == 0) {
                setAction((byte) 0, false);
            }
        }
        if (Game.isKeyReleased(2)) {
            flags &= ~DIR_RIGHT;
            velX = 0;
            if (flags == 0) {
                setAction((byte) 0, false);
            }
        }
        // Key 16 starts the attack numbered by phase and skips the hotkeys this tick.
        if (Game.isKeyPressed(16)) {
            setAction(phase);
            return;
        }
        handleHotkeys();
    }

    // Skill and quick-slot hotkeys
    private static void handleHotkeys() {
        // Keys 128 and 256 both use skill 0; each branch ends the method, so at most one hotkey
        // acts per tick.
        if (Game.isKeyPressed(128)) {
            Game.useSkill(0);
            return;
        }
        if (Game.isKeyPressed(256)) {
            Game.useSkill(0);
            return;
        }
        if (Game.isKeyPressed(512)) {
            Game.useSkill(1);
            return;
        }
        if (Game.isKeyPressed(1024)) {
            Game.useSkill(2);
            return;
        }
        if (Game.isKeyPressed(2048)) {
            Game.useSkill(3);
            return;
        }
        // Quick-slot keys clear key state first; a slot value of 0 or less is empty and does
        // nothing.
        if (Game.isKeyPressed(4096)) {
            Game.resetKeys();
            if (Game.quickSlots[0] > 0) {
                Game.useItem(Game.items[Game.quickSlots[0]]);
                return;
            }
        } else if (Game.isKeyPressed(8192)) {
            Game.resetKeys();
            if (Game.quickSlots[1] > 0) {
                Game.useItem(Game.items[Game.quickSlots[1]]);
            }
        }
    }

    /**
     * Hero tick in this order: take pending hits, reward hits landed, run the combo timer, apply a
     * hit taken, level up, then run the action state machine and move.
     */
    private void stepHero() {
        // During a cutscene the hero neither moves nor takes hits.
        if (Game.inCutscene) {
            return;
        }
        checkHits();
        // attacking is set by the victim's checkHits; the 5 MP is paid and the flag cleared only
        // on a tick where the animation has finished, while the combo timer is held at 0 until
        // then.
        if (attacking) {
            Game.comboTimer = 0;
            Game.comboActive = true;
            if (active) {
                addMp(5);
                attacking = false;
            }
        }
        if (Game.comboHit) {
            Game.comboHit = false;
            Game.comboCount++;
            Game.getScreen().comboDisplay.show(2, true);
            if (Game.comboCount > Game.bestCombo) {
                Game.bestCombo = Game.comboCount;
            }
        }
        // A combo lapses after more than 15 ticks without a landed hit; each landed hit resets the
        // timer above.
        if (Game.comboActive) {
            Game.comboTimer++;
            if (Game.comboTimer > 15) {
                Game.comboCount = 0;
                Game.comboActive = false;
                Game.comboTimer = 0;
            }
            // Each finished animation during a combo moves phase along 11, 12, 13 and back to 11,
            // so the next attack key plays the next step.
            if (active) {
                if (phase + 1 > 13) {
                    phase = 11;
                } else {
                    phase++;
                }
            }
        }
        Game.tickCombo();
        if (hasTarget) {
            // Hits from actors this hero owns, such as its own effects, are ignored.
            if (target.owner != this) {
                phase = 11;
                if (target.table != null) {
                    // The hit type in column 1 of the attacker's current action row decides the
                    // reaction.
                    byte hitType = target.table[target.action * 5 + 1];
                    // The hero turns to face the attacker.
                    flags = target.hasFlag(1) ? DIR_RIGHT : DIR_LEFT;
                    setFlag(1, !target.hasFlag(1));
                    int airborne;
                    // Already airborne (actions 3, 4 or 5) any hit relaunches with 3; on the
                    // ground type 3 knocks down with 5, type 2 launches with 3, type 1 gives 16
                    // and any other 15.
                    if ((airborne = action != 5 && action != 3 && action != 4 ? 0 : 1) == 0) {
                        if (hitType == 3) {
                            setAction((byte) 5);
                            velX = 0;
                        } else if (hitType != 2) {
                            if (hitType == 1) {
                                setAction((byte) 16);
                            } else {
                                setAction((byte) 15);
                            }
                        } else {
                            setAction((byte) 3);
                        }
                    } else {
                        setAction((byte) 3);
                    }
                } else {
                    setAction((byte) 3);
                }
                // dealDamage takes the attacker first; here target is the attacker and this the
                // victim.
                dealDamage(target, this);
                Game.comboCount = 0;
                counter = 0;
                timer = 0;
                checkDeath();
                // A fatal hit always ends in action 3, whatever reaction was chosen above.
                if (hasFlag(4)) {
                    setAction((byte) 3);
                }
            }
            hasTarget = false;
            target = null;
        }
        levelUp();
        if (cooldown > 0) {
            cooldown--;
        }
        // Idle: stop horizontal and vertical motion and read input, which may change the action
        // before the switch below.
        if (action == 0) {
            velZ = 0;
            velX = 0;
            handleInput(true);
        }
        switch (action) {
            case 0:
                break;
            case 1:
            case 2:
                handleInput(true);
                break;
            case 3:
            case 5:
                // Actions 3 and 5 are airborne; landing moves to 4, another airborne phase that
                // lands into 7 (getting up).
                if (height >= posY && velZ > 0) {
                    height = posY;
                    setAction((byte) 4);
                }
                break;
            case 4:
                if (height >= posY && velZ > 0) {
                    height = posY;
                    setAction((byte) 7);
                }
                break;
            case 6:
                if (active) {
                    setAction((byte) 0);
                }
                break;
            case 7:
                // Getting up clears the hit stack; when it ends a dead hero goes to 8, otherwise
                // gets 10 ticks of hit immunity through cooldown and plays 6.
                this.stage = 0;
                if (active) {
                    if (hasFlag(4)) {
                        setAction((byte) 8);
                        break;
                    }
                    cooldown = 10;
                    setAction((byte) 6);
                }
                break;
            case 8:
                if (active) {
                    // The end of action 8 sets the screen's game-over flag, which stops every
                    // actor's update.
                    Game.getScreen().gameOver = true;
                }
                break;
            case 11:
            case 12:
            case 13:
            case 14:
                // Lunge: stateTable row phase - 11 gives velX per animation step, mirrored when
                // facing left, so phase 12 at step 2 moves 8; steps past the row keep the last
                // velocity.
                if (animStep() < stateTable[phase - 11].length) {
                    velX = (short) stateTable[phase - 11][animStep()];
                    if (hasFlag(1)) {
                        velX = (short) -velX;
                    }
                }
                // During action 13 the skill and quick-slot keys can cut in while the animation
                // plays.
                if (action == 13) {
                    if (active) {
                        setAction((byte) 0);
                        handleInput(true);
                        break;
                    }
                    handleHotkeys();
                    break;
                }
                if (active) {
                    setAction((byte) 0);
                    handleInput(true);
                }
                break;
            case 15:
            case 16:
                if (active) {
                    setAction((byte) 0);
                }
                break;
            case 17:
                if (active) {
                    setAction((byte) 0);
                }
                break;
            case 18:
                if (active) {
                    setAction((byte) 0);
                }
                break;
            case 19:
                // dirty is true only on the step where action 19 was just entered, so its effect
                // spawns once: type 30 spawns 46, 31 spawns 47, 32 spawns 48, and type 29 turns on
                // chasing until the animation ends.
                if (dirty) {
                    if (type == 30) {
                        spawnType46(this);
                    } else if (type == 31) {
                        spawnType47(this);
                    } else if (type == 32) {
                        spawnType48(this);
                    } else if (type == 29) {
                        chasing = true;
                    }
                }
                if (active) {
                    if (type == 29) {
                        chasing = false;
                    }
                    setAction((byte) 0);
                }
                break;
            case 20:
                {
                    // Knock-back speeds per animation step, mirrored by facing like the lunge.
                    byte[] pushback = {0, 0, 0, 2, 1};
                    if (animStep() < pushback.length) {
                        velX = (short) pushback[animStep()];
                        if (hasFlag(1)) {
                            velX = (short) -velX;
                        }
                    }
                    if (active) {
                        setAction((byte) 0);
                    }
                    break;
                }
            case 21:
                if (active) {
                    setAction((byte) 0);
                }
                break;
            default:
                if (active) {
                    setAction((byte) 0);
                }
                break;
        }
        moveClamp();
    }

    /**
     * Starts a scripted scene: wakes this actor (bit 8), makes attacker the cutscene owner, snaps
     * the camera to focus, selects the group that contains this slot and stops every member of
     * every group.
     */
    private void startCutscene(Actor attacker, Actor focus) {
        setFlag(8, false);
        Game.cutsceneActor = attacker;
        Game.inCutscene = true;
        if (focus != null) {
            Game.cameraTarget = focus;
            Game.getScreen().moveCameraX(Game.cameraTarget.posX, 0, 0, true);
            Game.getScreen().moveCameraY(Game.cameraTarget.posY, 0, 0, true);
            Game.getScreen().updateCamera();
        }
        // This actor's motion is zeroed on every inner pass; members are looked up by id through
        // Game.findActor.
        for (int group = 0; group < Game.groupCount; group++) {
            for (int member = 0; member < Game.groupSizes[group]; member++) {
                if (Game.groupMembers[group][member] == slot && Game.currentGroup != group) {
                    Game.currentGroup = group;
                }
                accelZ = 0;
                velZ = 0;
                velY = 0;
                velX = 0;
                Actor other = Game.findActor(Game.groupMembers[group][member]);
                other.accelZ = 0;
                other.velZ = 0;
                other.velY = 0;
                other.velX = 0;
            }
        }
    }

    /**
     * Lobs a projectile from 40 units above the caster toward targetX with velZ -18 and gravity 3;
     * velX is the distance divided by 18, plus 4, so a target 360 units away gives 24 per tick,
     * mirrored when the caster faces left.
     */
    private static void spawnBurst(Actor caster, int type, int anim, int targetX) {
        Actor shot;
        (shot = Game.spawnActor(type, anim, caster)).level = caster.level;
        shot.posX = caster.posX;
        shot.height = caster.height - 40;
        shot.posY = caster.posY;
        shot.homeX = (short) caster.posX;
        shot.homeH = (short) (caster.height - 40);
        shot.homeY = (short) caster.posY;
        shot.table = shotActions;
        shot.setAction((byte) 11);
        shot.playAnim(anim, true, true);
        shot.activate();
        int distance = targetX - shot.posX;
        shot.velZ = -18;
        shot.velX = (short) (Math.abs(distance / -shot.velZ) + 4);
        shot.accelZ = 3;
        shot.setLevel(caster.level);
        shot.setFlag(1, caster.hasFlag(1));
        if (shot.hasFlag(1)) {
            shot.velX = (short) -shot.velX;
        }
        // Type 43 does not fly; it is placed on the hero with no horizontal speed.
        if (shot.type == 43) {
            shot.velX = 0;
            shot.copyPosition(hero);
        }
    }

    /**
     * Projectile tick: animation 0 is the flight; on a hit or on touching the ground it switches
     * to the next animation and stops, and once that one ends the shot is removed, while type 43
     * switches only when its first animation ends. Motion is integrated here without tile or
     * screen checks.
     */
    private void stepShot() {
        if (getState() == 0) {
            if (type == 43) {
                if (active) {
                    playAnim(getState() + 1, true, true);
                }
            } else if (attacking || height == posY) {
                playAnim(getState() + 1, true, true);
                accelZ = 0;
                velZ = 0;
                velX = 0;
            }
        } else if (active) {
            remove();
        }
        velX += accelX;
        posX += velX;
        velZ += accelZ;
        height += velZ + velY;
        posY += velY;
        // Landing clamp, as in moveClamp.
        if (height >= posY && velZ > 0) {
            height = posY;
        }
    }

    /**
     * Monster tick: apply any pending hit, then run AI and the action state machine in stepAttack.
     */
    private void stepMonster() {
        checkHits();
        if (attacking && active) {
            attacking = false;
        }
        if (hasTarget) {
            // An attacker without a table counts as hit type 1.
            byte hitType = target.table != null ? target.table[target.action * 5 + 1] : (byte) 1;
            // Tables with animations for actions 15 and 16 get the full set of reactions; the
            // others use the simpler branch below.
            if (actionEntry(15, 0) != -1 && actionEntry(16, 0) != -1) {
                flags = target.hasFlag(1) ? DIR_RIGHT : DIR_LEFT;
                // Faces the attacker: bit 1 is set when the attacker stands to the left.
                setFlag(1, target.posX < posX);
                dealDamage(target, this);
                checkDeath();
                // Airborne means a launch or fall action is playing or height differs from posY.
                int airborne = action != 5 && action != 3 && action != 4 && height == posY ? 0 : 1;
                if (hasFlag(4)) {
                    this.stage++;
                    setAction((byte) 3);
                } else if (airborne != 0) {
                    // A type 3 hit in the air slams the monster down and takes one off the hit
                    // stack; other air hits juggle it and add one.
                    if (hitType == 3) {
                        if (this.stage > 0) {
                            this.stage--;
                        }
                        setAction((byte) 5);
                    } else {
                        this.stage++;
                        setAction((byte) 3);
                    }
                } else if (hitType == 2) {
                    // motionOf(...)[2] is the velZ of the launch animation; when it has no
                    // vertical speed the monster flinches with 16 instead, as for the hero's type
                    // 2 finisher on such a monster.
                    if (motionOf(actionEntry(3, 0))[2] == 0) {
                        setAction((byte) 16);
                    } else {
                        setAction((byte) 3);
                    }
                } else if (hitType == 3) {
                    if (motionOf(actionEntry(5, 0))[2] == 0) {
                        setAction((byte) 16);
                    } else {
                        setAction((byte) 5);
                    }
                } else if (hitType == 1) {
                    setAction((byte) 16);
                } else if (hitType == 4) {
                    setAction((byte) 17);
                    if (velX < 0) {
                        accelX = -3;
                    } else {
                        accelX = 3;
                    }
                } else {
                    setAction((byte) 15);
                }
            } else {
                dealDamage(target, this);
                checkDeath();
                // Here a grounded monster hit by any type but 3 keeps its action; a type 3 hit
                // knocks it down with 5 and an air hit relaunches it with 3.
                int airborne = action != 5 && action != 3 && action != 4 && height == posY ? 0 : 1;
                if (hasFlag(4)) {
                    this.stage++;
                    setAction((byte) 3);
                } else if (airborne == 0 && hitType != 3) {
                    if (hitType == 3) {
                        setAction((byte) 3);
                    }
                } else if (hitType == 3) {
                    this.stage++;
                    setAction((byte) 5);
                } else {
                    this.stage++;
                    setAction((byte) 3);
                }
            }
            hasTarget = false;
            target = null;
        }
        stepAttack();
    }

    /**
     * Marks death and plays the launch action, which lands through 4 and 7 into the death
     * handling.
     */
    public final void kill() {
        setFlag(4, true);
        setAction((byte) 3);
    }

    /**
     * Revives: idle action, clears bits 64, 16 and 4, and full HP and MP.
     */
    private void respawn() {
        setAction((byte) 0);
        setFlag(84, false);
        refillHp();
        refillMp();
    }

    /**
     * Spawns a type-2 spark at the given point; activate then lets initHitEffect choose its real
     * animation.
     */
    private static Actor spawnHitEffect(Actor source, int x, int height, int y) {
        Actor effect;
        (effect = Game.spawnActor(2, 6, source)).posX = x;
        effect.height = height;
        effect.posY = y;
        effect.activate();
        return effect;
    }

    /**
     * Picks the spark animation from the attack that caused it; owner.target still holds the actor
     * that hit the owner while dealDamage runs. Hero actions 11, 12, 13 or 14, 20, 19 and 21 map
     * to animations 0, 1, 2, 3, 4 and 5, anything else to 6, and with no target the animation
     * stays unchanged.
     */
    private void initHitEffect() {
        flags |= owner.hasFlag(1) ? DIR_LEFT : DIR_RIGHT;
        setFlag(1, owner.hasFlag(1));
        if (owner.target != null) {
            byte hitAction = owner.target.action;
            if (owner.target == hero) {
                if (hitAction == 11) {
                    setPhase(0, true);
                    return;
                }
                if (hitAction == 12) {
                    setPhase(1, true);
                    return;
                }
                if (hitAction == 13) {
                    setPhase(2, true);
                    return;
                }
                if (hitAction == 14) {
                    setPhase(2, true);
                    return;
                }
                if (hitAction == 20) {
                    setPhase(3, true);
                    return;
                }
                if (hitAction == 19) {
                    setPhase(4, true);
                    return;
                }
                if (hitAction == 21) {
                    setPhase(5, true);
                    return;
                }
                setPhase(6, true);
                return;
            }
            setPhase(6, true);
        }
    }

    /**
     * A spark lives for one play of its animation.
     */
    private void stepEffect() {
        if (active) {
            setFlag(68, true);
        }
    }

    /**
     * Spawns a type-3 number showing amount, reusing hasTarget as the critical flag read by paint.
     * It sits on the victim unless the victim's kind has flag 4 and its current body edge lies
     * more than 80 units away, in which case it goes 30 units ahead of the hero; it is then moved
     * 10 down and drawn 46 above its ground y, and a spark spawns at the same point.
     */
    private static Actor spawnDamageNumber(Actor source, int amount, boolean critical) {
        Actor number;
        (number = Game.spawnActor(3, 0, source)).value = amount;
        number.hasTarget = critical;
        number.activate();
        // Edges 0 and 2 are the x edges of the owner's current frame body box, measured from its
        // position.
        int offsetX = number.owner.bodyOffset(0, false);
        int offsetY = number.owner.bodyOffset(2, false);
        if (offsetX < 0) {
            offsetX = -offsetX;
        }
        if (offsetY < 0) {
            offsetY = -offsetY;
        }
        if (offsetX <= 80 && offsetY <= 80 || (number.owner.kind.flags & 4) == 0) {
            number.copyPosition(number.owner);
        } else {
            number.copyPosition(hero);
            if (hero.hasFlag(1)) {
                number.posX -= 30;
            } else {
                number.posX += 30;
            }
        }
        number.flags |= number.owner.hasFlag(1) ? DIR_LEFT : DIR_RIGHT;
        number.setFlag(1, number.owner.hasFlag(1));
        number.posY += 10;
        number.height = number.posY - 46;
        // Restarts the current animation and reapplies its motion row.
        number.setPhase(number.getState(), true);
        spawnHitEffect(number.owner, number.posX, number.height, number.posY);
        return number;
    }

    /**
     * Shows animation 0 for 2 ticks, then animation 1 with its digit image taken from frames[1]; 6
     * ticks later the number removes itself. counter is raised by update before this runs.
     */
    private void stepDamageNumber() {
        switch (getState()) {
            case 0:
                if (counter == 2) {
                    setPhase(1, true);
                    counter = 0;
                }
                break;
            case 1:
                frames[0] = frames[1];
                if (counter == 6) {
                    setFlag(68, true);
                    counter = 0;
                }
                break;
            default:
                break;
        }
        moveClamp();
    }

    /**
     * Type 4 uses its own table and a fixed level 40.
     */
    private void setupType4() {
        table = type4Actions;
        setAction((byte) 11);
        setLevel(40);
    }

    private void activateType4() {
        setAction((byte) 11);
    }

    /**
     * Type 4 has no AI: it can be hit and moves only by its current motion.
     */
    private void stepType4() {
        checkHits();
        moveClamp();
    }

    /**
     * Stores spawn point and facing for initHero and switches screen state: maps 6 and above leave
     * play through state 4, another valid map sets mapChanged, and the same map or a negative id
     * warps to entrance within the current map.
     */
    private static void changeMap(short map, short entrance, int x, int y, boolean facing) {
        Game.spawnX = x;
        Game.spawnY = y;
        Game.nextEntrance = entrance;
        Game.nextMap = map;
        Game.spawnFacing = facing;
        Game.resetKeys();
        if (map >= 6) {
            Game.setPlaying(false);
            Game.getScreen().changeState(4, 7, (Object[]) null);
            return;
        }
        if (Game.currentMap != map && map >= 0) {
            Game.mapChanged = true;
            Game.getScreen().changeState(10, 7, (Object[]) null);
            return;
        }
        Game.entrance = entrance;
        Game.sameMapWarp = true;
        Game.getScreen().changeState(10, 7, (Object[]) null);
    }

    /**
     * Starts action newAction from its table row, restarting the row's animation (or continuing it
     * when restart is false and it already plays) and applying its motion. Negative actions, a
     * null table or a row whose animation is -1 are ignored, so the current action continues.
     */
    private void setAction(byte newAction, boolean restart) {
        if (newAction >= 0 && table != null) {
            byte anim;
            if ((anim = table[newAction * 5 + 0]) >= 0) {
                // counter restarts so per-action timings count from the start; prevAction keeps
                // the action being left, which setAttack and decide read.
                counter = 0;
                prevAction = action;
                setPhase(anim, restart);
                boolean loop;
                // Attack rows keep sound data in column 4, so they never loop.
                if (newAction >= 11 && newAction <= 14) {
                    loop = false;
                } else {
                    if (table[newAction * 5 + 4] == 1) {
                        loop = true;
                    } else {
                        loop = false;
                    }
                }
                shadow = loop;
                action = newAction;
                // Clearing sensor lets the new action hit actors struck by the previous one.
                sensor.clear();
            }
            return;
        }
    }

    public final void setAction(byte newAction) {
        setAction(newAction, true);
    }

    /**
     * Plays anim and reapplies its motion row whenever it restarts or changes; continuing the same
     * animation without restart keeps the current velocities.
     */
    public final void setPhase(int anim, boolean restart) {
        boolean changed = getState() != anim;
        playAnim(anim, restart, true);
        if (restart || changed) {
            applyMotion(anim);
        }
    }

    /**
     * Loads velocities from the five-byte row of kind.frameFlags for anim: a mask, then velX,
     * velY, velZ and accelZ, each applied only when its mask bit (1, 2, 4, 8) is set. velX is
     * negated when moving or facing left and velY when moving up, so mask 3 with velX 6 and velY 2
     * gives -6 and -2 for an actor heading up and left; accelX is always cleared.
     */
    private void applyMotion(int anim) {
        byte[] motions = kind.frameFlags;
        int base = anim * 5;
        byte mask;
        if (((mask = motions[0 + base]) & 1) != 0) {
            velX = (short) motions[1 + base];
            if ((flags & DIR_LEFT) != 0 || hasFlag(1)) {
                velX = (short) -velX;
            }
        }
        if ((mask & 2) != 0) {
            velY = (short) motions[2 + base];
        }
        if ((mask & 4) != 0) {
            velZ = (short) motions[3 + base];
        }
        if ((mask & 8) != 0) {
            accelZ = (short) motions[4 + base];
        }
        if ((flags & DIR_UP) != 0 && (mask & 2) != 0) {
            velY = (short) -velY;
        }
        accelX = 0;
    }

    /**
     * Raw velX, velY, velZ and accelZ of an animation's motion row, ignoring the mask and
     * direction; a new array on each call.
     */
    private byte[] motionOf(int anim) {
        byte[] motions = kind.frameFlags;
        int base = anim * 5;
        return new byte[]{motions[1 + base], motions[2 + base], motions[3 + base], motions[4 + base]};
    }

    // Looks for an attacker whose hit box touches this actor
    private void checkHits() {
        for (int i = 0; i < Game.actorCount; i++) {
            Actor other;
            // A hit is considered only when the other actor is within 176 x and 208 y, this
            // actor's hit stack is below 8, it is not getting up (action 7), and the other's hit
            // box overlaps this actor's hurt box.
            if (withinRange((other = Game.actors[i]).posX, other.posY, posX, posY, 176, 208) && this.stage < 8 && action != 7
                    && boxesOverlap(other.hitBoxNow(other.hasFlag(1)), hurtBoxNow(hasFlag(1)))) {
                // An attacker that already hit this actor during its current action ends the scan,
                // even if a later actor could still hit.
                if (other.sensor.indexOf(this) != -1) {
                    return;
                }
                // Also required: no self hits or hits between an actor and its owner, this actor
                // not suspended (8) or hit-proof (16) and its kind carrying flag 8; the attack
                // ignores lanes, shares the lane or is friendly; not both kinds have flag 4, nor a
                // flag-4 attacker against an actor owned by a flag-4 kind; cooldown is 0 and no
                // hit is pending.
                if (other != this && other.owner != this && owner != other && !hasFlag(8) && !hasFlag(16) && (kind.flags & 8) != 0
                        && (other.table != null && other.actionEntry(other.action, 2) == 1 || sameLane(other) || other.friendly)
                        && ((other.kind.flags & 4) == 0 || (kind.flags & 4) == 0) && (owner == null || (owner.kind.flags & 4) == 0 || (other.kind.flags & 4) == 0)
                        && cooldown == 0 && !hasTarget) {
                    hasTarget = true;
                    this.target = other;
                    // Chasing attackers do not record the victim, so they can hit it again on a
                    // later tick.
                    if (!other.chasing) {
                        other.sensor.add(this);
                    }
                    if (Game.bossList.indexOf(this) != -1) {
                        for (int j = 0; j < Game.bossList.size; j++) {
                            ((Actor) Game.bossList.elementAt(j)).flagged = false;
                        }
                        flagged = true;
                    }
                    if (other == hero) {
                        Game.comboHit = true;
                    }
                    // Tells the attacker it landed a hit; stepHero uses this to give the hero MP
                    // and keep a combo going.
                    other.attacking = true;
                    return;
                }
            }
        }
    }

    /**
     * Back to waiting for the hero (aiMode 0) with counter zeroed.
     */
    private void setIdle() {
        counter = 0;
        aiMode = 0;
    }

    /**
     * Right after getting up (prevAction 6) the monster picks an attack at once with counter 8;
     * otherwise it winds up in aiMode 1 until counter reaches 10.
     */
    private void setAttack() {
        if (prevAction == 6) {
            counter = 8;
            chooseAttack();
            return;
        }
        counter = 0;
        aiMode = 1;
    }

    /**
     * Walking home (aiMode 5) starts only once an attack has been chosen at least once; while
     * pendingAction is -1 nothing changes.
     */
    private void setRetreat() {
        if (pendingAction != -1) {
            counter = 0;
            aiMode = 5;
        }
    }

    /**
     * Rolls 0 to 99: below 50 gives 11, below 80 gives 12, below 95 gives 13 and the rest 14, so
     * 50, 30, 15 and 5 percent.
     */
    private void chooseAttack() {
        aiMode = 2;
        counter = 0;
        pendingAction = 11;
        int roll;
        if ((roll = Game.random(0, 99)) < 50) {
            pendingAction = 11;
            return;
        }
        if (roll < 80) {
            pendingAction = 12;
            return;
        }
        if (roll < 95) {
            pendingAction = 13;
            return;
        }
        if (roll < 100) {
            pendingAction = 14;
        }
    }

    private void doAttack() {
        setAction(pendingAction, true);
        aiMode = 3;
    }

    private void setChase() {
        counter = 0;
        aiMode = 6;
    }

    /**
     * True when within 15 units of home on both axes; 20 units to the right fails.
     */
    private boolean nearHome() {
        int dx = posX - homeX;
        int dy = posY - homeY;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        if (dy < 16 && dx < 16) {
            return true;
        }
        return false;
    }

    private Actor findSpecial() {
        // Scans the whole actors array, not only the first actorCount entries, and returns the
        // first match.
        for (int i = 0; i < Game.actors.length; i++) {
            // A type 33 summon counts only while it plays animation 1, its pull.
            if (Game.actors[i] != null && Game.actors[i].type == 33 && Game.actors[i].getState() == 1) {
                return Game.actors[i];
            }
        }
        return null;
    }

    /**
     * Monster AI, run only while the action is 0, 1 or 2 (idle or walking): it moves between
     * aiMode states, starts attacks and sets walk timers. Type 22 follows its own pattern; every
     * other monster uses the aiMode chain further down.
     */
    private void decide() {
        if (action == 0 || action == 1 || action == 2) {
            if (type == 22) {
                if (aiMode == 0) {
                    // Type 22 decides every 16 ticks of idling: below 4 waits again, below 60 uses
                    // 11 while a type-33 summon pulls and 13 otherwise, below 80 uses 12, below 85
                    // uses 11, and the rest 14.
                    if (counter == 16) {
                        Actor special = findSpecial();
                        int roll;
                        if ((roll = Game.random(0, 99)) < 4) {
                            counter = 0;
                            return;
                        }
                        if (roll < 60) {
                            if (special != null) {
                                pendingAction = 11;
                            } else {
                                pendingAction = 13;
                            }
                        } else if (roll < 80) {
                            pendingAction = 12;
                        } else if (roll < 85) {
                            pendingAction = 11;
                        } else if (roll < 100) {
                            pendingAction = 14;
                        }
                        counter = 0;
                        setAction(pendingAction, true);
                        return;
                    }
                } else if (aiMode == 6) {
                    // With bit 1 set it moves right until past maxX + 150, otherwise left until
                    // below -150, at 4 units a tick; then it uses 13 unless a summon pulls or 13
                    // was just used, and once counter reaches 4 it uses 14 and heads home.
                    if (hasFlag(1)) {
                        if (this.posX < Game.getScreen().maxX + 150) {
                            this.posX += 4;
                            return;
                        }
                        if (findSpecial() == null && prevAction != 13) {
                            setAction((byte) 13, true);
                            return;
                        }
                        if (counter >= 4) {
                            setAction((byte) 14, true);
                            setRetreat();
                            return;
                        }
                    } else {
                        if (this.posX > -150) {
                            this.posX -= 4;
                            return;
                        }
                        if (findSpecial() == null && prevAction != 13) {
                            setAction((byte) 13, true);
                            return;
                        }
                        if (counter >= 4) {
                            setAction((byte) 14, true);
                            setRetreat();
                            return;
                        }
                    }
                } else if (aiMode == 5) {
                    // Walks back toward homeX at 4 a tick, then idles with counter 3.
                    if (hasFlag(1)) {
                        if (this.posX > homeX) {
                            this.posX -= 4;
                            return;
                        }
                        setIdle();
                        counter = 3;
                        return;
                    }
                    if (this.posX < homeX) {
                        this.posX += 4;
                        return;
                    }
                    setIdle();
                    counter = 3;
                }
                return;
            }
            if (aiMode == 0) {
                // The hero counts as sighted within 156 x and 208 y of home, not of the monster.
                if (withinRange(homeX, homeY, hero.posX, hero.posY, 156, 208)) {
                    setAttack();
                } else if (!nearHome()) {
                    setRetreat();
                }
            } else if (aiMode == 1) {
                if (counter == 10) {
                    chooseAttack();
                }
            } else if (aiMode == 2) {
                int dx = hero.posX - this.posX;
                if (dx < 0) {
                    dx = -dx;
                }
                // reach is column 3 times 10; depth equals reach when column 2 is 1, else 12, so
                // type 6 attack 11 reaches 300 by 12.
                int reach = actionEntry(pendingAction, 3) * 10;
                int depth = actionEntry(pendingAction, 2) == 1 ? reach : 12;
                int roll = Game.random(0, 99);
                // In range: 80 percent attack, except that when the hero is within 30 by 12 a
                // fifth of those become an 8-tick walk away; the other 20 percent walk toward the
                // hero for a distance-based time, turned away 30 percent of the time.
                if (isNear(hero, reach, depth)) {
                    if (roll < 80) {
                        int dodgeRoll = Game.random(0, 99);
                        if (isNear(hero, 30, 12) && dodgeRoll < 20) {
                            flags = relation(hero);
                            flags ^= 0xf;
                            startCooldown(8);
                            counter = 0;
                        } else {
                            doAttack();
                        }
                    } else {
                        flags = relation(hero);
                        // A walk speed of 0 is replaced by 4 so the division below is never by
                        // zero.
                        byte[] motion;
                        (motion = motionOf(actionEntry(1, 0)))[0] = motion[0] == 0 ? (byte) 4 : motion[0];
                        if (Game.random(0, 99) < 30) {
                            flags ^= 0xf;
                        }
                        startCooldown(dx / motion[0]);
                        setChase();
                    }
                } else {
                    // Out of range: when the hero is close, rolls below 20 walk 4 ticks, away a
                    // fifth of the time and otherwise keeping the current direction; other rolls
                    // below 90 walk toward the hero and the rest idle.
                    int moveRoll = Game.random(0, 99);
                    if (isNear(hero, 30, 12) && moveRoll < 20) {
                        if (Game.random(0, 99) < 20) {
                            flags ^= 0xf;
                            startCooldown(4);
                        } else {
                            startCooldown(4);
                        }
                    } else if (moveRoll < 90) {
                        flags = relation(hero);
                        byte step;
                        byte stepSize = (step = motionOf(actionEntry(1, 0))[0]) == 0 ? (byte) 4 : step;
                        // travel is the distance in walk steps; when dx is at least 40 it is
                        // divided by a random 2 to 6, so 200 units at step 4 gives 50 ticks, or 10
                        // with a roll of 5.
                        int travel = Game.distance(hero.posX, hero.posY, this.posX, posY) / stepSize;
                        if (Game.random(0, 99) < 30) {
                            // 30 percent of approaches flip the vertical direction.
                            flags ^= DIR_UP | DIR_DOWN;
                        }
                        if (dx < 40) {
                            startCooldown(travel);
                        } else {
                            startCooldown(travel / Game.random(2, 6));
                        }
                        setChase();
                    } else {
                        setIdle();
                    }
                }
            } else if (aiMode == 3) {
                // aiMode 3 and 4 wait for the action to return to idle.
                if (action == 0) {
                    setIdle();
                }
            } else if (aiMode == 4) {
                if (action == 0) {
                    setIdle();
                }
            } else if (aiMode == 5) {
                boolean sighted;
                if (sighted = withinRange(homeX, homeY, hero.posX, hero.posY, 156, 208)) {
                    setIdle();
                } else if (!nearHome()) {
                    if (action != 1) {
                        setAction((byte) 1);
                    }
                    // Step sizes: x uses the current animation's velX and y the velY of action 2's
                    // animation; each axis stops once within one step of home.
                    byte[] motion = motionOf(getState());
                    byte stepY = motionOf(actionEntry(2, 0))[1];
                    if (this.posX > homeX + motion[0]) {
                        velX = (short) -motion[0];
                    } else if (this.posX < homeX - motion[0]) {
                        velX = (short) motion[0];
                    } else {
                        velX = 0;
                    }
                    if (posY - stepY > homeY) {
                        velY = (short) -stepY;
                    } else if (posY + stepY < homeY) {
                        velY = (short) stepY;
                    } else {
                        velY = 0;
                    }
                } else {
                    setAction((byte) 0);
                    timer = 0;
                    setIdle();
                }
            } else if (aiMode == 6) {
                // The walk lasts timer ticks and keeps going one tick at a time while the hero
                // stays within 10 units.
                timer--;
                if (timer <= 0) {
                    if (isNear(hero, 10, 10)) {
                        timer++;
                    } else {
                        setAction((byte) 0);
                        timer = 0;
                        setIdle();
                    }
                }
            }
        }
        // Monsters whose walk animation has no horizontal speed never drift.
        if (motionOf(actionEntry(1, 0))[0] == 0) {
            velY = 0;
            velX = 0;
        }
    }

    /**
     * Starts a walk of ticks ticks: action 1 with velX 6 and velY 1 signed by flags. An axis whose
     * next step meets a blocked tile (tileAt -1) or the screen edge is reversed together with its
     * direction bit.
     */
    private void startCooldown(int ticks) {
        timer = (short) ticks;
        setAction((byte) 1);
        if ((flags & DIR_LEFT) != 0) {
            velX = -6;
            if ((flags & DIR_DOWN) != 0) {
                velY = 1;
            } else {
                velY = -1;
            }
        } else {
            velX = 6;
            if ((flags & DIR_DOWN) != 0) {
                velY = 1;
            } else {
                velY = -1;
            }
        }
        if (tileAt(posX + velX, posY) == -1 || beyondLeft(posX + velX) || beyondRight(posX + velX)) {
            flags ^= DIR_LEFT | DIR_RIGHT;
            velX = (short) -velX;
        }
        if (tileAt(posX, posY + velY) == -1 || beyondTop(posY + velY) || beyondBottom(posY + velY)) {
            flags ^= DIR_UP | DIR_DOWN;
            velY = (short) -velY;
        }
    }

    /**
     * Runs decide, then the monster action state machine, then moves: 0 to 2 face the hero, 3 to 5
     * are launch and fall ending in 7 (getting up), 7 leads to 8 (dead) or 6, 11 to 14 are
     * attacks, 15 and 16 flinches, and 17 to 19 a throw that can bounce off the screen edge.
     */
    private void stepAttack() {
        decide();
        switch (action) {
            case 0:
                if (posX >= hero.posX) {
                    setFlag(1, true);
                    break;
                }
                if (posX < hero.posX) {
                    setFlag(1, false);
                }
                break;
            case 1:
            case 2:
                if (posX >= hero.posX) {
                    setFlag(1, true);
                    break;
                }
                if (posX < hero.posX) {
                    setFlag(1, false);
                }
                break;
            case 3:
                // A launch animation without vertical speed moves straight on to 4.
                if (height >= posY && velZ > 0 || motionOf(actionEntry(action, 0))[2] == 0) {
                    height = posY;
                    setAction((byte) 4);
                }
                break;
            case 4:
            case 5:
                if (height >= posY && velZ > 0 || motionOf(actionEntry(action, 0))[2] == 0) {
                    height = posY;
                    timer = 0;
                    counter = 0;
                    setAction((byte) 7);
                }
                break;
            case 6:
                if (active) {
                    setAction((byte) 0);
                }
                break;
            case 7:
                if (active) {
                    stage = 0;
                    // Death pays out once: a drop roll, experience to the hero and a kill count
                    // for the type; action 8's end then sets bit 64 to stop updates.
                    if (hasFlag(4)) {
                        setAction((byte) 8);
                        spawnDrop(this);
                        hero.addExp(expReward());
                        Game.killCounts[type]++;
                        break;
                    }
                    if (posX >= hero.posX) {
                        setFlag(1, true);
                    } else if (posX < hero.posX) {
                        setFlag(1, false);
                    }
                    setAction((byte) 6);
                }
                break;
            case 8:
                if (active) {
                    setFlag(64, true);
                }
                break;
            case 9:
            case 10:
                if (active) {
                    setAction((byte) 0);
                }
                break;
            case 11:
            case 12:
            case 13:
            case 14:
                {
                    // High nibble: frame to play the sound on, low nibble: sound id
                    byte sound;
                    // For type 22's 102, which is 0x66, sound 6 plays when counter is 6; values up
                    // to 15 play nothing.
                    if ((sound = table[action * 5 + 4]) > 15 && counter == (sound >> 4 & 0xf)) {
                        Game.getScreen().playSound(sound & 0xf, Game.hitSoundData);
                    }
                    // counter is 1 on the first tick after the attack started, so projectiles
                    // spawn once per attack; types 11 and 13 both lob type 52.
                    if (counter == 1) {
                        if (type == 6) {
                            if (action == 12) {
                                spawnType40(this, 0);
                            } else if (action == 13) {
                                spawnType40(this, 2);
                            } else if (action == 14) {
                                spawnType40(this, 1);
                            }
                        } else if (type == 27) {
                            if (action == 14) {
                                spawnType44(this);
                            }
                        } else if (type == 25) {
                            if (getState() == 5) {
                                spawnType49(this);
                            } else if (action == 14) {
                                spawnType50(this);
                            }
                        } else if (type != 11 && type != 13) {
                            if (type == 16) {
                                spawnBurst(this, 41, 0, hero.posX);
                            } else if (type == 14) {
                                spawnBurst(this, 42, 0, hero.posX);
                            } else if (type == 24) {
                                if (action == 11) {
                                    spawnType40(this, 0);
                                }
                            } else if (type == 19) {
                                spawnBurst(this, 43, 0, hero.posX);
                            }
                        } else {
                            spawnBurst(this, 52, 0, hero.posX);
                        }
                    }
                    // An attack that lands from the air ends at once; a grounded one ends when its
                    // animation does.
                    if (height >= posY && velZ > 0) {
                        height = posY;
                        setAction((byte) 0);
                        timer = 0;
                        break;
                    }
                    if (active && height == posY) {
                        // Type 22 ends animations 4, 6 and 5 by summoning type 33 with animations
                        // 0, 2 and 1.
                        if (type == 22) {
                            if (getState() == 4) {
                                spawnType33(0, this);
                            } else if (getState() == 6) {
                                spawnType33(2, this);
                            } else if (getState() == 5) {
                                spawnType33(1, this);
                            }
                        }
                        setAction((byte) 0);
                        timer = 0;
                    }
                    break;
                }
            case 15:
            case 16:
                timer = 0;
                counter = 0;
                if (active) {
                    setAction((byte) 0);
                }
                break;
            case 17:
                // While more than 20 units inside the camera view, the thrown monster waits to
                // land into 19; at the edge it bounces with a sound, action 18, a 10-unit hop,
                // reversed velX and accelX of 2 in the new direction.
                if (posX - 20 > Game.getScreen().cameraX && posX + 20 < Game.getScreen().cameraX + Game.getScreen().viewWidth) {
                    if (height >= posY && velZ > 0) {
                        height = posY;
                        setAction((byte) 19);
                    }
                    break;
                }
                Game.getScreen().playSound(1, Game.bounceSoundData);
                setAction((byte) 18);
                velZ = -10;
                velX = (short) -velX;
                if (velX < 0) {
                    accelX = -2;
                    break;
                }
                accelX = 2;
                break;
            case 18:
                // 18 lands into 19, and 19 lands into 7 (getting up).
                if (height >= posY && velZ > 0) {
                    height = posY;
                    accelX = 0;
                    setAction((byte) 19);
                }
                break;
            case 19:
                if (height >= posY && velZ > 0) {
                    height = posY;
                    accelX = 0;
                    setAction((byte) 7);
                }
                break;
            default:
                if (active) {
                    setAction((byte) 0);
                }
                break;
        }
        moveClamp();
    }

    /**
     * Marks death (bit 4) at 0 HP or less without changing the action.
     */
    private void checkDeath() {
        if (value <= 0) {
            setFlag(4, true);
        }
    }

    private void refillHp() {
        value = maxValue;
    }

    private void refillMp() {
        bonus = maxBonus;
    }

    /**
     * Caps at maxValue; negative amounts are not floored here.
     */
    public final void addHp(int amount) {
        value += amount;
        if (value >= maxValue) {
            value = maxValue;
        }
    }

    /**
     * Floors at 0, so checkDeath sees exactly 0 on a fatal hit.
     */
    private void loseHp(int amount) {
        value -= amount;
        if (value < 0) {
            value = 0;
        }
    }

    public final void addMp(int amount) {
        bonus += amount;
        if (bonus >= maxBonus) {
            bonus = maxBonus;
        }
    }

    // Experience granted for defeating this actor
    private int expReward() {
        // A hero more than 5 levels above gets 1; otherwise expToLevel divided by this level plus
        // -3 to 3, so 100 at level 4 gives 22 to 28.
        if (hero.level > level + 5) {
            return 1;
        }
        return Game.expToLevel / level + Game.random(-3, 3);
    }

    /**
     * Adds experience and applies as many level-ups as it covers; on any level-up it spawns the
     * type-51 effect on the hero and refills HP and MP. Called on the hero, since levelUp raises
     * this actor's level.
     */
    private void addExp(int amount) {
        Game.exp += amount;
        int leveled = Game.exp >= Game.expToLevel ? 1 : 0;
        while (Game.exp >= Game.expToLevel) {
            levelUp();
        }
        if (leveled != 0) {
            Actor effect;
            (effect = Game.spawnActor(51, 0, hero)).setup();
            effect.activate();
            refillHp();
            refillMp();
        }
    }

    /**
     * One level-up when exp reaches expToLevel: raises level and the growth stats, recomputes hero
     * stats and keeps the surplus, so 130 of 100 leaves 30.
     */
    private boolean levelUp() {
        if (Game.exp >= Game.expToLevel) {
            level++;
            int rest = Game.exp - Game.expToLevel;
            Game.strength += 2;
            Game.toughness++;
            Game.hpGrowth += 10;
            Game.mpGrowth += 5;
            Game.critRate++;
            Game.dodgeRate++;
            Game.skillPoints += 2;
            Game.updateHeroStats();
            Game.exp = rest > 0 ? rest : 0;
            return true;
        }
        return false;
    }

    /**
     * Sets level, derives HP, the second pool and attackPower, then refills HP. The hero's come
     * from Game.updateHeroStats; actors owned by a boss get 100 HP per (2 × level + 1) and 5
     * attack per level; bosses 180 (type 22) or 150 per (2 × level + 1) and 4 per level, so a
     * level 3 type 22 has 1260 HP.
     */
    private void setLevel(int level) {
        this.level = level;
        if (this == hero) {
            Game.updateHeroStats();
        } else if (owner != null && (owner.state & 0x100) != 0) {
            maxValue = 100 * (level * 2 + 1);
            maxBonus = 1000;
            attackPower = level * 5;
        } else if ((state & 0x100) != 0) {
            if (type == 22) {
                maxValue = 180 * (level * 2 + 1);
            } else {
                maxValue = 150 * (level * 2 + 1);
            }
            maxBonus = 1000;
            attackPower = level * 4;
        } else {
            // Ordinary monsters: level 1 gives 330 HP, and attackPower is 13 per level.
            maxValue = 110 * (level * 2 + 1);
            maxBonus = 1000;
            attackPower = level * 13;
        }
        refillHp();
    }

    /**
     * Applies one hit and spawns its number. Any victim but the hero takes Game.attack ±10
     * percent, whoever attacks: 1 percent miss for 0, a crit chance of (critRate + critBonus) per
     * 1000 adding a third, then the weapon's attack unless missed. Attack 60 rolls 54 to 66; a
     * crit on 60 gives 80, and a weapon of 10 makes it 90.
     */
    private static void dealDamage(Actor attacker, Actor victim) {
        if (victim != hero) {
            int damage = Game.attack + Game.random(-Game.attack / 10, Game.attack / 10);
            int missed = Game.random(0, 99) < 1 ? 1 : 0;
            int critChance = Game.critRate + Game.critBonus;
            boolean critical = false;
            if (missed != 0) {
                damage = 0;
                critical = false;
            } else if (Game.random(0, 999) < critChance) {
                critical = true;
                damage += damage / 3;
            }
            Equipment weapon;
            if (missed == 0 && (weapon = Game.getEquippedWeapon()) != null) {
                damage += weapon.attack;
            }
            victim.loseHp(damage);
            spawnDamageNumber(victim, damage, critical);
            return;
        }
        // Damage to the hero uses the attacker's attackPower as its base. It has a flat 1% critical
        // chance and a dodge chance of dodgeRate per 1000, which sets damage to 0.
        int damage = attacker.attackPower + Game.random(-attacker.attackPower / 10, attacker.attackPower / 10);
        int dodgeChance = Game.dodgeRate + Game.dodgeBonus;
        boolean critical = Game.random(0, 99) < 1;
        if (Game.random(0, 999) < dodgeChance) {
            damage = 0;
            critical = false;
        } else if (critical) {
            damage += damage / 3;
        }
        victim.loseHp(damage);
        spawnDamageNumber(victim, damage, critical);
    }

    /**
     * Screen limits keep a 10-unit margin inside minX and maxX for x and none for y.
     */
    private static boolean beyondLeft(int x) {
        if (x < Game.getScreen().minX + 10) {
            return true;
        }
        return false;
    }

    private static boolean beyondRight(int x) {
        if (x > Game.getScreen().maxX - 10) {
            return true;
        }
        return false;
    }

    private static boolean beyondTop(int y) {
        if (y < Game.getScreen().minY) {
            return true;
        }
        return false;
    }

    private static boolean beyondBottom(int y) {
        if (y > Game.getScreen().maxY) {
            return true;
        }
        return false;
    }

    /**
     * Moves the actor one tick within map, screen, body and tile limits: every type but 22 stays
     * 10 units inside the map width, only the hero is held inside the screen x limits, and every
     * actor inside the y limits. A blocked axis keeps its velocity but does not move this tick.
     */
    private void moveClamp() {
        int startX = this.posX;
        int startY = posY;
        int nextX = this.posX + velX + accelX;
        int nextY = posY + velY + accelY;
        int canMoveX = 1;
        int canMoveY = 1;
        if (type != 22) {
            if (this.posX < 10) {
                this.posX = 10;
                accelX = 0;
                velX = 0;
            } else if (this.posX > Game.mapWidth - 10) {
                this.posX = Game.mapWidth - 10;
                accelX = 0;
                velX = 0;
            }
        }
        // Screen x limits are tested on the next position but pin the current one.
        if (beyondLeft(nextX) && this == hero) {
            this.posX = Game.getScreen().minX + 10;
            canMoveX = 0;
        } else if (beyondRight(nextX) && this == hero) {
            this.posX = Game.getScreen().maxX - 10;
            canMoveX = 0;
        }
        if (beyondTop(nextY)) {
            posY = Game.getScreen().minY + 1;
            canMoveY = 0;
        } else if (beyondBottom(nextY)) {
            posY = Game.getScreen().maxY - 1;
            canMoveY = 0;
        }
        // Body blocking for kind flag 2: the actor is put at its next position only to test
        // overlap with other actors' body boxes, then put back; moving vertically blocks y, moving
        // only horizontally blocks x.
        if ((kind.flags & 2) != 0) {
            this.posX = nextX;
            posY = nextY;
            for (int i = 0; i < Game.actorCount; i++) {
                Actor other;
                if ((other = Game.actors[i]) != this && other.slot > -1 && owner != other && !hasFlag(8) && boxesOverlap(bodyBoxNow(), other.bodyBoxNow()) && !hasFlag(16) && !hasFlag(4)) {
                    if ((flags & DIR_UP) == 0 && (flags & DIR_DOWN) == 0) {
                        if ((flags & DIR_LEFT) != 0 || (flags & DIR_RIGHT) != 0) {
                            canMoveX = 0;
                        }
                    } else {
                        canMoveY = 0;
                    }
                }
            }
            this.posX = startX;
            posY = startY;
        }
        // tileAt returns -1 for a blocked tile; an axis stops only if the actor is moving along
        // it.
        int tileY = tileAt(this.posX, nextY);
        int tileX = tileAt(nextX, posY);
        if (tileY == -1 && (velY != 0 || accelY != 0)) {
            canMoveY = 0;
        }
        if (tileX == -1 && (velX != 0 || accelX != 0)) {
            canMoveX = 0;
        }
        if (canMoveX != 0) {
            velX += accelX;
            this.posX += velX;
        }
        // velZ always applies; a y move shifts height with posY so the airborne gap is kept.
        velZ += accelZ;
        height += velZ;
        if (canMoveY != 0) {
            height += velY;
            posY += velY;
        }
        if (height >= posY && velZ > 0) {
            height = posY;
        }
    }

    /**
     * Binds the actor to its script (the first Game.scriptOwners entry equal to slot) and to its
     * type data: monsters get their action and drop tables and the level from rawArgs[0], type 4
     * its own table, and heroes go through initHero.
     */
    public final void setup() {
        fleeing = false;
        scriptPc = 0;
        for (int i = 0; i < Game.scriptOwners.length; i++) {
            if (Game.scriptOwners[i] == slot) {
                scriptIndex = i;
                break;
            }
        }
        switch (type) {
            case 2:
                return;
            case 3:
                return;
            case 4:
                setupType4();
                return;
            case 6:
                table = type6Actions;
                stats = type6Drops;
                setLevel(rawArgs[0]);
                return;
            case 7:
                table = type7Actions;
                stats = type7Drops;
                setLevel(rawArgs[0]);
                return;
            case 9:
                table = type9Actions;
                stats = type9Drops;
                setLevel(rawArgs[0]);
                return;
            case 10:
                table = type10Actions;
                stats = type10Drops;
                setLevel(rawArgs[0]);
                return;
            case 11:
                table = type11Actions;
                stats = type11Drops;
                setLevel(rawArgs[0]);
                return;
            case 12:
                table = type12Actions;
                stats = type12Drops;
                setLevel(rawArgs[0]);
                return;
            case 13:
                table = type13Actions;
                stats = type13Drops;
                setLevel(rawArgs[0]);
                return;
            case 14:
                table = type14Actions;
                stats = type14Drops;
                setLevel(rawArgs[0]);
                return;
            case 15:
                table = type15Actions;
                stats = type15Drops;
                setLevel(rawArgs[0]);
                return;
            case 16:
                table = type16Actions;
                stats = type16Drops;
                setLevel(rawArgs[0]);
                return;
            case 17:
                table = type17Actions;
                stats = type17Drops;
                setLevel(rawArgs[0]);
                return;
            case 18:
                table = type18Actions;
                stats = type18Drops;
                setLevel(rawArgs[0]);
                return;
            case 19:
                table = type19Actions;
                stats = type19Drops;
                setLevel(rawArgs[0]);
                return;
            case 20:
                table = type20Actions;
                stats = type20Drops;
                setLevel(rawArgs[0]);
                return;
            case 21:
                table = type21Actions;
                stats = type21Drops;
                setLevel(rawArgs[0]);
                return;
            case 22:
                table = type22Actions;
                stats = type22Drops;
                setLevel(rawArgs[0]);
                return;
            case 23:
                table = type23Actions;
                stats = type23Drops;
                setLevel(rawArgs[0]);
                return;
            case 24:
                table = type24Actions;
                stats = type24Drops;
                setLevel(rawArgs[0]);
                return;
            case 25:
                table = type25Actions;
                stats = type25Drops;
                setLevel(rawArgs[0]);
                return;
            case 26:
                table = type26Actions;
                stats = type26Drops;
                setLevel(rawArgs[0]);
                return;
            case 27:
                table = type27Actions;
                stats = type27Drops;
                setLevel(rawArgs[0]);
                break;
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
                // Hero types; initHero decides between a fresh start and carrying stats over.
                initHero();
                return;
            case 56:
                return;
            default:
                break;
        }
    }

    /**
     * Clears bits 64, 16, 8 and 4 so the actor updates, draws and can be hit, then runs per-type
     * start code: type 2 picks its spark animation, 4 enters action 11 and 51 moves onto the hero.
     */
    public final void activate() {
        setFlag(92, false);
        switch (type) {
            case 2:
                initHitEffect();
                return;
            case 3:
                return;
            case 4:
                activateType4();
                return;
            case 25:
            case 26:
            case 27:
                return;
            case 51:
                posX = hero.posX;
                height = hero.height;
                posY = height;
                break;
            case 56:
                return;
            default:
                break;
        }
    }

    /**
     * Per-tick entry: nothing happens after game over or once bit 64 is set, and during a cutscene
     * every type but 1 only animates. A scripted move runs first; then animate, the script and the
     * type's step run in that order, so the step sees this tick's active.
     */
    public final void update() {
        if (!Game.getScreen().gameOver && !hasFlag(64)) {
            if (Game.inCutscene && type != 1) {
                animate();
                return;
            }
            if (moving) {
                int distX = Math.abs(goalX - posX);
                int distY = Math.abs(goalY - posY);
                // Arrived: stop, idle, and resume the script that asked to wait for this move.
                if (distX <= 0 && distY <= 0) {
                    moving = false;
                    setAction((byte) 0);
                    if (followId != -1) {
                        Game.actorsById[followId].skipStep();
                        followId = -1;
                    }
                } else {
                    // First move tick: play the move animation goalDx and face the goal.
                    if (timer == 0) {
                        setPhase(goalDx, true);
                        flags = goalX - posX < 0 ? DIR_LEFT : DIR_RIGHT;
                        setFlag(1, flags == DIR_LEFT);
                        timer = 1;
                    }
                    int steps = 1;
                    try {
                        // goalDy is the speed per tick in units. Within one step of the goal, or at a
                        // speed of 0 (which throws), the actor steps onto the goal.
                        steps = Math.max(1, FixedMath.round(FixedMath.hypot(FixedMath.toFixed(distX), FixedMath.toFixed(distY))) / goalDy);
                    } catch (Exception e1) {}
                    if (steps > 0) {
                        // Covers 1/steps of the remaining offset: 100 units at speed 10 gives 10
                        // steps, so 10 units this tick, and the last step lands on the goal.
                        posX += (goalX - posX) / steps;
                        posY += (goalY - posY) / steps;
                        height = posY;
                    }
                }
                velX = 0;
                velY = 0;
                // A suspended actor (bit 8) that is moving still runs its script.
                if (hasFlag(8)) {
                    runScript();
                    counter++;
                    animate();
                    return;
                }
            }
            animate();
            // Bit 8 suspends script and step; the actor only animates.
            if (hasFlag(8)) {
                return;
            }
            runScript();
            counter++;
            switch (type) {
                case 2:
                    stepEffect();
                    return;
                case 3:
                    stepDamageNumber();
                    return;
                case 4:
                    stepType4();
                    return;
                case 6:
                case 7:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                    stepMonster();
                    return;
                case 8:
                    return;
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                    stepHero();
                    return;
                case 33:
                    stepType33();
                    return;
                case 40:
                    stepType40();
                    return;
                case 41:
                case 42:
                case 43:
                case 52:
                    stepShot();
                    return;
                case 44:
                    stepType44();
                    return;
                case 46:
                    stepType46();
                    return;
                case 47:
                    stepType47();
                    return;
                case 48:
                    stepType48();
                    return;
                case 49:
                    stepType49();
                    return;
                case 50:
                    stepType50();
                    break;
                case 51:
                    if (active) {
                        setFlag(80, true);
                        return;
                    }
                    break;
                case 56:
                    stepDrop();
                    return;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Starts script index at its first command; a negative index means the actor has none.
     */
    private void startScript(int index) {
        if (index < 0) {
            return;
        }
        scripting = true;
        this.scriptIndex = index;
        scriptPc = 0;
        waiting = false;
    }

    /**
     * Moves past the waiting command without running the next one, which waits for the next tick;
     * update calls it when a move the script waited for arrives. Reaching the last entry ends the
     * script, so that entry never runs.
     */
    public final void skipStep() {
        waiting = false;
        scriptPc++;
        if (scriptPc < Game.scripts[scriptIndex].length - 1) {
            return;
        }
        endScript();
    }

    /**
     * Returns to the calling script when command 10 pushed a frame, resuming at the command after
     * the call on a later tick; otherwise stops and leaves waiting set.
     */
    private void endScript() {
        if (!scriptStack.empty()) {
            int[] frame = (int[]) scriptStack.pop();
            startScript(frame[0]);
            scriptPc = frame[1];
            return;
        }
        scripting = false;
        waiting = true;
    }

    /**
     * Starts the script when needed and runs the current command: type 0 actors restart it
     * whenever it is not running and they are not suspended, others start it when the hero steps
     * into the trigger box and not again until the hero leaves.
     */
    private void runScript() {
        if (!scripting) {
            if (type == 0) {
                if (!hasFlag(8) && !scripting) {
                    startScript(scriptIndex);
                }
            } else if (contains(hero.posX, hero.posY, triggerBoxNow()) && !fleeing) {
                fleeing = true;
                startScript(scriptIndex);
            } else if (fleeing && !contains(hero.posX, hero.posY, triggerBoxNow())) {
                fleeing = false;
            }
        }
        if (!scripting) {
            return;
        }
        if (Game.getScreen().scriptPaused) {
            return;
        }
        // Commands that finish at once call advanceScript, which runs the next one in the same
        // tick, so an instant chain completes in one tick up to a waiting or timed command.
        execute(Game.scripts[scriptIndex][scriptPc]);
    }

    /**
     * Runs one script command, cmd[0] being the opcode; while waiting is set nothing runs.
     * Commands that open UI set waiting and pass this actor along, and the script continues only
     * after advanceScript or skipStep clears it.
     */
    private void execute(short[] cmd) {
        if (waiting) {
            return;
        }
        switch (cmd[0]) {
            case -1:
                advanceScript();
                return;
            case 0:
                // Waits cmd[1] ticks: with 3 it advances on the fourth call and resets loopCount.
                if (loopCount++ >= cmd[1]) {
                    loopCount = 0;
                    advanceScript();
                    return;
                }
                break;
            case 1:
                // Waits until key bit 1 << cmd[1] is pressed.
                if (Game.isKeyPressed(1 << cmd[1])) {
                    advanceScript();
                    return;
                }
                break;
            case 2:
                {
                    short variable = cmd[1];
                    short operation = cmd[2];
                    // cmd[3] picks the operand: 0 the literal cmd[4], 1 the variable cmd[5].
                    switch (cmd[3]) {
                        case 0:
                            Game.variables[variable] = operate(Game.variables[variable], operation, cmd[4]);
                            break;
                        case 1:
                            Game.variables[variable] = operate(Game.variables[variable], operation, Game.variables[cmd[5]]);
                            break;
                        default:
                            break;
                    }
                    advanceScript();
                    return;
                }
            case 3:
                {
                    boolean result = false;
                    short variable = cmd[1];
                    short comparison = cmd[2];
                    switch (cmd[3]) {
                        case 0:
                            result = compare(Game.variables[variable], comparison, cmd[4]);
                            break;
                        case 1:
                            result = compare(Game.variables[variable], comparison, Game.variables[cmd[5]]);
                            break;
                        default:
                            break;
                    }
                    if (result) {
                        advanceScript();
                        return;
                    }
                    // A false test jumps: scriptPc becomes the last element and advanceScript adds
                    // one, so a target of 7 runs command 8.
                    scriptPc = cmd[cmd.length - 1];
                    advanceScript();
                    return;
                }
            case 4:
                // Jumps run command cmd[1] + 1 for the same reason.
                scriptPc = cmd[1];
                advanceScript();
                return;
            case 5:
                advanceScript();
                return;
            case 6:
                advanceScript();
                return;
            case 7:
                scriptPc = cmd[1];
                advanceScript();
                return;
            case 8:
                scriptPc = cmd[1];
                advanceScript();
                return;
            case 9:
                endScript();
                return;
            case 10:
                // Calls the script owned by actor cmd[1], pushing this script and the command
                // after the call.
                for (int i = 0; i < Game.scriptOwners.length; i++) {
                    if (Game.scriptOwners[i] == cmd[1]) {
                        scriptStack.push(new int[]{scriptIndex, scriptPc + 1});
                        scriptIndex = i;
                        break;
                    }
                }
                if (scriptIndex >= 0) {
                    startScript(scriptIndex);
                    return;
                }
                break;
            case 11:
                // cmd[1] is the speaker string or -1 for none, cmd[2] the text, and cmd[4] of 1
                // passes true.
                Game.showTalk(Game.getScreen(), cmd[1] == -1 ? null : Game.strings[cmd[1]], Game.strings[cmd[2]], cmd[3], cmd[4] == 1, this, null);
                waiting = true;
                return;
            case 12:
                waiting = true;
                Game.openShop(Game.getScreen(), (Object) this, (String) null);
                return;
            case 13:
                waiting = true;
                Game.showMessageBox(Game.getScreen(), "\u63d0\u793a", "\u786e\u8ba4\u5417?", cmd[1], 0, false, this, null);
                return;
            case 14:
                waiting = true;
                Game.getScreen().storeMenu.open(1, this);
                return;
            case 15:
                {
                    waiting = true;
                    Sensor list = new Sensor();
                    // Options come from cmd[1] to cmd[length - 2], skipping -1; cmd[7] is passed
                    // as the extra choice argument.
                    for (int i = 1; i < cmd.length - 1; i++) {
                        if (cmd[i] != -1) {
                            list.add(Game.strings[cmd[i]]);
                        }
                    }
                    String[] options = new String[list.size];
                    list.copyInto(options);
                    Game.showChoice(Game.getScreen(), options, cmd[7], this);
                    return;
                }
            case 17:
                {
                    waiting = true;
                    String[] lines = new String[10];
                    int line = 0;
                    int arg = 4;
                    // Menu lines cmd[4] to cmd[13] keep their positions; -1 leaves a null line.
                    while (arg <= 13) {
                        if (cmd[arg] != -1) {
                            lines[line] = Game.strings[cmd[arg]];
                        }
                        arg++;
                        line++;
                    }
                    Game.showMenu(Game.getScreen(), cmd[1], this, null, cmd[2], Game.strings[cmd[3]], lines, cmd[14] == 1);
                    return;
                }
            case 18:
                {
                    Quest quest = Game.quests[cmd[1]];
                    short reward = cmd[2];
                    Game.acceptQuest(quest);
                    Game.showQuest(Game.getScreen(), "\u63a5\u53d7\u4efb\u52a1", quest, 2, -1, null, null, reward, this, null);
                    waiting = true;
                    return;
                }
            case 19:
                {
                    Quest quest;
                    (quest = Game.quests[cmd[1]]).active = true;
                    quest.completed = true;
                    Game.completeQuest(quest);
                    Game.showQuest(Game.getScreen(), "\u4efb\u52a1\u5b8c\u6210", quest, 2, -1, null, null, 0, this, null);
                    waiting = true;
                    return;
                }
            case 20:
                {
                    waiting = true;
                    // The 40 goods entries are cmd[3] to cmd[42]; cmd[1] of 0 passes true.
                    short[] goods = new short[40];
                    for (int i = 0; i < goods.length; i++) {
                        goods[i] = cmd[i + 3];
                    }
                    Game.showTrade(Game.getScreen(), cmd[1] == 0, cmd[2], goods, this, null);
                    return;
                }
            case 21:
                Game.getScreen().changeState(21, 7, (Object[]) null);
                advanceScript();
                return;
            case 22:
                Game.playMusic(cmd[1]);
                advanceScript();
                return;
            case 23:
                waiting = true;
                Game.showStorage(Game.getScreen(), this, null);
                return;
            case 24:
                {
                    waiting = true;
                    Actor portrait;
                    if (cmd[1] != -1) {
                        // cmd[1] is the type of a portrait actor built with create; the dialogue
                        // starts with an empty line, then strings from cmd[2] to cmd[11].
                        portrait = new Actor().create(-1, cmd[1], 0);
                    } else {
                        portrait = null;
                    }
                    Sensor list;
                    (list = new Sensor()).add("");
                    for (int arg = 2; arg <= 11; arg++) {
                        if (cmd[arg] != -1) {
                            list.add(Game.strings[cmd[arg]]);
                        }
                    }
                    String[] lines = new String[list.size];
                    list.copyInto(lines);
                    Game.showDialogue(Game.getScreen(), lines, portrait, cmd[14], cmd[13] == 1, this, null);
                    return;
                }
            case 25:
                waiting = true;
                Game.showPrompt(Game.getScreen(), Game.strings[cmd[1]], cmd[2], cmd[3], this, null);
                return;
            case 26:
                if (Game.getScreen().getDialog() != null) {
                    Game.getScreen().getDialog().dismiss();
                }
                advanceScript();
                return;
            case 27:
                {
                    // Variable cmd[2] gets -1 or the found quest's id; with cmd[3] of 1 the quest
                    // UI opens and the script waits.
                    Game.variables[cmd[2]] = -1;
                    Quest quest;
                    if ((quest = Game.findQuest(cmd[1])) != null) {
                        waiting = true;
                        Game.variables[cmd[2]] = (short) quest.id;
                        if (cmd[3] == 1) {
                            String[] lines = new String[10];
                            int line = 0;
                            int arg = 6;
                            while (arg <= 15) {
                                if (cmd[arg] != -1) {
                                    lines[line] = Game.strings[cmd[arg]];
                                }
                                arg++;
                                line++;
                            }
                            Game.showQuest(Game.getScreen(), "\u4efb\u52a1\u5b8c\u6210", quest, 1, cmd[4], Game.strings[cmd[5]], lines, cmd[1], this, null);
                            return;
                        }
                        advanceScript();
                        return;
                    }
                    advanceScript();
                    return;
                }
            case 28:
                {
                    Game.variables[cmd[2]] = -1;
                    Quest quest;
                    if ((quest = Game.quests[cmd[1]]).completed) {
                        Game.variables[cmd[2]] = (short) quest.id;
                    }
                    advanceScript();
                    return;
                }
            case 29:
                {
                    Game.variables[cmd[1]] = -1;
                    Quest quest;
                    if ((quest = Game.getCurrentQuest()) != null) {
                        Game.variables[cmd[1]] = (short) quest.id;
                    }
                    advanceScript();
                    return;
                }
            case 30:
                {
                    short questId;
                    // Quest id from variable cmd[1], or from variable cmd[2] when the first holds
                    // -1.
                    if ((questId = Game.variables[cmd[1]]) == -1) {
                        questId = Game.variables[cmd[2]];
                    }
                    Game.quests[questId].active = Game.variables[cmd[3]] == 1;
                    advanceScript();
                    return;
                }
            case 31:
                {
                    short questId;
                    if ((questId = Game.variables[cmd[1]]) == -1) {
                        questId = Game.variables[cmd[2]];
                    }
                    Game.quests[questId].hidden = Game.variables[cmd[3]] == 1;
                    advanceScript();
                    return;
                }
            case 32:
                {
                    Actor actor;
                    (actor = Game.actorsById[cmd[1]]).setFlag(8, true);
                    actor.setAction((byte) 0);
                    advanceScript();
                    return;
                }
            case 33:
                {
                    Actor actor = Game.actorsById[cmd[1]];
                    // Clearing bit 8 directly matches setFlag, which marks dirty only for 0x10 and
                    // 0x40.
                    actor.state &= ~8;
                    advanceScript();
                    return;
                }
            case 34:
                {
                    Actor actor;
                    (actor = Game.actorsById[cmd[1]]).playAnim(cmd[2], true, true);
                    advanceScript();
                    return;
                }
            case 35:
                {
                    Actor actor;
                    (actor = Game.actorsById[cmd[1]]).posX = cmd[2];
                    actor.height = cmd[3];
                    actor.posY = actor.height;
                    advanceScript();
                    return;
                }
            case 36:
                {
                    Actor actor;
                    (actor = Game.actorsById[cmd[1]]).setFlag(1 << cmd[2], cmd[3] == 1);
                    advanceScript();
                    return;
                }
            case 37:
                {
                    // Spawns type cmd[2] at (cmd[3], cmd[4]) with optional owner cmd[1]; respawn
                    // then brings it to full health and clears its inert bits.
                    Actor actor = Game.spawnActor(cmd[2], 0, null);
                    if (cmd[1] != -1) {
                        actor.owner = Game.actorsById[cmd[1]];
                    }
                    actor.posX = cmd[3];
                    actor.height = cmd[4];
                    actor.posY = actor.height;
                    actor.respawn();
                    advanceScript();
                    return;
                }
            case 38:
                {
                    Game.variables[cmd[3]] = 0;
                    Actor actor;
                    if ((actor = Game.actorsById[cmd[1]]).hasFlag(1 << cmd[2])) {
                        Game.variables[cmd[3]] = 1;
                    }
                    advanceScript();
                    return;
                }
            case 39:
                {
                    Actor actor;
                    (actor = Game.actorsById[cmd[1]]).goalX = cmd[4];
                    actor.goalY = cmd[5];
                    actor.moving = true;
                    actor.goalDy = (byte) cmd[3];
                    actor.goalDx = (byte) cmd[2];
                    actor.timer = 0;
                    if (cmd[6] == 1) {
                        waiting = true;
                        actor.followId = slot;
                        return;
                    }
                    advanceScript();
                    return;
                }
            case 40:
                {
                    Actor actor;
                    (actor = Game.actorsById[cmd[1]]).respawn();
                    actor.setFlag(8, cmd[2] == 1);
                    advanceScript();
                    return;
                }
            case 41:
                {
                    waiting = true;
                    Actor actor;
                    (actor = Game.actorsById[cmd[1]]).startCutscene(this, Game.actorsById[cmd[2]]);
                    return;
                }
            case 42:
                Game.triggerEvent(cmd[1], cmd[2]);
                advanceScript();
                return;
            case 43:
                Game.startFade();
                advanceScript();
                return;
            case 44:
                Game.endFade();
                return;
            case 45:
                waiting = true;
                Game.openService(this);
                return;
            case 46:
                waiting = true;
                Game.openSaveMenu(this);
                return;
            case 47:
                // Map change: map cmd[3], entrance cmd[4], spawn (cmd[5], cmd[6]), facing left
                // when cmd[7] is 1.
                changeMap(cmd[3], cmd[4], cmd[5], cmd[6], cmd[7] == 1);
                advanceScript();
                return;
            case 48:
                Game.getScreen().setLetterbox(true);
                advanceScript();
                return;
            case 49:
                {
                    // cmd[2] of 0 passes true to the camera moves, anything else false; a missing
                    // actor falls back to the hero.
                    if (cmd[2] == 0) {
                        Game.cameraTarget = Game.actorsById[cmd[1]];
                        if (Game.cameraTarget == null) {
                            Game.cameraTarget = hero;
                        }
                        Game.getScreen().moveCameraX(Game.cameraTarget.posX, 0, 0, true);
                        Game.getScreen().moveCameraY(Game.cameraTarget.posY, 0, 0, true);
                        Game.getScreen().updateCamera();
                        advanceScript();
                        return;
                    }
                    Game.cameraTarget = Game.actorsById[cmd[1]];
                    if (Game.cameraTarget == null) {
                        Game.cameraTarget = hero;
                    }
                    Game.getScreen().moveCameraX(Game.cameraTarget.posX, 0, 0, false);
                    Game.getScreen().moveCameraY(Game.cameraTarget.posY, 0, 0, false);
                    Game.getScreen().updateCamera();
                    advanceScript();
                    return;
                }
            case 50:
                {
                    int dead = 0;
                    int total = 0;
                    // The last argument's variable becomes 1 when every existing actor listed in
                    // cmd[1] to cmd[length - 2] is dead; with none existing it is also 1.
                    Game.variables[cmd[cmd.length - 1]] = 0;
                    for (int arg = 1; arg <= cmd.length - 2; arg++) {
                        Actor actor;
                        if (cmd[arg] != -1 && (actor = Game.actorsById[cmd[arg]]) != null) {
                            total++;
                            if (actor.hasFlag(4)) {
                                dead++;
                            }
                        }
                    }
                    if (total == dead) {
                        Game.variables[cmd[cmd.length - 1]] = 1;
                    }
                    advanceScript();
                    return;
                }
            case 51:
                {
                    Game.variables[cmd[cmd.length - 1]] = 0;
                    int dead = 0;
                    int total = 0;
                    Game.variables[cmd[cmd.length - 1]] = 0;
                    // Same test over ids 1 to maxActorId whose kind has flag 4.
                    for (int id = 1; id <= Game.maxActorId; id++) {
                        Actor actor;
                        if ((actor = Game.actorsById[id]) != null && actor.kind != null && (actor.kind.flags & 4) != 0) {
                            total++;
                            if (actor.hasFlag(4)) {
                                dead++;
                            }
                        }
                    }
                    if (total == dead) {
                        Game.variables[cmd[cmd.length - 1]] = 1;
                    }
                    advanceScript();
                    return;
                }
            case 52:
                Game.setHudVisible(cmd[1] == 1);
                advanceScript();
                return;
            case 53:
                Game.lockInput();
                advanceScript();
                return;
            case 54:
                Game.unlockInput();
                advanceScript();
                return;
            case 55:
                Game.setControls(cmd[1] == 1, cmd[2] == 1);
                advanceScript();
                return;
            case 57:
                // 1 when the map position equals the target position.
                Game.variables[cmd[cmd.length - 1]] = (short) (Game.mapRow == Game.targetRow && Game.mapCol == Game.targetCol ? 1 : 0);
                advanceScript();
                return;
            case 58:
                Game.mapCol = cmd[1];
                Game.mapRow = cmd[2];
                advanceScript();
                return;
            case 59:
                {
                    short itemId;
                    Game.addItem(itemId = cmd[1], cmd[2], false);
                    if (cmd[3] == 1) {
                        waiting = true;
                        Game.showMessageBox(Game.getScreen(), "\u5f97\u5230",
                                Game.items[itemId].name + " " + cmd[2], -1, 1,
                                false, this, null);
                        return;
                    }
                    advanceScript();
                    return;
                }
            case 60:
                {
                    short itemId;
                    Game.removeItem(itemId = cmd[1], cmd[2]);
                    if (cmd[3] == 1) {
                        waiting = true;
                        Game.showMessageBox(Game.getScreen(), "\u5931\u53bb", Game.items[itemId].name, -1, 1, false, this, null);
                        return;
                    }
                    advanceScript();
                    return;
                }
            case 61:
                {
                    // cmd[1] of 1 sets the stat to cmd[3], otherwise adds it; stat 14 covers all
                    // six growth values. Absolute HP and MP skip the caps addHp and addMp apply.
                    short stat = cmd[2];
                    int absolute = cmd[1] == 1 ? 1 : 0;
                    short amount = cmd[3];
                    switch (stat) {
                        case 0:
                            if (absolute != 0) {
                                hero.value = amount;
                                break;
                            }
                            hero.addHp(amount);
                            break;
                        case 1:
                            if (absolute != 0) {
                                hero.maxValue = amount;
                                break;
                            }
                            hero.maxValue += amount;
                            break;
                        case 2:
                            if (absolute != 0) {
                                hero.bonus = amount;
                                break;
                            }
                            hero.addMp(amount);
                            break;
                        case 3:
                            if (absolute != 0) {
                                hero.maxBonus = amount;
                                break;
                            }
                            hero.maxBonus += amount;
                            break;
                        case 4:
                            if (absolute != 0) {
                                hero.level = amount;
                                break;
                            }
                            hero.level += amount;
                            break;
                        case 5:
                            if (absolute != 0) {
                                Game.exp = amount;
                                break;
                            }
                            Game.exp += amount;
                            break;
                        case 6:
                            if (absolute != 0) {
                                Game.attack = amount;
                                break;
                            }
                            Game.attack += amount;
                            break;
                        case 7:
                            if (absolute != 0) {
                                Game.armor = amount;
                                break;
                            }
                            Game.armor += amount;
                            break;
                        case 8:
                            if (absolute != 0) {
                                Game.strength = amount;
                                break;
                            }
                            Game.strength += amount;
                            break;
                        case 9:
                            if (absolute != 0) {
                                Game.toughness = amount;
                                break;
                            }
                            Game.toughness += amount;
                            break;
                        case 10:
                            if (absolute != 0) {
                                Game.hpGrowth = amount;
                                break;
                            }
                            Game.hpGrowth += amount;
                            break;
                        case 11:
                            if (absolute != 0) {
                                Game.mpGrowth = amount;
                                break;
                            }
                            Game.mpGrowth += amount;
                            break;
                        case 12:
                            if (absolute != 0) {
                                Game.critRate = amount;
                                break;
                            }
                            Game.critRate += amount;
                            break;
                        case 13:
                            if (absolute != 0) {
                                Game.dodgeRate = amount;
                                break;
                            }
                            Game.dodgeRate += amount;
                            break;
                        case 14:
                            if (absolute != 0) {
                                Game.strength = amount;
                                Game.toughness = amount;
                                Game.hpGrowth = amount;
                                Game.mpGrowth = amount;
                                Game.critRate = amount;
                                Game.dodgeRate = amount;
                                break;
                            }
                            Game.strength += amount;
                            Game.toughness += amount;
                            Game.hpGrowth += amount;
                            Game.mpGrowth += amount;
                            Game.critRate += amount;
                            Game.dodgeRate += amount;
                            break;
                        case 15:
                            if (absolute != 0) {
                                Game.skillPoints = amount;
                                break;
                            }
                            Game.skillPoints += amount;
                            break;
                        case 16:
                            if (absolute != 0) {
                                Game.bonusPoints = amount;
                                break;
                            }
                            Game.bonusPoints += amount;
                            break;
                        default:
                            break;
                    }
                    advanceScript();
                    return;
                }
            case 62:
                Game.getScreen().playSound(cmd[1], cmd[2]);
                advanceScript();
                break;
            default:
                break;
        }
    }

    /**
     * Moves to the next command and runs it at once; at the last entry the script ends instead.
     * Recursion depth equals the length of an instant chain.
     */
    public final void advanceScript() {
        waiting = false;
        scriptPc++;
        if (scriptPc < Game.scripts[scriptIndex].length - 1) {
            execute(Game.scripts[scriptIndex][scriptPc]);
            return;
        }
        endScript();
    }

    /**
     * Condition codes: 0 <, 1 <=, 2 >, 3 >=, 4 ==, 5 !=; any other code is false.
     */
    private static boolean compare(int left, int comparison, int right) {
        switch (comparison) {
            case 0:
                if (left < right) {
                    return true;
                }
                return false;
            case 1:
                if (left <= right) {
                    return true;
                }
                return false;
            case 2:
                if (left > right) {
                    return true;
                }
                return false;
            case 3:
                if (left >= right) {
                    return true;
                }
                return false;
            case 4:
                if (left == right) {
                    return true;
                }
                return false;
            case 5:
                if (left != right) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Variable arithmetic: 0 assigns, 1 and 6 add, 2 subtracts, 3 multiplies, 4 divides, 5 takes
     * the remainder, 7 is the absolute of right, 8 to 10 and, or, xor, 11 is not of right, 12 and
     * 13 shift; unknown codes keep left. A result above 32767 throws NumberFormatException, one
     * below -32768 wraps in the short cast, and division by zero throws ArithmeticException.
     */
    private static short operate(int left, int operation, int right) {
        int result = left;
        switch (operation) {
            case 0:
                result = right;
                break;
            case 1:
                result = left + right;
                break;
            case 2:
                result = left - right;
                break;
            case 3:
                result = left * right;
                break;
            case 4:
                result = left / right;
                break;
            case 5:
                result = left % right;
                break;
            case 6:
                result = left + right;
                break;
            case 7:
                result = Math.abs(right);
                break;
            case 8:
                result = left & right;
                break;
            case 9:
                result = left | right;
                break;
            case 10:
                result = left ^ right;
                break;
            case 11:
                result = ~right;
                break;
            case 12:
                result = left << right;
                break;
            case 13:
                result = left >> right;
                break;
            default:
                break;
        }
        if (result > 32767) {
            throw new NumberFormatException("script");
        }
        return (short) result;
    }

    /**
     * Draws the actor relative to the camera, skipped when bit 64 or 16 is set or its kind has
     * flag 1; the y uses height, so jumps draw higher.
     */
    public final void paint(Graphics graphics) {
        if (!hasFlag(80) && (kind.flags & 1) == 0) {
            int screenX = posX - Game.getScreen().cameraX;
            int screenY = height - Game.getScreen().cameraY;
            switch (type) {
                case 3:
                    // Damage numbers: 0 draws shape 4 instead of digits, a critical adds shape 3
                    // 60 units left, and the digits come from the frames[0] image cut into ten
                    // equal glyphs.
                    if (value == 0) {
                        drawShape(graphics, screenX - 60, screenY, 4, false, false);
                        return;
                    }
                    if (hasTarget) {
                        drawShape(graphics, screenX - 60, screenY, 3, false, false);
                    }
                    Game.drawNumber(graphics, Game.images[frames[0]], String.valueOf(value), "0123456789", screenX, screenY, Game.images[frames[0]].getWidth() / 10,
                            Game.images[frames[0]].getHeight(), 17, 1, 0);
                    return;
                default:
                    // Flag-4 kinds get a 24 by 5 ground mark at posY while airborne.
                    if ((kind.flags & 4) != 0 && height != posY) {
                        graphics.setColor(0x48475A);
                        graphics.fillRoundRect(screenX - 12, posY - Game.getScreen().cameraY - 5, 24, 5, 8, 8);
                    }
                    getImage(graphics, screenX, screenY, hasFlag(1), false);
                    break;
            }
        }
    }

    /**
     * Effect for hero type 30: starts 16 above the caster, facing its way and at its level, and
     * chasing so it can hit an actor more than once.
     */
    private static void spawnType46(Actor caster) {
        Actor effect;
        (effect = Game.spawnActor(46, 0, caster)).flags = caster.hasFlag(1) ? DIR_LEFT : DIR_RIGHT;
        effect.setFlag(1, caster.hasFlag(1));
        effect.copyPosition(caster);
        effect.activate();
        effect.setPhase(0, true);
        effect.setLevel(caster.level);
        effect.action = 0;
        effect.height -= 16;
        effect.chasing = true;
    }

    /**
     * Plays 0 to its end, 1 for 10 ticks, then 2 to its end and is removed; moves by velX only,
     * set by setPhase.
     */
    private void stepType46() {
        if (action == 0) {
            if (active) {
                setPhase(1, true);
                action = 1;
                counter = 0;
            }
        } else if (action == 1) {
            if (counter == 10) {
                setPhase(2, true);
                action = 2;
                counter = 0;
            }
        } else if (action == 2 && active) {
            remove();
        }
        posX += velX;
    }

    /**
     * Effect for hero type 31, chasing like type 46.
     */
    private static void spawnType47(Actor caster) {
        Actor effect;
        (effect = Game.spawnActor(47, 0, caster)).flags = caster.hasFlag(1) ? DIR_LEFT : DIR_RIGHT;
        effect.setFlag(1, caster.hasFlag(1));
        effect.copyPosition(caster);
        effect.activate();
        effect.setPhase(0, true);
        effect.setLevel(caster.level);
        effect.action = 0;
        effect.chasing = true;
    }

    /**
     * Same phase timing as type 46 but pinned to the owner every tick.
     */
    private void stepType47() {
        if (action == 0) {
            if (active) {
                setPhase(1, true);
                action = 1;
                counter = 0;
            }
        } else if (action == 1) {
            if (counter == 10) {
                setPhase(2, true);
                action = 2;
                counter = 0;
            }
        } else if (action == 2 && active) {
            remove();
        }
        posX = owner.posX;
        posY = owner.posY;
        height = owner.height;
    }

    /**
     * Effect for hero type 32: stationary, chasing and friendly, so it hits regardless of lane.
     */
    private static void spawnType48(Actor caster) {
        Actor effect;
        (effect = Game.spawnActor(48, 0, caster)).flags = caster.hasFlag(1) ? DIR_LEFT : DIR_RIGHT;
        effect.setFlag(1, caster.hasFlag(1));
        effect.copyPosition(caster);
        effect.activate();
        effect.setPhase(0, true);
        effect.setLevel(caster.level);
        effect.action = 0;
        effect.chasing = true;
        effect.friendly = true;
    }

    private void stepType48() {
        if (action == 0) {
            if (active) {
                setPhase(1, true);
                action = 1;
                counter = 0;
                return;
            }
        } else if (action == 1) {
            if (counter == 10) {
                setPhase(2, true);
                action = 2;
                counter = 0;
                return;
            }
        } else if (action == 2 && active) {
            remove();
        }
    }

    /**
     * Spawns a type-40 attack on the caster; anim picks its behavior in stepType40.
     */
    private static void spawnType40(Actor caster, int anim) {
        Actor effect;
        (effect = Game.spawnActor(40, anim, caster)).flags = caster.hasFlag(1) ? DIR_LEFT : DIR_RIGHT;
        effect.setFlag(1, caster.hasFlag(1));
        effect.copyPosition(caster);
        effect.activate();
        effect.setPhase(anim, true);
        effect.setLevel(caster.level);
        effect.action = 0;
    }

    /**
     * Animations 0 and 2 jump onto the hero on their first frame and respect lanes; animation 1 is
     * friendly. Each is removed when its animation ends.
     */
    private void stepType40() {
        if (getState() == 0) {
            if (animStep() == 0 && animTick() == 0) {
                friendly = false;
                copyPosition(hero);
            }
            if (active) {
                remove();
                return;
            }
        } else if (getState() == 1) {
            friendly = true;
            if (active) {
                remove();
                return;
            }
        } else if (getState() == 2) {
            friendly = false;
            if (animStep() == 0 && animTick() == 0) {
                copyPosition(hero);
            }
            if (active) {
                remove();
            }
        }
    }

    /**
     * Friendly one-shot effect of type 27's action 14, removed when its animation ends.
     */
    private static void spawnType44(Actor caster) {
        Actor effect;
        (effect = Game.spawnActor(44, 0, caster)).flags = caster.hasFlag(1) ? DIR_LEFT : DIR_RIGHT;
        effect.setFlag(1, caster.hasFlag(1));
        effect.copyPosition(caster);
        effect.activate();
        effect.setPhase(0, true);
        effect.setLevel(caster.level);
        effect.action = 0;
        effect.friendly = true;
    }

    private void stepType44() {
        if (active) {
            remove();
        }
    }

    /**
     * Friendly one-shot effect of type 25's animation 5.
     */
    private static void spawnType49(Actor caster) {
        Actor effect;
        (effect = Game.spawnActor(49, 0, caster)).flags = caster.hasFlag(1) ? DIR_LEFT : DIR_RIGHT;
        effect.setFlag(1, caster.hasFlag(1));
        effect.copyPosition(caster);
        effect.activate();
        effect.setPhase(0, true);
        effect.setLevel(caster.level);
        effect.action = 0;
        effect.friendly = true;
    }

    private void stepType49() {
        if (active) {
            remove();
        }
    }

    /**
     * Friendly one-shot effect placed on the hero, not the caster.
     */
    private static void spawnType50(Actor caster) {
        Actor effect;
        (effect = Game.spawnActor(50, 0, caster)).flags = caster.hasFlag(1) ? DIR_LEFT : DIR_RIGHT;
        effect.setFlag(1, caster.hasFlag(1));
        effect.copyPosition(hero);
        effect.activate();
        effect.setPhase(0, true);
        effect.setLevel(caster.level);
        effect.action = 0;
        effect.friendly = true;
    }

    private void stepType50() {
        if (active) {
            remove();
        }
    }

    // Returns an item id, Integer.MAX_VALUE for a random item from the range, or -1 for no drop
    private int rollDrop() {
        if (stats == null) {
            return -1;
        }
        int index = 0;
        int count = 0;
        int slotIndex = 0;
        // Slots 1 to 3 are re-rolled on every call from 60 to 87, 88 to 97 and 98 to 106 and
        // written into the type's shared Drops array; slot 0 keeps its table value.
        stats[1] = (short) (byte) Game.random(60, 87);
        stats[2] = (short) (byte) Game.random(88, 97);
        stats[3] = (short) (byte) Game.random(98, 106);
        // Built once: dropWeights gives 60 entries of slot 0, 10 of 1, 4 of 2, 4 of 3 and 1 of 4,
        // and the last 21 entries are -1, so a roll drops slot 0 60 percent of the time and
        // nothing 21 percent.
        if (dropSlots == null) {
            dropSlots = new byte[100];
            while (index < 100) {
                dropSlots[index] = (byte) slotIndex;
                index++;
                count++;
                if (slotIndex == -1 || count < dropWeights[slotIndex]) {
                    continue;
                }
                slotIndex++;
                if (slotIndex >= dropWeights.length) {
                    slotIndex = -1;
                }
                count = 0;
            }
        }
        int picked;
        // Slot 4 stands for a random item from the range in stats[4] and stats[5].
        if ((picked = dropSlots[Game.random(0, 99)]) == dropWeights.length - 1) {
            picked = Integer.MAX_VALUE;
        }
        return picked != -1 && picked != Integer.MAX_VALUE ? stats[picked] : picked;
    }

    /**
     * Turns a roll into a type-56 pickup at the source, using the item's category as the
     * animation; bounds gives a 20-unit pickup box, kind.flags is cleared, and the pickup is
     * pulled inside the screen x limits.
     */
    private static void spawnDrop(Actor source) {
        int itemId;
        if ((itemId = source.rollDrop()) < 0) {
            return;
        }
        Actor drop;
        if (itemId == Integer.MAX_VALUE) {
            Item[] candidates = Game.itemsInRange(Game.items, source.stats[4], source.stats[5]);
            int pick = Game.random(0, candidates.length - 1);
            (drop = Game.spawnActor(56, candidates[pick].category, source)).value = candidates[pick].id;
        } else {
            (drop = Game.spawnActor(56, Game.items[itemId].category, source)).value = itemId;
            // For category 8 bonus holds the amount of gold, picked between stats[6] and stats[7];
            // stepDrop pays it out when getState() is 8.
            if (Game.items[itemId].category == 8) {
                drop.bonus = Game.random(source.stats[6], source.stats[7]);
            }
        }
        drop.owner = source;
        drop.copyPosition(source);
        drop.action = 0;
        drop.activate();
        drop.bounds = new short[]{-10, -10, 10, 10};
        drop.kind.flags = 0;
        if (beyondLeft(drop.posX)) {
            drop.posX = Game.getScreen().minX + 10;
            return;
        }
        if (beyondRight(drop.posX)) {
            drop.posX = Game.getScreen().maxX - 10;
        }
    }

    /**
     * Pickup life: pops up at velZ -20 with gravity 3, waits on the ground until the hero enters
     * its box, then pays out and is removed; unclaimed, it is removed once counter passes 300.
     */
    private void stepDrop() {
        switch (action) {
            case 0:
                velZ = -20;
                accelZ = 3;
                action = 1;
                break;
            case 1:
                if (height >= posY && velZ > 0) {
                    stopFalling();
                    action = 2;
                }
                break;
            case 2:
                if (contains(hero.posX, hero.height, triggerBoxNow())) {
                    // Animation 8 (category 8) pays bonus as gold; any other item is added, with a
                    // different message when addItem refuses it.
                    if (getState() == 8) {
                        Game.addGold(bonus);
                        Game.getScreen().showToast("\u5f97\u5230" + bonus + "\u91d1", false,
                                true);
                    } else {
                        if (Game.addItem(value, 1, false)) {
                            Game.getScreen().showToast("\u5f97\u5230" + Game.items[value].name, false,
                                    true);
                        } else {
                            Game.getScreen().showToast(Game.items[value].name + "\u8fc7\u591a", false,
                                    true);
                        }
                    }
                    action = 4;
                    break;
                }
                if (counter > 300) {
                    counter = 0;
                    action = 3;
                }
                break;
            case 3:
                remove();
                break;
            case 4:
                remove();
                break;
            default:
                break;
        }
        velX += accelX;
        this.posX += velX;
        velZ += accelZ;
        height += velZ + velY;
        posY += velY;
        if (height >= posY && velZ > 0) {
            height = posY;
        }
    }

    /**
     * Summon of type 22: animation 0 on the hero, 1 at 300 units and 2 at 110 units ahead of the
     * caster in its facing; the attackPower copied here is recomputed by setLevel.
     */
    private static void spawnType33(int anim, Actor caster) {
        Actor summon;
        (summon = Game.spawnActor(33, anim, caster)).setFlag(1, caster.hasFlag(1));
        summon.level = caster.level;
        summon.attackPower = caster.attackPower;
        switch (anim) {
            case 0:
                summon.copyPosition(hero);
                break;
            case 1:
                summon.copyPosition(caster);
                if (summon.hasFlag(1)) {
                    summon.posX -= 300;
                    break;
                }
                summon.posX += 300;
                break;
            case 2:
                summon.copyPosition(caster);
                if (summon.hasFlag(1)) {
                    summon.posX -= 110;
                    break;
                }
                summon.posX += 110;
                break;
            default:
                break;
        }
        summon.setLevel(caster.level);
        summon.activate();
        summon.bounds = new short[]{-8, -8, 8, 8};
    }

    /**
     * Hits the hero directly, once per summon, by setting the hero's pending hit; animation 1
     * drags the hero toward the summon by 2 a tick, or by 6 while hero.velX is positive.
     */
    private void stepType33() {
        if (boxesOverlap(hitBoxNow(hasFlag(1)), hero.hurtBoxNow(hero.hasFlag(1))) && sensor.indexOf(hero) == -1) {
            sensor.add(hero);
            Game.comboHit = false;
            hero.hasTarget = true;
            hero.target = this;
            attacking = true;
        }
        if (active) {
            remove();
            return;
        }
        switch (getState()) {
            case 0:
                return;
            case 1:
                if (posX > hero.posX) {
                    if (hero.velX > 0) {
                        hero.posX += 6;
                        return;
                    }
                    hero.posX += 2;
                    return;
                }
                if (hero.velX > 0) {
                    hero.posX -= 6;
                    return;
                }
                hero.posX -= 2;
                break;
            case 2:
                return;
            default:
                break;
        }
    }

    private void stopFalling() {
        accelZ = 0;
        velZ = 0;
    }

    /**
     * Sets bits 64 and 4: update stops and the actor counts as dead.
     */
    private void remove() {
        setFlag(68, true);
    }

    /**
     * World copy of bounds in the shared worldBounds, overwritten on each call.
     */
    private short[] triggerBoxNow() {
        worldBounds[0] = (short) (bounds[0] + posX);
        worldBounds[1] = (short) (bounds[1] + posY);
        worldBounds[2] = (short) (bounds[2] + posX);
        worldBounds[3] = (short) (bounds[3] + posY);
        return worldBounds;
    }

    /**
     * Body box in world or screen units: isometric maps convert the position with Game.toScreen,
     * otherwise the offsets are scaled by 4, so 0,0,1,1 covers posX to posX + 4.
     */
    private short[] bodyBoxNow() {
        if (Game.isometric) {
            // Screen position packed as x in the high and y in the low 16 bits
            int packed;
            short screenX = (short) ((packed = Game.toScreen(posX, posY)) >> 16 & 0xffff);
            short screenY = (short) (packed & 0xffff);
            areaBox[0] = (short) (attackBox[0] + screenX);
            areaBox[1] = (short) (attackBox[1] + screenY);
            if (hasFlag(1)) {
                areaBox[2] = (short) (attackBox[3] + screenX);
                areaBox[3] = (short) (attackBox[2] + screenY);
            } else {
                areaBox[2] = (short) (attackBox[2] + screenX);
                areaBox[3] = (short) (attackBox[3] + screenY);
            }
        } else {
            areaBox[0] = (short) ((attackBox[0] << 2) + posX);
            areaBox[1] = (short) ((attackBox[1] << 2) + posY);
            areaBox[2] = (short) ((attackBox[2] << 2) + posX);
            areaBox[3] = (short) ((attackBox[3] << 2) + posY);
        }
        return areaBox;
    }

    private boolean boxesOverlap(short[] first, short[] second) {
        return rectsOverlap(first[0], first[1], first[2], first[3], second[0], second[1], second[2], second[3]);
    }

    /**
     * Uses this actor's height but the other's posY, so a jumping actor measures from its drawn
     * height.
     */
    private boolean isNear(Actor other, int rangeX, int rangeY) {
        return withinRange(posX, height, other.posX, other.posY, rangeX, rangeY);
    }

    /**
     * Edges count: a gap of exactly rangeX is within range.
     */
    private static boolean withinRange(int x1, int y1, int x2, int y2, int rangeX, int rangeY) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        if (dy <= rangeY && dx <= rangeX) {
            return true;
        }
        return false;
    }

    /**
     * Edges count; a null box or a disabled actor gives false.
     */
    private boolean contains(int x, int y, short[] box) {
        if (!disabled && box != null && x <= box[2] && y <= box[3] && x >= box[0] && y >= box[1]) {
            return true;
        }
        return false;
    }

    /**
     * Same lane means within 12 units of depth, or 22 for type 22.
     */
    private boolean sameLane(Actor other) {
        int dy;
        if ((dy = posY - other.posY) < 0) {
            dy = -dy;
        }
        if (type == 22) {
            if (dy <= 22) {
                return true;
            }
            return false;
        }
        if (dy <= 12) {
            return true;
        }
        return false;
    }

    /**
     * Collision layer 2; -1 is treated as blocked by moveClamp and startCooldown.
     */
    private static int tileAt(int x, int y) {
        if (Game.isometric) {
            return Game.getTile(x, y, 2, true, false);
        }
        return Game.getTile(x, y, 2, false, false);
    }

    /**
     * Copies home as well as the position, so a spawned effect shares its source's home.
     */
    private void copyPosition(Actor other) {
        posX = other.posX;
        posY = other.posY;
        height = other.height;
        homeX = other.homeX;
        homeH = other.homeH;
        homeY = other.homeY;
    }

    /**
     * Restarts when asked or when anim differs: resets step and tick, loads the first frame,
     * clears active and sets dirty so the next animate() shows that frame for a tick. The
     * non-short-circuit | gives the same result as ||.
     */
    private void playAnim(int anim, boolean restart, boolean loop) {
        if (restart | anim != this.animState[1]) {
            this.animState[1] = anim;
            this.animState[3] = 0;
            this.animState[2] = 0;
            this.animState[0] = kind.getAnimFrame(this.animState[1], this.animState[2]);
            active = false;
            frameOverride = -1;
            this.shadow = loop;
            dirty = true;
        }
    }

    /**
     * Skips one advance right after a restart, then stores whether kind.advanceFrame reports the
     * animation done.
     */
    public final void animate() {
        if (dirty) {
            dirty = false;
            return;
        }
        active = kind.advanceFrame(animState, shadow);
    }

    public final void getImage(Graphics graphics, int x, int y, boolean mirror, boolean flip) {
        if (!hidden) {
            drawShape(graphics, x, y, frameOverride != -1 ? frameOverride : animState[0], mirror, flip);
        }
    }

    /**
     * The packed offset holds x in the high 16 bits and y in the low 16.
     */
    public final void drawAnim(Graphics graphics, int x, int y, int anim, int rotation, boolean mirror, boolean flip) {
        playAnim(anim, false, true);
        if (rotation != 0) {
            // Offset packed as x in the high and y in the low 16 bits
            int offset = Game.computeOffset(rotation, 0, kind.frameFlags[1 + anim * 5] & 0xff, 1);
            x -= (offset & ~0xffff) >> 16;
            y -= offset & 0xffff;
        }
        getImage(graphics, x, y, mirror, flip);
    }

    public final void drawShape(Graphics graphics, int x, int y, int frame, boolean mirror, boolean flip) {
        if (!hidden) {
            kind.drawShape(graphics, frames, x, y, frame, mirror, flip);
        }
    }

    public final int getState() {
        return animState[1];
    }

    private int animStep() {
        return animState[2];
    }

    private int animTick() {
        return animState[3];
    }

    private int bodyOffset(int edge, boolean mirror) {
        return kind.bodyEdge(animState[0], edge, mirror);
    }

    /**
     * Attack box of the current frame in world units, offset by height so it follows jumps;
     * hurtBoxNow does the same with body edges.
     */
    private short[] hitBoxNow(boolean mirror) {
        int frame = animState[0];
        hitBox[0] = (short) (kind.hitEdge(frame, 0, mirror) + posX);
        hitBox[1] = (short) (kind.hitEdge(frame, 1, mirror) + height);
        hitBox[2] = (short) (kind.hitEdge(frame, 2, mirror) + posX);
        hitBox[3] = (short) (kind.hitEdge(frame, 3, mirror) + height);
        return hitBox;
    }

    private short[] hurtBoxNow(boolean mirror) {
        int frame = animState[0];
        bodyBox[0] = (short) (kind.bodyEdge(frame, 0, mirror) + posX);
        bodyBox[1] = (short) (kind.bodyEdge(frame, 1, mirror) + height);
        bodyBox[2] = (short) (kind.bodyEdge(frame, 2, mirror) + posX);
        bodyBox[3] = (short) (kind.bodyEdge(frame, 3, mirror) + height);
        return bodyBox;
    }

    /**
     * Strict overlap of two left, top, right, bottom boxes: touching edges do not count, and a box
     * of zero width and height never overlaps, so (0,0,10,10) and (10,0,20,10) give false; a
     * disabled or hidden actor never overlaps.
     */
    private boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        if (!disabled && !hidden) {
            if (left1 == right1 && top1 == bottom1 || left2 == right2 && top2 == bottom2) {
                return false;
            }
            if (left2 < right1 && top2 < bottom1 && right2 > left1 && bottom2 > top1) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Same test for x, y, width, height boxes but inclusive: (0,0,10,10) and (10,0,5,5) touch and
     * count.
     */
    public static boolean overlaps(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        if (by + bh >= ay && by <= ay + ah && bx + bw >= ax && bx <= ax + aw) {
            return true;
        }
        return false;
    }

    /**
     * Zeroes the animation state and dirty only.
     */
    private void clearStats() {
        animState[0] = 0;
        animState[1] = 0;
        animState[2] = 0;
        animState[3] = 0;
        dirty = false;
    }
}
