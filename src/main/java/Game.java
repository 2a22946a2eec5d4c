/*
 * Runs a MIDP game on one Canvas. A thread ticks about fifteen times a second and turns the key
 * edges gathered by the key callbacks into held, pressed and released masks. The top screen item
 * uses those masks; when no item is open, the current state uses them. changeState only queues a
 * state, and the next tick enters it: the screen stack is cleared and, for play, the queued map is
 * read from a resource and its actors are built. Map, actor, hero, inventory and quest data are
 * static and shared with actors and menus, while camera, stack and state live on the single
 * instance the constructor records. Tick and paint hold the same lock, and saves are one
 * record-store record whose field order loadGame reads back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas: the loop, keys, the screen stack, states and camera (one instance, made by
 * XConnection), and the map, sprite, hero, item and quest data (static).
 */
public final class Game extends Canvas implements Runnable
{
	/**
	 * Title has no drawing of its own: tick opens a title ListBox whenever the stack is empty, and
	 * paint draws only the stack over black.
	 */
	public static final int STATE_TITLE = 0;
	public static final int STATE_OTHER = 4;
	public static final int STATE_PLAY = 10;
	public static final int STATE_WORLD = 21;

	/**
	 * Tile edge in pixels; map size, the visible tile window and getTile's point-to-cell division
	 * all use it.
	 */
	private static final int TILE = 16;

	/**
	 * Set by the constructor; static helpers such as tickCombo and openService reach the instance
	 * through it, so a Game must exist before they run.
	 */
	private static Game screen;

	private static Random rand = new Random();

	// Keys as bit masks: held now, went down this tick, went up this tick.
	private static int heldKeys;
	private static int pressedKeys;
	private static int releasedKeys;
	/**
	 * rawKeys tracks keys physically down; downEvents and upEvents gather edges between ticks and
	 * are emptied by readKeys.
	 */
	private static int rawKeys;
	private static int downEvents;
	private static int upEvents;

	public static MapData[] sprites = new MapData[64];
	public static Image[] images = new Image[16];
	/**
	 * Per image id, how many sprite loads used that image; loadSprite only raises it.
	 */
	public static int[] imageRefs = new int[16];

	public static int playerType = 28;
	public static String playerName = "";
	private static final String DEFAULT_NAME = "\u827e\u4e9a";

	// Map
	public static byte[][] tiles;
	public static int mapCols;
	public static int mapRows;
	public static int mapWidth;
	public static int mapHeight;
	public static boolean isometric;
	/**
	 * x,y pairs, one pair per entrance, read by loadMap.
	 */
	private static short[] entrances = new short[0];
	public static Actor[] actors = new Actor[32];
	public static int actorCount;
	public static Actor[] actorsById = new Actor[256];
	public static int maxActorId;
	/**
	 * Map actors take ids 1 to maxActorId; fixedActorCount is one past that, where spawned ids
	 * begin.
	 */
	public static int fixedActorCount;
	private static int nextActorId;
	public static short[] triggerBoxes = new short[1024];
	public static short[][][] scripts = new short[0][][];
	public static short[] scriptOwners = new short[0];
	public static String[] strings = new String[0];
	private static String[] rawStrings = new String[0];
	public static int groupCount;
	public static int[] groupSizes = new int[0];
	public static short[][] groupMembers = new short[0][];
	public static int currentGroup;
	public static int currentMap = -1;
	public static int nextMap;
	public static int entrance;
	public static int nextEntrance;
	public static int spawnX = -1;
	public static int spawnY = -1;
	public static boolean spawnFacing;
	public static boolean mapChanged;
	public static boolean sameMapWarp;
	public static int mapRow;
	public static int mapCol;
	public static int targetRow;
	public static int targetCol;
	/**
	 * Script variables, 128 shorts, kept across maps and saved; message boxes and menus write
	 * their answers here.
	 */
	public static short[] variables = new short[128];
	public static int selectionIndex;
	public static Sensor bossList = new Sensor();
	public static Actor cameraTarget;
	public static boolean inCutscene;
	public static Actor cutsceneActor;
	/**
	 * The actor whose update is running, or null outside updateActors; endFade moves that actor's
	 * script on.
	 */
	private static Actor updating;

	// Hero
	public static int exp;
	public static int expToLevel = 100;
	public static int attack;
	public static int armor;
	public static int strength;
	public static int toughness;
	public static int hpGrowth;
	public static int mpGrowth;
	public static int critRate;
	public static int dodgeRate;
	public static int critBonus;
	public static int dodgeBonus;
	public static int skillPoints;
	public static int bonusPoints;
	public static int comboCount;
	public static boolean comboHit;
	public static int comboTimer;
	public static boolean comboActive;
	public static int bestCombo;
	public static int savedLevel;
	public static int savedHp;
	public static int savedMp;
	public static int savedMaxHp;
	public static int savedMaxMp;
	/**
	 * MP cost of skills 0 to 3, indexed by useSkill.
	 */
	private static final int[] SKILL_COST = {10, 20, 30, 40};

	// Items and quests
	public static Item[] items = new Item[117];
	public static int[] itemCounts = new int[117];
	public static int[] storage = new int[117];
	/**
	 * Item id worn in each category 0-5, or -1 for none.
	 */
	public static int[] equipped = new int[6];
	public static int[] quickSlots = new int[2];
	public static int gold;
	public static Quest[] quests = new Quest[16];
	public static int[] killCounts = new int[64];

	public static int hitSoundData = 80;
	public static int bounceSoundData = 120;

	public static int fontHeight = 12;
	public static int charWidth = 12;
	public static String statusText = "";

	/**
	 * Set by ticks and key edges; run repaints only while it is set.
	 */
	private static boolean dirty;
	private static boolean playing;
	private static boolean inputLocked;
	private static boolean canMove = true;
	private static boolean canAttack = true;
	private static boolean hudVisible = true;
	/**
	 * fadeLevel 0 is clear and 255 fully covered; fadeStep is added each tick, positive to cover,
	 * negative to uncover, 0 when idle.
	 */
	private static int fadeLevel;
	private static int fadeStep;
	private static int shakeTicks;
	private static int flashTicks;

	public final XConnection midlet;
	public ScreenItem[] screenItems = new ScreenItem[8];
	public int itemCount;
	public boolean baseVisible = true;
	public int state = -1;
	/**
	 * -1 when no change is queued.
	 */
	private int pendingState = -1;
	private int pendingTransition;
	private Object[] pendingArgs;
	private Object[] stateArgs;
	public boolean gameOver;
	public boolean loadedFromSave;
	public boolean scriptPaused;
	public int cameraX;
	public int cameraY;
	private int cameraGoalX;
	private int cameraGoalY;
	private int cameraSpeedX;
	private int cameraSpeedY;
	/**
	 * View size in pixels; paint uses the same 176 by 228 as literals.
	 */
	public int viewWidth = 176;
	public int viewHeight = 228;
	public int minX;
	public int maxX;
	/**
	 * minY and maxY, the play band, are set only by loadMap; updateCamera sets minX and maxX to
	 * the view's edges.
	 */
	public int minY;
	public int maxY;
	public final Counter comboDisplay = new Counter();
	public final ListBox storeMenu;
	private String toastText;
	private int toastTicks;
	private boolean toastTop;
	private boolean letterbox;
	private boolean paused;

	/**
	 * Shows a number for a while: show(seconds, on) starts or stops it, tick() counts it down.
	 */
	public static final class Counter
	{
		/**
		 * At 15 ticks a second, show(2, true) sets 30; tickCombo counts it down, and the HUD shows
		 * the combo while it is above 0.
		 */
		public int ticks;

		public void show(int seconds, boolean on)
		{
			this.ticks = on ? seconds * 15 : 0;
		}
	}

	/**
	 * Builds the item table when the class loads. Weapons 0-14 take grade id + 1, so id 14 has
	 * attack 120 and price 900. Ids 15-59 come in blocks of nine per slot: id 24 is slot 2 grade
	 * 1, id 59 is slot 5 grade 9, and power is grade * 3. Potions pair up, even offsets HP at
	 * grade * 100 and odd offsets MP at grade * 50, so 103 restores 200 HP. clearInventory and
	 * initQuests run only after the table exists.
	 */
	static
	{
		// Names indexed by equipment slot 0-5.
		String[] kinds = {"\u5251", "\u5934\u76d4", "\u94e0\u7532", "\u62a4\u817f", "\u6212\u6307", "\u9879\u94fe"};
		for (int id = 0; id < 60; id++)
		{
			int slot = id < 15 ? 0 : (id - 15) / 9 + 1;
			int grade = slot == 0 ? id + 1 : (id - 15) % 9 + 1;
			String name = kinds[slot] + grade;
			items[id] = slot == 0 ? new Equipment(id, name, grade * 8, grade * 60) : new Item(id, slot, name, grade * 3, grade * 50);
		}
		for (int id = 60; id < 101; id++)
		{
			items[id] = new Item(id, 7, "\u6750\u6599" + (id - 59), 0, 10);
		}
		for (int id = 101; id < 111; id++)
		{
			int grade = (id - 101) / 2 + 1;
			String name = ((id - 101) % 2 == 0 ? "\u751f\u547d\u836f\u6c34" : "\u9b54\u6cd5\u836f\u6c34") + grade;
			items[id] = new Item(id, 6, name, (id - 101) % 2 == 0 ? grade * 100 : grade * 50, grade * 30);
		}
		for (int id = 111; id < 116; id++)
		{
			items[id] = new Item(id, 7, "\u5b9d\u7269" + (id - 110), 0, 500);
		}
		// addItem and removeItem turn id 116 into changes of gold, and its price of 0 keeps it out
		// of openShop.
		items[116] = new Item(116, 8, "\u91d1\u5e01", 0, 0);
		clearInventory();
		initQuests();
	}

	/**
	 * Records the instance first so static helpers work, reads the font metrics used for text
	 * layout, and queues the title state, which the first tick enters. The loop thread starts
	 * last, so that tick sees every field set.
	 */
	public Game(XConnection midlet)
	{
		this.midlet = midlet;
		screen = this;
		setFullScreenMode(true);
		Font font = Font.getDefaultFont();
		fontHeight = font.getHeight();
		charWidth = font.charWidth('\u4e2d');
		this.storeMenu = new ListBox(this, ListBox.STORE, null, null);
		changeState(STATE_TITLE, 0, null);
		new Thread(this).start();
	}

	public static Game getScreen()
	{
		return screen;
	}

	// ---------------------------------------------------------------- loop and keys

	public void run()
	{
		// Each pass ticks under the instance lock that paint also takes, and repaints only if
		// something changed. A pass aims at 66 ms: a 20 ms tick sleeps 46, and any tick over 56 ms
		// still sleeps the 10 ms floor. Interruption ends the loop.
		while (true)
		{
			long start = System.currentTimeMillis();
			// While the canvas is hidden no tick runs, so timers and fades freeze; the sleeping
			// goes on.
			if (!this.paused)
			{
				synchronized (this)
				{
					tick();
				}
				if (dirty)
				{
					dirty = false;
					repaint();
					serviceRepaints();
				}
			}
			long wait = 66 - (System.currentTimeMillis() - start);
			try
			{
				Thread.sleep(wait < 10 ? 10 : wait);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	/**
	 * The platform calls this when the canvas leaves the screen; run skips ticks until showNotify
	 * clears the flag.
	 */
	public void hideNotify()
	{
		this.paused = true;
	}

	protected void showNotify()
	{
		this.paused = false;
	}

	/**
	 * Key callbacks only record edges, under the class lock that the static synchronized readKeys
	 * also takes, so a tick reads a consistent set.
	 */
	protected void keyPressed(int keyCode)
	{
		int bit = keyBit(keyCode);
		synchronized (Game.class)
		{
			downEvents |= bit;
			rawKeys |= bit;
		}
	}

	protected void keyReleased(int keyCode)
	{
		int bit = keyBit(keyCode);
		synchronized (Game.class)
		{
			upEvents |= bit;
			rawKeys &= ~bit;
		}
	}

	/**
	 * Bits are 1 left, 2 right, 4 up, 8 down, 16 attack and 64 confirm, with number and symbol
	 * keys from 128 up; codes -6 and -7 give 64 and 32. Fire gives 16 | 64, so one press attacks
	 * in play and confirms in menus. Unknown codes give 0, including codes getGameAction rejects.
	 */
	private int keyBit(int keyCode)
	{
		switch (keyCode)
		{
			case KEY_NUM1:
				return 128;
			case KEY_NUM0:
				return 256;
			case KEY_NUM3:
				return 512;
			case KEY_NUM7:
				return 1024;
			case KEY_NUM9:
				return 2048;
			case KEY_STAR:
				return 4096;
			case KEY_POUND:
				return 8192;
			case -6:
				return 64;
			case -7:
				return 32;
			default:
				break;
		}
		int action = 0;
		try
		{
			action = getGameAction(keyCode);
		}
		catch (IllegalArgumentException e)
		{
			return 0;
		}
		switch (action)
		{
			case LEFT:
				return 1;
			case RIGHT:
				return 2;
			case UP:
				return 4;
			case DOWN:
				return 8;
			case FIRE:
				return 16 | 64;
			default:
				return 0;
		}
	}

	/**
	 * Held includes downEvents, so a key pressed and released between two ticks still counts. For
	 * such a tap rawKeys is 0, yet held, pressed and released all carry its bit for one tick. Any
	 * edge marks the frame dirty.
	 */
	private static synchronized void readKeys()
	{
		pressedKeys = downEvents;
		releasedKeys = upEvents;
		heldKeys = rawKeys | downEvents;
		downEvents = 0;
		upEvents = 0;
		if ((pressedKeys | releasedKeys) != 0)
		{
			dirty = true;
		}
	}

	public static boolean isKeyHeld(int mask)
	{
		return (heldKeys & mask) != 0;
	}

	public static boolean isKeyPressed(int mask)
	{
		return (pressedKeys & mask) != 0;
	}

	public static boolean isKeyReleased(int mask)
	{
		return (releasedKeys & mask) != 0;
	}

	/**
	 * Drops every key state, edges not yet read included, so a confirm still held does not act
	 * again on a new state or screen item.
	 */
	public static synchronized void resetKeys()
	{
		heldKeys = 0;
		pressedKeys = 0;
		releasedKeys = 0;
		rawKeys = 0;
		downEvents = 0;
		upEvents = 0;
	}

	/**
	 * One step of the game: keys, the top screen item, then the current state.
	 */
	public void tick()
	{
		readKeys();
		// enterState clears the keys, so the tick that enters a state acts on no input.
		if (this.pendingState != -1)
		{
			enterState();
		}
		// An open screen item takes all input and the state below does not run, so play waits
		// behind menus.
		ScreenItem top = getDialog();
		if (top != null)
		{
			top.onSelect();
			markDirty();
		}
		else if (this.state == STATE_PLAY)
		{
			if (this.gameOver)
			{
				if (isKeyPressed(64))
				{
					changeState(STATE_TITLE, 0, null);
				}
			}
			else if (playing)
			{
				updateActors();
			}
		}
		else if (this.state == STATE_OTHER)
		{
			if (isKeyPressed(64))
			{
				changeState(STATE_TITLE, 0, null);
			}
		}
		else if (this.state == STATE_WORLD)
		{
			// Right and left move the world-map cursor over 6 columns, and down and up over 4
			// rows, clamped at the edges; pressing both cancels out.
			mapCol = Math.max(0, Math.min(5, mapCol + (isKeyPressed(2) ? 1 : 0) - (isKeyPressed(1) ? 1 : 0)));
			mapRow = Math.max(0, Math.min(3, mapRow + (isKeyPressed(8) ? 1 : 0) - (isKeyPressed(4) ? 1 : 0)));
			// Confirm goes back to play directly, without changeState, so the map is not reloaded.
			if (isKeyPressed(64))
			{
				resetKeys();
				this.state = STATE_PLAY;
			}
		}
		else if (this.state == STATE_TITLE && this.itemCount == 0)
		{
			// The title state opens a new ListBox whenever its stack is empty, so closing one
			// brings up a fresh one on the next tick.
			new ListBox(this, ListBox.TITLE, null, null).open(0, null);
		}
		if (this.toastTicks > 0)
		{
			this.toastTicks--;
		}
		// Moves fadeLevel toward 255 when fadeStep is positive or toward 0 when it is negative,
		// clamped, and stops once that end is reached.
		if (fadeLevel != (fadeStep > 0 ? 255 : 0) && fadeStep != 0)
		{
			fadeLevel = Math.max(0, Math.min(255, fadeLevel + fadeStep));
		}
		if (shakeTicks > 0)
		{
			shakeTicks--;
		}
		if (flashTicks > 0)
		{
			flashTicks--;
		}
		// Scripts wait while a fade-in runs (after a state change or script command 44).
		this.scriptPaused = fadeStep < 0 && fadeLevel > 0;
		// Title redraws only on key edges or while a toast shows; other states redraw every tick.
		if (this.state != STATE_TITLE || this.toastTicks > 0)
		{
			markDirty();
		}
	}

	private void updateActors()
	{
		for (int i = 0; i < actorCount; i++)
		{
			Actor actor = actors[i];
			updating = actor;
			int keys = heldKeys;
			int pressed = pressedKeys;
			if (actor == Actor.hero)
			{
				// The hero alone reads the keys through the lock and the control switches.
				int mask = inputLocked ? 0 : ~((canMove ? 0 : 15) | (canAttack ? 0 : 16));
				heldKeys &= mask;
				pressedKeys &= mask;
			}
			actor.update();
			if (actor == Actor.hero)
			{
				// Restores the real masks, so later actors and the rest of the tick see the keys.
				heldKeys = keys;
				pressedKeys = pressed;
			}
		}
		updating = null;
		// Dead or removed actors (flag 64) leave the list; map actors brought back by a script
		// come back into it.
		Actor[] live = new Actor[Math.max(32, actorCount + 8)];
		int count = 0;
		// Map actors are taken from actorsById, so one whose flag 64 is cleared again returns; a
		// spawned actor lives only in actors and is gone once dropped.
		for (int id = 1; id <= maxActorId; id++)
		{
			if (actorsById[id] != null && !actorsById[id].hasFlag(64))
			{
				live[count++] = actorsById[id];
			}
		}
		for (int i = 0; i < actorCount; i++)
		{
			// A slot at or past fixedActorCount marks actors outside the map table; the length
			// check keeps the copy inside the new array of at least actorCount + 8.
			if (actors[i].slot >= fixedActorCount && !actors[i].hasFlag(64) && count < live.length)
			{
				live[count++] = actors[i];
			}
		}
		actors = live;
		actorCount = count;
		// Following uses the default quarter-step glide, so the camera trails a moving target a
		// little.
		if (cameraTarget != null)
		{
			moveCameraX(cameraTarget.posX, 0, 0, false);
			moveCameraY(cameraTarget.posY, 0, 0, false);
		}
		updateCamera();
		// A cutscene ends when the camera has reached both goals; cutsceneActor is cleared before
		// its script advances.
		if (inCutscene && this.cameraX == this.cameraGoalX && this.cameraY == this.cameraGoalY)
		{
			inCutscene = false;
			Actor caller = cutsceneActor;
			cutsceneActor = null;
			if (caller != null)
			{
				caller.advanceScript();
			}
		}
	}

	public static void markDirty()
	{
		dirty = true;
	}

	public static void setPlaying(boolean on)
	{
		playing = on;
	}

	// ---------------------------------------------------------------- states

	/**
	 * Asks for a new state; it is entered at the start of the next tick, with a fade-in lasting
	 * transition ticks. args[0], if given, is the text of the other screen (state 4).
	 */
	public void changeState(int newState, int transition, Object[] args)
	{
		// A second call before the next tick overrides the first; only the last request is
		// entered.
		this.pendingState = newState;
		this.pendingTransition = transition;
		this.pendingArgs = args;
	}

	/**
	 * Starts the fade-in, empties the screen stack from the top, and resets per-state data. With
	 * transition 7, fadeStep is -255 / 7 - 1 = -37, so fadeLevel goes 255, 218, ..., 33, 0 in
	 * seven ticks; without the -1 it would need eight.
	 */
	private void enterState()
	{
		int newState = this.pendingState;
		this.pendingState = -1;
		this.stateArgs = this.pendingArgs;
		if (this.pendingTransition > 0)
		{
			fadeLevel = 255;
			fadeStep = -255 / this.pendingTransition - 1;
		}
		while (this.itemCount > 0)
		{
			removeItem(this.screenItems[this.itemCount - 1]);
		}
		this.baseVisible = true;
		if (newState == STATE_TITLE)
		{
			this.gameOver = false;
			playing = false;
			inCutscene = false;
			// currentMap -1 means no map is loaded.
			currentMap = -1;
			actorCount = 0;
			Actor.hero = null;
		}
		else if (newState == STATE_PLAY)
		{
			this.gameOver = false;
			// newGame and loadGame set nextMap before they queue this state.
			loadMap(nextMap);
			this.loadedFromSave = false;
			playing = true;
		}
		else if (newState == STATE_OTHER)
		{
			playing = false;
		}
		this.state = newState;
		resetKeys();
	}

	/**
	 * Resets the run's data and queues play on map 0 with a seven-tick fade-in; hero stats and
	 * items are reset by initHeroStats and clearInventory, not here.
	 */
	public void newGame(int type)
	{
		playerType = type;
		nextMap = 0;
		mapChanged = false;
		sameMapWarp = false;
		this.loadedFromSave = false;
		// spawnX -1 with mapChanged false leaves the start position to the map's actors, since
		// loadMap picks an entrance only on a change or a warp.
		spawnX = -1;
		spawnY = -1;
		gold = 0;
		playerName = "";
		variables = new short[128];
		killCounts = new int[64];
		storage = new int[117];
		changeState(STATE_PLAY, 7, null);
	}

	// ---------------------------------------------------------------- screen stack

	/**
	 * Puts an item on top; the item below is hidden until the new one is dismissed, and a
	 * full-screen item hides the map too.
	 */
	public void addItem(ScreenItem item)
	{
		if (this.itemCount > 0)
		{
			this.screenItems[this.itemCount - 1].visible = false;
		}
		// A full array doubles: 8, then 16, and so on.
		if (this.itemCount == this.screenItems.length)
		{
			ScreenItem[] grown = new ScreenItem[this.itemCount * 2];
			System.arraycopy(this.screenItems, 0, grown, 0, this.itemCount);
			this.screenItems = grown;
		}
		item.visible = true;
		this.screenItems[this.itemCount++] = item;
		// Only an item covering the whole 176 by 228 screen hides the map.
		if (item.width >= 176 && item.height >= 228)
		{
			this.baseVisible = false;
		}
		// Clears the keys, so the press that opened the item is not seen by it.
		resetKeys();
		markDirty();
	}

	/**
	 * Removes by identity from any depth and shifts the rest down; an item not on the stack
	 * changes only the dirty flag.
	 */
	public void removeItem(ScreenItem item)
	{
		for (int i = 0; i < this.itemCount; i++)
		{
			if (this.screenItems[i] == item)
			{
				System.arraycopy(this.screenItems, i + 1, this.screenItems, i, this.itemCount - i - 1);
				this.screenItems[--this.itemCount] = null;
				break;
			}
		}
		markDirty();
	}

	public ScreenItem getDialog()
	{
		return this.itemCount > 0 ? this.screenItems[this.itemCount - 1] : null;
	}

	// ---------------------------------------------------------------- camera

	public void moveCameraX(int pos, int offset, int speed, boolean now)
	{
		// Centres pos + offset in the view, then clamps to the map: with mapWidth 320 and pos 300,
		// 300 - 88 = 212 is cut to 320 - 176 = 144. On a map narrower than the view the outer max
		// makes the goal 0. Speed 0 glides by quarters, and now jumps there at once.
		this.cameraGoalX = Math.max(0, Math.min(mapWidth - this.viewWidth, pos + offset - this.viewWidth / 2));
		this.cameraSpeedX = speed;
		if (now)
		{
			this.cameraX = this.cameraGoalX;
		}
	}

	public void moveCameraY(int pos, int offset, int speed, boolean now)
	{
		this.cameraGoalY = Math.max(0, Math.min(mapHeight - this.viewHeight, pos + offset - this.viewHeight / 2));
		this.cameraSpeedY = speed;
		if (now)
		{
			this.cameraY = this.cameraGoalY;
		}
	}

	/**
	 * Glides the camera a quarter of the way to its goal (or by the given speed), and keeps the
	 * play area on the view.
	 */
	public void updateCamera()
	{
		this.cameraX = glide(this.cameraX, this.cameraGoalX, this.cameraSpeedX);
		this.cameraY = glide(this.cameraY, this.cameraGoalY, this.cameraSpeedY);
		// minX and maxX follow the view's left and right edges in map pixels.
		this.minX = this.cameraX;
		this.maxX = this.cameraX + this.viewWidth;
	}

	private static int glide(int from, int to, int speed)
	{
		// With speed 0 each step is a quarter of the remaining distance, at least 1: from 0 toward
		// 100 the camera goes 25, 43, 57, and so on. It snaps to the goal once the gap is no more
		// than the step. A positive speed moves at that fixed rate and snaps the same way.
		int step = speed > 0 ? speed : Math.max(1, Math.abs(to - from) / 4);
		if (Math.abs(to - from) <= step)
		{
			return to;
		}
		return from + (to > from ? step : -step);
	}

	// ---------------------------------------------------------------- effects

	public void showToast(String text, boolean top, boolean replace)
	{
		// A running toast is kept unless replace is set; a new one lasts 30 ticks, about two
		// seconds.
		if (replace || this.toastTicks == 0)
		{
			this.toastText = text;
			this.toastTop = top;
			this.toastTicks = 30;
		}
	}

	public static void tickCombo()
	{
		if (screen.comboDisplay.ticks > 0)
		{
			screen.comboDisplay.ticks--;
		}
	}

	public void setLetterbox(boolean on)
	{
		this.letterbox = on;
	}

	public static void setHudVisible(boolean on)
	{
		hudVisible = on;
	}

	public static void startFade()
	{
		// Covers the screen at 32 a tick, from 0 to 255 in eight ticks.
		fadeStep = 32;
	}

	/**
	 * Called each tick by script command 44: starts the fade-in once, and moves the script on
	 * when it is done.
	 */
	public static void endFade()
	{
		// The first call after startFade turns the fade around at 32 a tick. Later calls wait for
		// a clear screen, then stop the fade and call skipStep on the actor being updated. Called
		// with no fade running and a clear screen, it moves on at once.
		if (fadeStep > 0)
		{
			fadeStep = -32;
		}
		else if (fadeLevel == 0 && updating != null)
		{
			fadeStep = 0;
			updating.skipStep();
		}
	}

	/**
	 * kind 0 shakes the screen, any other kind flashes it, for the given ticks.
	 */
	public static void triggerEvent(int kind, int ticks)
	{
		if (kind == 0)
		{
			shakeTicks = ticks;
		}
		else
		{
			flashTicks = ticks;
		}
	}

	public static void lockInput()
	{
		inputLocked = true;
	}

	public static void unlockInput()
	{
		inputLocked = false;
	}

	public static void setControls(boolean move, boolean attack)
	{
		canMove = move;
		canAttack = attack;
	}

	public void playSound(int id, int data)
	{
		// Sound id n plays note 60 + 2n; data of 0 or less falls back to 100 ms.
		playTone(60 + id * 2, data > 0 ? data : 100);
	}

	public static void playMusic(int n)
	{
		// Track n is a single 400 ms note, 48 + 4n.
		playTone(48 + n * 4, 400);
	}

	/**
	 * Each tone gets its own thread, so the loop does not wait on playTone; volume is 60 of 100.
	 */
	private static void playTone(final int note, final int duration)
	{
		new Thread()
		{
			public void run()
			{
				try
				{
					Manager.playTone(note, duration, 60);
				}
				catch (Throwable e)
				{
					// No sound device: the game goes on silently.
				}
			}
		}.start();
	}

	// ---------------------------------------------------------------- drawing

	protected void paint(Graphics g)
	{
		// Holds the lock that tick holds, so each frame shows a whole tick. Drawing order is
		// background, state view, screen items bottom to top, then the toast above everything.
		synchronized (this)
		{
			g.setClip(0, 0, 176, 228);
			g.setColor(0);
			g.fillRect(0, 0, 176, 228);
			if (this.state == STATE_OTHER)
			{
				g.setColor(0xFFFFFF);
				String text = this.stateArgs != null && this.stateArgs.length > 0 ? (String) this.stateArgs[0] : "\u672a\u5b8c\u5f85\u7eed";
				drawString(g, text, 88, 100, Graphics.HCENTER | Graphics.TOP);
				drawString(g, "\u786e\u5b9a", 4, 228 - fontHeight - 2, 0);
			}
			else if (this.state == STATE_PLAY || this.state == STATE_WORLD)
			{
				if (this.baseVisible)
				{
					paintPlay(g);
				}
				if (this.state == STATE_WORLD)
				{
					paintWorld(g);
				}
			}
			for (int i = 0; i < this.itemCount; i++)
			{
				this.screenItems[i].paint(g);
			}
			if (this.toastTicks > 0 && this.toastText != null)
			{
				// The toast box is centred at x 88, 8 px wider than its text, near the top or in
				// the middle.
				int y = this.toastTop ? 24 : 100;
				int w = Font.getDefaultFont().stringWidth(this.toastText) + 8;
				g.setColor(0x202040);
				g.fillRect(88 - w / 2, y, w, fontHeight + 4);
				g.setColor(0xFFFFFF);
				drawString(g, this.toastText, 88, y + 2, Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	private void paintPlay(Graphics g)
	{
		// Shake moves the play view 3 px right or left on alternate ticks; the translate is undone
		// after the actors.
		int shake = shakeTicks > 0 ? (shakeTicks % 2 == 0 ? 3 : -3) : 0;
		g.translate(shake, 0);
		// Draws rows firstRow to firstRow + 15 and columns firstCol to firstCol + 12, enough to
		// cover a view that starts part way into a tile.
		int firstCol = Math.max(0, this.cameraX / TILE);
		int firstRow = Math.max(0, this.cameraY / TILE);
		for (int row = firstRow; row < mapRows && row <= firstRow + 228 / TILE + 1; row++)
		{
			for (int col = firstCol; col < mapCols && col <= firstCol + 176 / TILE + 1; col++)
			{
				// A layer 2 value of -1 marks a wall, which gets an outline; floor values 0 and 1
				// each get a colour and other values share a third.
				int wall = getTile(col, row, 2, isometric, true);
				int floor = getTile(col, row, 0, isometric, true);
				// Both branches pack x high and y low; the short casts sign-extend each half, so
				// negative isometric x values come back intact.
				int packed = isometric ? toScreen(col * TILE, row * TILE) : (col * TILE) << 16 | row * TILE;
				int x = (short) (packed >> 16) - this.cameraX;
				int y = (short) packed - this.cameraY;
				g.setColor(wall == -1 ? 0x5A4632 : floor == 0 ? 0x3C6E3C : floor == 1 ? 0x7A7A6A : 0x2A4A8A);
				g.fillRect(x, y, TILE, TILE);
				if (wall == -1)
				{
					g.setColor(0x3A2A1A);
					g.drawRect(x, y, TILE - 1, TILE - 1);
				}
			}
		}
		// Actors are drawn far to near: by their ground line.
		Actor[] order = new Actor[actorCount];
		System.arraycopy(actors, 0, order, 0, actorCount);
		// Insertion sort on posY over a copy, so the update order in actors stays as it was;
		// actors with equal posY keep their list order.
		for (int i = 1; i < order.length; i++)
		{
			Actor a = order[i];
			int j = i - 1;
			while (j >= 0 && order[j].posY > a.posY)
			{
				order[j + 1] = order[j];
				j--;
			}
			order[j + 1] = a;
		}
		for (int i = 0; i < order.length; i++)
		{
			// Actors with flag 8 or without a kind are not drawn.
			if (!order[i].hasFlag(8) && order[i].kind != null)
			{
				order[i].paint(g);
			}
		}
		g.translate(-shake, 0);
		// The full-screen clip comes back before the overlays, whatever clip the actors' painting
		// left.
		g.setClip(0, 0, 176, 228);
		// Letterbox bars are 24 px at top and bottom and take the place of the HUD.
		if (this.letterbox)
		{
			g.setColor(0);
			g.fillRect(0, 0, 176, 24);
			g.fillRect(0, 204, 176, 24);
		}
		if (hudVisible && Actor.hero != null && !this.letterbox)
		{
			paintHud(g);
		}
		// A flash whites out the whole view, HUD included, while flashTicks lasts.
		if (flashTicks > 0)
		{
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, 176, 228);
		}
		if (fadeLevel > 0)
		{
			// MIDP has no alpha fill: the fade closes in as black bars from both sides.
			int w = 88 * fadeLevel / 255;
			g.setColor(0);
			g.fillRect(0, 0, w, 228);
			g.fillRect(176 - w, 0, w, 228);
		}
		if (this.gameOver)
		{
			g.setColor(0);
			g.fillRect(20, 90, 136, 48);
			g.setColor(0xFF4040);
			drawString(g, "\u6e38\u620f\u7ed3\u675f", 88, 96, Graphics.HCENTER | Graphics.TOP);
			g.setColor(0xFFFFFF);
			drawString(g, "\u786e\u5b9a", 88, 98 + fontHeight, Graphics.HCENTER | Graphics.TOP);
		}
	}

	private void paintHud(Graphics g)
	{
		Actor hero = Actor.hero;
		g.setColor(0x000000);
		g.fillRect(0, 0, 176, 20);
		g.setColor(0x602020);
		g.fillRect(30, 3, 60, 6);
		g.setColor(0xE03030);
		// Bar width is 60 px times value over max: 50 of 200 HP gives 15 px. A negative value
		// draws nothing, and a max of 0 counts as 1.
		g.fillRect(30, 3, 60 * Math.max(0, hero.value) / Math.max(1, hero.maxValue), 6);
		g.setColor(0x202060);
		g.fillRect(30, 11, 60, 6);
		g.setColor(0x3060E0);
		g.fillRect(30, 11, 60 * Math.max(0, hero.bonus) / Math.max(1, hero.maxBonus), 6);
		g.setColor(0xFFFFFF);
		drawString(g, "Lv" + hero.level, 2, 2, 0);
		drawString(g, gold + "\u91d1", 174, 2, Graphics.RIGHT | Graphics.TOP);
		if (this.comboDisplay.ticks > 0 && comboCount > 0)
		{
			g.setColor(0xFFD040);
			drawString(g, comboCount + "\u8fde\u51fb", 174, 24, Graphics.RIGHT | Graphics.TOP);
		}
	}

	private void paintWorld(Graphics g)
	{
		g.setColor(0x102030);
		g.fillRect(10, 30, 156, 120);
		// 6 by 4 cells on a 24 by 27 pitch, the range tick clamps mapCol and mapRow to; the map's
		// target cell takes another colour and the cursor cell gets a white frame.
		for (int row = 0; row < 4; row++)
		{
			for (int col = 0; col < 6; col++)
			{
				int x = 16 + col * 24;
				int y = 36 + row * 27;
				g.setColor(row == targetRow && col == targetCol ? 0xC0A040 : 0x406080);
				g.fillRect(x, y, 20, 22);
				if (row == mapRow && col == mapCol)
				{
					g.setColor(0xFFFFFF);
					g.drawRect(x - 2, y - 2, 23, 25);
				}
			}
		}
		g.setColor(0xFFFFFF);
		drawString(g, "\u786e\u5b9a", 12, 152, 0);
	}

	public static void drawString(Graphics g, String s, int x, int y, int anchor)
	{
		// Anchor 0 means top-left in each of these draw helpers.
		g.drawString(s, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	/**
	 * Draws part of an image; the source rectangle is cut to the image's size first.
	 */
	public static void drawRegion(Graphics g, Image img, int imgW, int imgH, int sx, int sy, int sw, int sh, int transform, int x, int y,
			int anchor)
	{
		// Cuts the source to the image: width 64, sx 56 and sw 16 leave sw 8, and a start past the
		// edge draws nothing.
		sw = Math.min(sw, imgW - sx);
		sh = Math.min(sh, imgH - sy);
		if (sw > 0 && sh > 0)
		{
			g.drawRegion(img, sx, sy, sw, sh, transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
		}
	}

	/**
	 * Draws text with a strip of cells: each character is the cell at its index in charset.
	 */
	public static void drawNumber(Graphics g, Image img, String text, String charset, int x, int y, int cellW, int cellH, int anchor,
			int gap, int transform)
	{
		// n cells with gaps between them: "12" with cellW 8 and gap 1 is 17 px wide. HCENTER and
		// RIGHT move the start left; the vertical anchor bits are not applied.
		int width = text.length() * (cellW + gap) - gap;
		if ((anchor & Graphics.HCENTER) != 0)
		{
			x -= width / 2;
		}
		else if ((anchor & Graphics.RIGHT) != 0)
		{
			x -= width;
		}
		for (int i = 0; i < text.length(); i++)
		{
			// A character not in charset leaves an empty cell that still takes its width.
			int cell = charset.indexOf(text.charAt(i));
			if (cell >= 0)
			{
				drawRegion(g, img, img.getWidth(), img.getHeight(), cell * cellW, 0, cellW, cellH, transform, x + i * (cellW + gap), y, 0);
			}
		}
	}

	// ---------------------------------------------------------------- data

	private static DataInputStream open(String name)
	{
		// A missing resource fails here with its name, not later as a null stream.
		InputStream in = Game.class.getResourceAsStream(name);
		if (in == null)
		{
			throw new IllegalStateException("missing resource " + name);
		}
		return new DataInputStream(in);
	}

	/**
	 * Loads each sprite type once and caches it, creating each /i<id>.png the first time any
	 * sprite needs it. Any read or image error becomes IllegalStateException. The sprite is cached
	 * only after a full load, so a failed type is tried again on the next call.
	 */
	public static MapData loadSprite(int type)
	{
		if (sprites[type] == null)
		{
			MapData sprite = new MapData();
			try
			{
				DataInputStream in = open("/s" + type + ".bin");
				sprite.load(in);
				in.close();
				for (int i = 0; i < sprite.imageIds.length; i++)
				{
					int id = sprite.imageIds[i];
					if (images[id] == null)
					{
						images[id] = Image.createImage("/i" + id + ".png");
					}
					imageRefs[id]++;
				}
			}
			catch (Exception e)
			{
				throw new IllegalStateException("sprite " + type + ": " + e);
			}
			sprites[type] = sprite;
		}
		return sprites[type];
	}

	/**
	 * Reads map n: size, play band, world-map target cell, entrances, tile layers, strings,
	 * scripts, groups and actors; then sets up the actors and the camera.
	 */
	public void loadMap(int n)
	{
		try
		{
			DataInputStream in = open("/m" + n + ".bin");
			mapCols = in.readShort();
			mapRows = in.readShort();
			mapWidth = mapCols * TILE;
			mapHeight = mapRows * TILE;
			isometric = in.readBoolean();
			// Vertical play band in pixels, as signed shorts.
			this.minY = in.readShort();
			this.maxY = in.readShort();
			targetRow = in.readByte();
			targetCol = in.readByte();
			// readByte is signed, so a negative byte means no music.
			int music = in.readByte();
			// A byte count of entrances, each stored as an x and a y short.
			entrances = new short[in.readByte() * 2];
			for (int i = 0; i < entrances.length; i++)
			{
				entrances[i] = in.readShort();
			}
			// Three layers of mapCols * mapRows bytes, row by row; getTile reads index row *
			// mapCols + col.
			tiles = new byte[3][mapCols * mapRows];
			for (int layer = 0; layer < 3; layer++)
			{
				in.readFully(tiles[layer]);
			}
			rawStrings = new String[in.readShort()];
			for (int i = 0; i < rawStrings.length; i++)
			{
				rawStrings[i] = in.readUTF();
			}
			applyPlayerName();
			// Each script has an owner id, a command count, then each command as a byte length
			// followed by that many shorts.
			scripts = new short[in.readShort()][][];
			scriptOwners = new short[scripts.length];
			for (int i = 0; i < scripts.length; i++)
			{
				scriptOwners[i] = in.readShort();
				scripts[i] = new short[in.readShort()][];
				for (int c = 0; c < scripts[i].length; c++)
				{
					scripts[i][c] = new short[in.readByte()];
					for (int k = 0; k < scripts[i][c].length; k++)
					{
						scripts[i][c][k] = in.readShort();
					}
				}
			}
			groupCount = in.readByte();
			groupSizes = new int[groupCount];
			groupMembers = new short[groupCount][];
			for (int i = 0; i < groupCount; i++)
			{
				groupSizes[i] = in.readByte();
				groupMembers[i] = new short[groupSizes[i]];
				for (int k = 0; k < groupSizes[i]; k++)
				{
					groupMembers[i][k] = in.readShort();
				}
			}
			currentGroup = 0;
			bossList.clear();
			// Each map gets a new id table, so ids from the last map do not carry over.
			actorsById = new Actor[256];
			maxActorId = in.readShort();
			// With 12 map actors, ids 1-12 belong to them and spawnActor hands out 13, 14 and so
			// on.
			fixedActorCount = maxActorId + 1;
			nextActorId = fixedActorCount;
			// Room for the map actors plus 32 spawned ones before spawnActor must grow the array.
			actors = new Actor[maxActorId + 32];
			actorCount = 0;
			for (int id = 1; id <= maxActorId; id++)
			{
				Actor actor = new Actor();
				actor.load(in, (short) id);
				actorsById[id] = actor;
				actors[actorCount++] = actor;
			}
			in.close();
			// An entrance gives the spawn point only when no position is set and the map changed
			// or a same-map warp is under way. The index wraps, so entrance 4 on a map with 3
			// entrances uses entrance 1.
			if (spawnX == -1 && (mapChanged || sameMapWarp) && entrances.length > 0)
			{
				int e = (sameMapWarp ? entrance : nextEntrance) % (entrances.length / 2);
				spawnX = entrances[e * 2];
				spawnY = entrances[e * 2 + 1];
			}
			currentMap = n;
			// Every actor is set up before any is activated.
			for (int i = 0; i < actorCount; i++)
			{
				actors[i].setup();
			}
			for (int i = 0; i < actorCount; i++)
			{
				actors[i].activate();
			}
			inCutscene = false;
			cutsceneActor = null;
			this.letterbox = false;
			// The camera follows Actor.hero if one exists after setup, and jumps to it instead of
			// gliding from the last map's position.
			cameraTarget = Actor.hero;
			if (cameraTarget != null)
			{
				moveCameraX(cameraTarget.posX, 0, 0, true);
				moveCameraY(cameraTarget.posY, 0, 0, true);
			}
			updateCamera();
			if (music >= 0)
			{
				playMusic(music);
			}
		}
		catch (Exception e)
		{
			throw new IllegalStateException("map " + n + ": " + e);
		}
	}

	/**
	 * The tile of a layer at a point (tile units when inTiles, else map units). -1 blocks; the
	 * outside of the map is a wall on layer 2.
	 */
	public static int getTile(int x, int y, int layer, boolean iso, boolean inTiles)
	{
		// Negative coordinates go to -1 on purpose, since integer division would put -5 / 16 in
		// column 0. Outside the map, layer 2 reads -1, a wall, and the other layers read 0.
		int col = inTiles ? x : (x < 0 ? -1 : x / TILE);
		int row = inTiles ? y : (y < 0 ? -1 : y / TILE);
		if (tiles == null || col < 0 || row < 0 || col >= mapCols || row >= mapRows)
		{
			return layer == 2 ? -1 : 0;
		}
		return tiles[layer][row * mapCols + col];
	}

	/**
	 * Isometric screen position, packed as x in the high and y in the low 16 bits.
	 */
	public static int toScreen(int x, int y)
	{
		// x - y goes high and (x + y) / 2 goes low, masked to 16 bits: (32, 16) packs 16 and 24.
		// Readers sign-extend each half with a short cast.
		return (x - y) << 16 | ((x + y) >> 1) & 0xffff;
	}

	/**
	 * The offset of a point length * scale away at the given angle in degrees, from (base, 0),
	 * packed as x in the high and y in the low 16 bits.
	 */
	public static int computeOffset(int angle, int base, int length, int scale)
	{
		// Angle 0 points along +x and 90 along +y. Angle 90, base 10, length 5 and scale 2 give dx
		// 10 and dy 10, since the cast drops the tiny cosine remainder. dy is masked so a negative
		// value does not spill into dx.
		double rad = angle * Math.PI / 180;
		int dx = base + (int) (Math.cos(rad) * length * scale);
		int dy = (int) (Math.sin(rad) * length * scale);
		return dx << 16 | dy & 0xffff;
	}

	public static Actor spawnActor(int type, int anim, Actor owner)
	{
		// A spawned actor takes the next free id and starts at its owner's position and height. It
		// goes at the end of actors, which doubles when full, but not into actorsById, so
		// findActor finds it by scanning slot.
		Actor actor = new Actor();
		actor.owner = owner;
		actor.create(nextActorId++, type, anim);
		if (owner != null)
		{
			actor.posX = owner.posX;
			actor.posY = owner.posY;
			actor.height = owner.height;
		}
		actor.setup();
		if (actorCount == actors.length)
		{
			Actor[] grown = new Actor[actorCount * 2];
			System.arraycopy(actors, 0, grown, 0, actorCount);
			actors = grown;
		}
		actors[actorCount++] = actor;
		return actor;
	}

	public static Actor findActor(int id)
	{
		// Map actors are found directly by id; other ids fall back to a scan of the current list
		// by slot, and null when nothing matches.
		if (id >= 0 && id < actorsById.length && actorsById[id] != null)
		{
			return actorsById[id];
		}
		for (int i = 0; i < actorCount; i++)
		{
			if (actors[i].slot == id)
			{
				return actors[i];
			}
		}
		return null;
	}

	public static int random(int min, int max)
	{
		// Both ends are inclusive: random(3, 5) adds nextInt(3), 0 to 2, to 3. An empty or
		// reversed range gives min.
		if (max <= min)
		{
			return min;
		}
		return min + rand.nextInt(max - min + 1);
	}

	public static int distance(int x1, int y1, int x2, int y2)
	{
		// Straight-line distance, truncated: from (0, 0), (3, 4) is 5 and (1, 1) is 1.
		double dx = x2 - x1;
		double dy = y2 - y1;
		return (int) Math.sqrt(dx * dx + dy * dy);
	}

	public static void applyPlayerName()
	{
		// Rebuilt from rawStrings on every call, so a new name replaces the default in unaltered
		// text; while no name is set, the default stays.
		strings = new String[rawStrings.length];
		for (int i = 0; i < rawStrings.length; i++)
		{
			strings[i] = replace(rawStrings[i], DEFAULT_NAME, playerName.length() > 0 ? playerName : DEFAULT_NAME);
		}
	}

	private static String replace(String text, String from, String to)
	{
		// Replaces each non-overlapping match from left to right and copies the text between
		// matches.
		StringBuffer out = new StringBuffer();
		int start = 0;
		int at;
		while ((at = text.indexOf(from, start)) >= 0)
		{
			out.append(text.substring(start, at)).append(to);
			start = at + from.length();
		}
		return out.append(text.substring(start)).toString();
	}

	// ---------------------------------------------------------------- hero

	public static void initHeroStats()
	{
		exp = 0;
		strength = 10;
		toughness = 5;
		hpGrowth = 0;
		mpGrowth = 0;
		critRate = 50;
		dodgeRate = 50;
		skillPoints = 0;
		bonusPoints = 0;
		bestCombo = 0;
		comboCount = 0;
	}

	/**
	 * Works out attack, armor, the crit and dodge bonuses, the hero's maximum HP and MP and the
	 * experience for the next level from level, stats and the equipped pieces.
	 */
	public static void updateHeroStats()
	{
		// With no hero, level 1 is used and the max values are left alone. Level 5 and strength 10
		// give attack 20 + 20 + 15 = 55. Armor adds the power of slots 1-3 to toughness, and slots
		// 4 and 5 give the crit and dodge bonuses. Level 5, toughness 5 and no growth give max HP
		// 100 + 100 + 25 = 225 and max MP 100; current HP and MP are cut down to fit.
		Actor hero = Actor.hero;
		int level = hero != null ? hero.level : 1;
		attack = 20 + strength * 2 + level * 3;
		armor = toughness;
		for (int slot = 1; slot <= 3; slot++)
		{
			armor += equipped[slot] >= 0 ? items[equipped[slot]].power : 0;
		}
		critBonus = equipped[4] >= 0 ? items[equipped[4]].power : 0;
		dodgeBonus = equipped[5] >= 0 ? items[equipped[5]].power : 0;
		expToLevel = level * 100;
		if (hero != null)
		{
			hero.maxValue = 100 + level * 20 + hpGrowth + toughness * 5;
			hero.maxBonus = 50 + level * 10 + mpGrowth;
			hero.value = Math.min(hero.value, hero.maxValue);
			hero.bonus = Math.min(hero.bonus, hero.maxBonus);
		}
	}

	/**
	 * Skill n costs hero MP and starts hero action 18 + n; with too little MP, or while the hero
	 * cannot act (the third blow of a combo, action 13, can be followed), nothing happens.
	 */
	public static void useSkill(int n)
	{
		Actor hero = Actor.hero;
		// n must be 0 to 3 to index SKILL_COST: skill 2 needs 30 MP and starts action 20. Actions
		// 0 to 2 and 13 allow a skill.
		if (hero == null || hero.bonus < SKILL_COST[n] || hero.action > 2 && hero.action != 13)
		{
			return;
		}
		hero.bonus -= SKILL_COST[n];
		hero.setAction((byte) (18 + n));
	}

	public static void addGold(int amount)
	{
		gold += amount;
	}

	// ---------------------------------------------------------------- items

	public static void clearInventory()
	{
		// Empties counts and worn slots; the quick slots go back to 101 and 102, the grade 1 HP
		// and MP potions. Storage is not touched here.
		itemCounts = new int[117];
		for (int slot = 0; slot < equipped.length; slot++)
		{
			equipped[slot] = -1;
		}
		quickSlots[0] = 101;
		quickSlots[1] = 102;
	}

	/**
	 * Adds n of an item, and equips it when asked; false, and nothing added, past 99.
	 */
	public static boolean addItem(int id, int n, boolean equip)
	{
		// Gold has no cap. Other ids keep the 99 limit: 95 held plus 5 makes 100, and the whole
		// amount is refused. Equipping only sets the slot; stats are not worked out again here.
		if (id == 116)
		{
			addGold(n);
			return true;
		}
		if (itemCounts[id] + n > 99)
		{
			return false;
		}
		itemCounts[id] += n;
		if (equip && items[id].category <= 5)
		{
			equipped[items[id].category] = id;
		}
		return true;
	}

	public static void removeItem(int id, int n)
	{
		// Counts stop at 0. When the last copy of a worn piece goes, its slot empties and the
		// stats are worked out again.
		if (id == 116)
		{
			gold = Math.max(0, gold - n);
			return;
		}
		itemCounts[id] = Math.max(0, itemCounts[id] - n);
		if (itemCounts[id] == 0 && items[id].category <= 5 && equipped[items[id].category] == id)
		{
			equipped[items[id].category] = -1;
			updateHeroStats();
		}
	}

	/**
	 * A potion restores HP (even offsets from 101) or MP and is used up; equipment is put on.
	 * False when none is held.
	 */
	public static boolean useItem(Item item)
	{
		// Potion power is the amount restored. Putting on equipment does not use it up, and items
		// of category 7 or 8 give false.
		if (item == null || itemCounts[item.id] <= 0 || Actor.hero == null)
		{
			return false;
		}
		if (item.category == 6)
		{
			if ((item.id - 101) % 2 == 0)
			{
				Actor.hero.addHp(item.power);
			}
			else
			{
				Actor.hero.addMp(item.power);
			}
			removeItem(item.id, 1);
			return true;
		}
		if (item.category <= 5)
		{
			equipped[item.category] = item.id;
			updateHeroStats();
			return true;
		}
		return false;
	}

	public static Equipment getEquippedWeapon()
	{
		// The cast holds as long as slot 0 gets only category 0 items, ids 0-14, which the static
		// block builds as Equipment; addItem and useItem fill a slot only from an item's own
		// category.
		return equipped[0] >= 0 ? (Equipment) items[equipped[0]] : null;
	}

	public static Item[] itemsInRange(Item[] table, int min, int max)
	{
		Sensor found = new Sensor();
		for (int i = 0; i < table.length; i++)
		{
			if (table[i] != null && table[i].id >= min && table[i].id <= max)
			{
				found.add(table[i]);
			}
		}
		Item[] result = new Item[found.size];
		found.copyInto(result);
		return result;
	}

	// ---------------------------------------------------------------- quests

	public static void initQuests()
	{
		// Replaces every quest with a new object, ids 0-15, each with a numbered name.
		for (int i = 0; i < quests.length; i++)
		{
			quests[i] = new Quest(i, "\u4efb\u52a1" + (i + 1));
		}
	}

	public static void acceptQuest(Quest quest)
	{
		// Accepting also clears completed and hidden, so a finished quest can be taken again.
		quest.active = true;
		quest.completed = false;
		quest.hidden = false;
	}

	/**
	 * A completed quest leaves the list of quests in progress.
	 */
	public static void completeQuest(Quest quest)
	{
		quest.completed = true;
		quest.active = false;
	}

	/**
	 * Quest id if it is in progress, else null.
	 */
	public static Quest findQuest(int id)
	{
		// An out-of-range id gives null instead of throwing.
		if (id >= 0 && id < quests.length && quests[id].active && !quests[id].completed)
		{
			return quests[id];
		}
		return null;
	}

	public static Quest getCurrentQuest()
	{
		// The lowest-numbered quest that is in progress and not hidden.
		for (int i = 0; i < quests.length; i++)
		{
			if (quests[i].active && !quests[i].completed && !quests[i].hidden)
			{
				return quests[i];
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- what scripts open

	public static void showTalk(Game owner, String speaker, String text, int frameState, boolean top, Actor caller, Object extra)
	{
		new TextBox(owner, speaker, new String[] {text}, caller, -1, 1, frameState, top, null).show();
	}

	/**
	 * Confirm stores 1 and back 0 into variables[variable] (none for -1); mode 0 takes both keys,
	 * mode 1 confirm only.
	 */
	public static void showMessageBox(Game owner, String title, String text, int variable, int mode, boolean top, Actor caller,
			Object extra)
	{
		new TextBox(owner, title, new String[] {text}, caller, variable, mode, 2, top, null).show();
	}

	public static void showChoice(Game owner, String[] options, int variable, Actor caller)
	{
		ListBox list = new ListBox(owner, ListBox.CHOICE, null, options);
		list.variable = variable;
		list.open(0, caller);
	}

	public static void showDialogue(Game owner, String[] lines, Actor portrait, int frameState, boolean top, Actor caller, Object extra)
	{
		new TextBox(owner, null, lines, caller, -1, 1, frameState, top, portrait).show();
	}

	/**
	 * mode 2 shows the quest and its reward in gold; mode 1 shows lines said by a speaker (portrait
	 * actor type, -1 none).
	 */
	public static void showQuest(Game owner, String title, Quest quest, int mode, int portraitType, String speaker, String[] lines,
			int reward, Actor caller, Object extra)
	{
		// The portrait is a separate actor with id -1 that is never added to actors, so findActor
		// cannot find it.
		Actor portrait = portraitType >= 0 ? new Actor().create(-1, portraitType, 0) : null;
		String head = title + ": " + quest.name;
		String[] text;
		// Mode 2 shows the heading and a reward line, blank for a reward of 0; any other mode
		// shows the heading, then each non-null line.
		if (mode == 2)
		{
			text = new String[] {head, reward > 0 ? "\u5956\u52b1 " + reward + "\u91d1" : ""};
		}
		else
		{
			Sensor list = new Sensor();
			list.add(head);
			for (int i = 0; lines != null && i < lines.length; i++)
			{
				if (lines[i] != null)
				{
					list.add(lines[i]);
				}
			}
			text = new String[list.size];
			list.copyInto(text);
		}
		new TextBox(owner, speaker, text, caller, -1, 1, 0, false, portrait).show();
	}

	/**
	 * A menu of up to ten lines; choosing line k opens the entry for target level k + 1.
	 */
	public static void showMenu(Game owner, int cursor, Actor caller, Object extra, int variable, String title, String[] lines,
			boolean backCloses)
	{
		ListBox list = new ListBox(owner, ListBox.MENU, title, lines);
		list.variable = variable;
		list.backCloses = backCloses;
		list.open(cursor, caller);
	}

	/**
	 * Buys or sells the listed goods (item ids, -1 for none) at rate percent of their price.
	 */
	public static void showTrade(Game owner, boolean buy, int rate, short[] goods, Actor caller, Object extra)
	{
		ListBox list = new ListBox(owner, buy ? ListBox.BUY : ListBox.SELL, null, null);
		list.goods = goods;
		// A rate of 0 or less means full price.
		list.rate = rate > 0 ? rate : 100;
		list.open(0, caller);
	}

	public static void openShop(Game owner, Object caller, String title)
	{
		// Offers every item with a price, ids 0-115, since only gold has price 0. caller must be
		// an Actor or null, as it is cast.
		Sensor priced = new Sensor();
		for (int i = 0; i < items.length; i++)
		{
			if (items[i].price > 0)
			{
				priced.add(items[i]);
			}
		}
		short[] goods = new short[priced.size];
		for (int i = 0; i < goods.length; i++)
		{
			goods[i] = (short) ((Item) priced.elementAt(i)).id;
		}
		ListBox list = new ListBox(owner, ListBox.BUY, title, null);
		list.goods = goods;
		list.rate = 100;
		list.open(0, (Actor) caller);
	}

	public static void showStorage(Game owner, Actor caller, Object extra)
	{
		new ListBox(owner, ListBox.STORAGE, null, null).open(0, caller);
	}

	/**
	 * Shows the text, then the name form; the form moves the caller's script on.
	 */
	public static void showPrompt(Game owner, String text, int frameState, int top, Actor caller, Object extra)
	{
		// top is an int here; any non-zero value puts the box at the top.
		TextBox box = new TextBox(owner, null, new String[] {text}, caller, -1, 1, frameState, top != 0, null);
		box.askName = true;
		box.show();
	}

	/**
	 * Stand-in for the game's paid service: there is no billing host, so it always answers unpaid,
	 * says so, and moves the caller's script on.
	 */
	public static void openService(Actor caller)
	{
		new TextBox(screen, "\u670d\u52a1", new String[] {"\u672a\u4ed8\u8d39, \u670d\u52a1\u4e0d\u53ef\u7528"}, caller, -1, 1, 2, false, null)
				.show();
	}

	public static void openSaveMenu(Actor caller)
	{
		new ListBox(screen, ListBox.SAVE, "\u5b58\u6863", null).open(0, caller);
	}

	// ---------------------------------------------------------------- saves

	private static final String STORE = "save";

	public static void saveGame() throws Exception
	{
		// Needs a hero. Writes the map, the position, flag 1 (read back as spawnFacing), type and
		// name. Then come 24 stat ints, four int arrays each led by a short length, three flags
		// per quest and the 128 variables. loadGame must read them in exactly this order. The save
		// is one record: added when the store is empty, otherwise record 1 is overwritten. The
		// store is closed even on failure.
		Actor hero = Actor.hero;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(currentMap);
		out.writeInt(hero.posX);
		out.writeInt(hero.posY);
		out.writeBoolean(hero.hasFlag(1));
		out.writeInt(playerType);
		out.writeUTF(playerName);
		// The order here is the index table loadGame uses, from stats[0] level to stats[23]
		// mapCol.
		int[] stats = {hero.level, hero.value, hero.bonus, hero.maxValue, hero.maxBonus, exp, expToLevel, attack, armor, strength,
				toughness, hpGrowth, mpGrowth, critRate, dodgeRate, critBonus, dodgeBonus, skillPoints, bonusPoints, gold,
				quickSlots[0], quickSlots[1], mapRow, mapCol};
		writeInts(out, stats);
		writeInts(out, itemCounts);
		writeInts(out, storage);
		writeInts(out, equipped);
		writeInts(out, killCounts);
		for (int i = 0; i < quests.length; i++)
		{
			out.writeBoolean(quests[i].active);
			out.writeBoolean(quests[i].completed);
			out.writeBoolean(quests[i].hidden);
		}
		for (int i = 0; i < variables.length; i++)
		{
			out.writeShort(variables[i]);
		}
		byte[] data = bytes.toByteArray();
		RecordStore store = RecordStore.openRecordStore(STORE, true);
		try
		{
			if (store.getNumRecords() == 0)
			{
				store.addRecord(data, 0, data.length);
			}
			else
			{
				store.setRecord(1, data, 0, data.length);
			}
		}
		finally
		{
			store.closeRecordStore();
		}
	}

	/**
	 * Reads the save back and enters its map; false when there is no save.
	 */
	public boolean loadGame() throws Exception
	{
		// The saved map and position become nextMap and spawnX/Y, and play is queued, so the map
		// loads on the next tick. Level, HP and MP go to the saved fields because loadMap builds
		// new actors. Read errors propagate as exceptions.
		RecordStore store;
		try
		{
			store = RecordStore.openRecordStore(STORE, false);
		}
		catch (javax.microedition.rms.RecordStoreNotFoundException e)
		{
			return false;
		}
		byte[] data;
		try
		{
			// A return inside the try still closes the store through finally.
			if (store.getNumRecords() == 0)
			{
				return false;
			}
			data = store.getRecord(1);
		}
		finally
		{
			store.closeRecordStore();
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		nextMap = in.readInt();
		spawnX = in.readInt();
		spawnY = in.readInt();
		spawnFacing = in.readBoolean();
		playerType = in.readInt();
		playerName = in.readUTF();
		int[] stats = readInts(in);
		savedLevel = stats[0];
		savedHp = stats[1];
		savedMp = stats[2];
		savedMaxHp = stats[3];
		savedMaxMp = stats[4];
		exp = stats[5];
		expToLevel = stats[6];
		attack = stats[7];
		armor = stats[8];
		strength = stats[9];
		toughness = stats[10];
		hpGrowth = stats[11];
		mpGrowth = stats[12];
		critRate = stats[13];
		dodgeRate = stats[14];
		critBonus = stats[15];
		dodgeBonus = stats[16];
		skillPoints = stats[17];
		bonusPoints = stats[18];
		gold = stats[19];
		quickSlots[0] = stats[20];
		quickSlots[1] = stats[21];
		mapRow = stats[22];
		mapCol = stats[23];
		// Array lengths come from the save, not from the current arrays.
		itemCounts = readInts(in);
		storage = readInts(in);
		equipped = readInts(in);
		killCounts = readInts(in);
		// Creates new quest objects first, then reads their flags from the save.
		initQuests();
		for (int i = 0; i < quests.length; i++)
		{
			quests[i].active = in.readBoolean();
			quests[i].completed = in.readBoolean();
			quests[i].hidden = in.readBoolean();
		}
		// variables keeps its own length of 128, which is what saveGame wrote.
		for (int i = 0; i < variables.length; i++)
		{
			variables[i] = in.readShort();
		}
		// With both flags false, loadMap does not replace the saved position with an entrance.
		mapChanged = false;
		sameMapWarp = false;
		this.loadedFromSave = true;
		changeState(STATE_PLAY, 7, null);
		return true;
	}

	private static void writeInts(DataOutputStream out, int[] values) throws java.io.IOException
	{
		// A short length, then each value as 4 bytes; readInts sizes its array from that length.
		out.writeShort(values.length);
		for (int i = 0; i < values.length; i++)
		{
			out.writeInt(values[i]);
		}
	}

	private static int[] readInts(DataInputStream in) throws java.io.IOException
	{
		int[] values = new int[in.readShort()];
		for (int i = 0; i < values.length; i++)
		{
			values[i] = in.readInt();
		}
		return values;
	}
}
