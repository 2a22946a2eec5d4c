/*
 * Runs short scripts on the runner, actor 2, on map 4 and checks what each family of commands
 * leaves behind: variables, dialogs, quests, items and gold, actors, camera and stats. A command
 * is a short array whose first value picks the command. It is built with c and, for commands
 * ending in a list, padded with pad to the same length DataGen pads to. Tests step ticks and tap
 * keys to get past each dialog, then read Game.variables through v.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ScriptTest extends GameCase
{
	private static void start()
	{
		play(4, 28);
		// Sets flag 8, the one that command 32 sets to hide an actor, on monster 3.
		actor(3).setFlag(8, true);
	}

	/**
	 * Pads a command with -1 to the length its reader expects.
	 */
	private static short[] pad(short[] cmd, int length)
	{
		// Example: pad(c(20, 0, 100, 101, 1), 43) keeps those five values and fills places 5 to 42
		// with -1.
		short[] padded = new short[length];
		java.util.Arrays.fill(padded, (short) -1);
		System.arraycopy(cmd, 0, padded, 0, cmd.length);
		return padded;
	}

	private static short v(int n)
	{
		return Game.variables[n];
	}

	@Test
	public void flowCommandsCountJumpWaitAndCallAnotherScript()
	{
		start();
		// After four ticks, variable 0 is 5 + 3 = 8 and variable 1 has copied it (kind 1 reads a
		// variable). The tests and jumps have kept every line that writes 95 to 99 into variable 2
		// from running so far.
		script(c(2, 0, 0, 0, 5), c(2, 0, 1, 0, 3), c(2, 1, 0, 1, 0, 0), c(3, 0, 4, 0, 8, 5), c(4, 6), c(2, 2, 0, 0, 99),
				c(2, 2, 0, 0, 98), c(7, 8), c(2, 2, 0, 0, 97), c(8, 10), c(2, 2, 0, 0, 96), c(5), c(6), c(3, 0, 2, 0, 100, 14),
				c(2, 2, 0, 0, 95), c(0, 3), c(1, 6), c(10, 5), c(2, 3, 0, 0, 1), c(9), c(2, 3, 0, 0, 2));
		tick(4);
		assertEquals(8, v(0));
		assertEquals(8, v(1));
		assertEquals(0, v(2));
		tick(1);
		tick(3);
		assertEquals(0, v(4));
		// Variable 4 is set to 7 by monster 5's own map script (see GameCase), which this script
		// calls. It runs only after Confirm, and its greeting leaves a TextBox open.
		tap(CONFIRM);
		tick(2);
		assertEquals(7, v(4));
		assertTrue(game.getDialog() instanceof TextBox);
		tap(CONFIRM);
		tick(2);
		assertEquals(1, v(3));
	}

	@Test
	public void compareAndOperateFollowTheirTables()
	{
		start();
		// Each pair is a comparison code and the flag expected when 3 is tested against 5 with it.
		int[][] cases = {{0, 1}, {1, 1}, {2, 0}, {3, 0}, {4, 0}, {5, 1}, {6, 0}};
		// Room for 7 × 2 test lines, 14 operation lines and the closing command 32: 29 in all.
		short[][] body = new short[cases.length * 2 + 15][];
		int at = 0;
		for (int k = 0; k < cases.length; k++)
		{
			// 3 < 5 with each comparison: the line after a true test sets the flag.
			// A false test jumps to the setter's place, so the script goes on after it.
			body[at] = c(3, 20, k, 0, 5, at + 1);
			body[at + 1] = c(2, 10 + k, 0, 0, 1);
			at += 2;
		}
		for (int op = 0; op <= 13; op++)
		{
			// Each operation works on 12 and its kind-1 operand, read from variable 21 (3). For
			// example, results expects 15 for operation 1 and 36 for operation 3.
			body[at++] = c(2, 30 + op, op, 1, 0, 21);
		}
		body[at] = c(32, 2);
		for (int k = 30; k <= 43; k++)
		{
			Game.variables[k] = 12;
		}
		Game.variables[20] = 3;
		// Variable 20 is the left side of every comparison, and variable 21 the operand of every
		// operation.
		Game.variables[21] = 3;
		script(body);
		tick(2);
		for (int k = 0; k < cases.length; k++)
		{
			assertEquals("comparison " + k, cases[k][1], v(10 + k));
		}
		int[] results = {3, 15, 9, 36, 4, 0, 15, 3, 0, 15, 15, -4, 96, 1};
		for (int op = 0; op <= 13; op++)
		{
			assertEquals("operation " + op, results[op], v(30 + op));
		}
		// A result past 32767 throws and the variable keeps its value.
		Game.variables[0] = 32767;
		// Command 32 at the end of the script above set flag 8 on the runner. It is cleared before
		// the runner gets a new script.
		actor(2).setFlag(8, false);
		script(c(2, 0, 1, 0, 1));
		try
		{
			tick(1);
			// Reached only if the tick threw nothing.
			assertTrue(false);
		}
		catch (NumberFormatException e)
		{
			assertEquals(32767, v(0));
		}
	}

	@Test
	public void textBoxesWaitForConfirmAndStoreTheAnswer()
	{
		start();
		script(c(11, 0, 1, 0, 0), c(13, 6), c(24, 8, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 2), c(59, 101, 2, 1),
				c(60, 101, 1, 0), c(59, 116, 400, 0), c(60, 116, 100, 0), c(32, 2));
		tick(1);
		assertTrue(game.getDialog() instanceof TextBox);
		tap(CONFIRM);
		Game.variables[6] = 5;
		tap(BACK);
		// Back on the box of command 13 stores 0 in variable 6, over the 5 put there just before.
		assertEquals(0, v(6));
		assertTrue(game.getDialog() instanceof TextBox);
		tap(CONFIRM);
		assertEquals(17, Game.itemCounts[101]);
		tap(CONFIRM);
		assertNull(game.getDialog());
		assertEquals(16, Game.itemCounts[101]);
		assertEquals(300, Game.gold);
	}

	@Test
	public void choicesAndTheAchievementMenuStoreIntoTheirVariables()
	{
		start();
		// Replaces the map's strings so that the choice labels and the menu text have known
		// values.
		Game.strings = new String[] {"a", "b", "c", "title"};
		script(c(15, 0, 1, 2, -1, -1, -1, 7), c(17, 0, 8, 3, 0, 1, 2, -1, -1, -1, -1, -1, -1, -1, 1), c(26), c(2, 9, 0, 0, 1),
				c(32, 2));
		tick(1);
		tap(code(Canvas.DOWN));
		tap(CONFIRM);
		// Down then Confirm picks the second choice; choices count from 0.
		assertEquals(1, v(7));
		assertTrue(game.getDialog() instanceof ListBox);
		tap(code(Canvas.DOWN));
		tap(code(Canvas.DOWN));
		tap(CONFIRM);
		assertTrue(game.getDialog() instanceof AchievementItem);
		// The third entry, string 2, is what statusText holds while the achievement is open.
		assertEquals("c", Game.statusText);
		tap(BACK);
		assertTrue(game.getDialog() instanceof ListBox);
		tap(code(Canvas.UP));
		tap(code(Canvas.UP));
		tap(CONFIRM);
		tap(CONFIRM);
		assertEquals(1, v(8));
		assertEquals(1, v(9));
		assertNull(game.getDialog());
	}

	@Test
	public void questCommandsAcceptFindCompleteAndSetState()
	{
		start();
		Game.strings = new String[] {"elder", "done"};
		Game.variables[14] = 1;
		script(c(18, 3, 100), c(29, 10), pad(c(27, 3, 11, 1, 8, 0, 1), 16), c(19, 3), c(28, 3, 12), c(30, 10, 10, 14), c(31, 10, 10, 14),
				c(32, 2));
		tick(1);
		// Command 18 accepts quest 3 without waiting for a key.
		assertTrue(Game.quests[3].active);
		tap(CONFIRM);
		assertEquals(3, v(10));
		assertEquals(3, v(11));
		tap(CONFIRM);
		assertTrue(Game.quests[3].completed);
		tap(CONFIRM);
		assertEquals(3, v(12));
		assertTrue(Game.quests[3].active);
		assertTrue(Game.quests[3].hidden);
		// Quest 3 is now hidden though still active, and getCurrentQuest no longer returns it.
		assertNull(Game.getCurrentQuest());
	}

	@Test
	public void tradeShopStorageAndOwnItemsMoveGoldAndGoods()
	{
		start();
		Game.gold = 1000;
		// Gold traced through the taps: 1000 − 30 for one item 101 = 970, + 15 for selling it back
		// = 985, − 60 for item 0 in the shop of command 12 = 925.
		script(pad(c(20, 0, 100, 101, 1), 43), pad(c(20, 1, 100, 101), 43), c(12), c(23), c(14), c(32, 2));
		tick(1);
		tap(CONFIRM);
		assertEquals(16, Game.itemCounts[101]);
		assertEquals(970, Game.gold);
		tap(BACK);
		tap(CONFIRM);
		assertEquals(15, Game.itemCounts[101]);
		assertEquals(985, Game.gold);
		tap(BACK);
		tap(CONFIRM);
		assertEquals(2, Game.itemCounts[0]);
		assertEquals(925, Game.gold);
		tap(BACK);
		// Storage: the first item of the bag goes into the store and comes back.
		tap(CONFIRM);
		// Confirm moves one item 0 into storage; Right switches to the store's side, and Confirm
		// takes it back.
		assertEquals(1, Game.storage[0]);
		assertEquals(1, Game.itemCounts[0]);
		tap(code(Canvas.RIGHT));
		tap(CONFIRM);
		assertEquals(0, Game.storage[0]);
		assertEquals(2, Game.itemCounts[0]);
		tap(BACK);
		// Own items, second tab: drink the first potion, put the second on quick slot 1.
		Actor.hero.value = 1;
		tap(CONFIRM);
		assertEquals(101, Actor.hero.value);
		tap(code(Canvas.DOWN));
		// The pound key puts the selected item on quick slot 1 instead of using it.
		tap(Canvas.KEY_POUND);
		assertEquals(102, Game.quickSlots[1]);
		tap(BACK);
		assertNull(game.getDialog());
	}

	@Test
	public void promptOpensTheNameFormAndTheNameReachesTheText() throws Exception
	{
		start();
		script(c(25, 1, 0, 0), c(2, 5, 0, 0, 1), c(11, 0, 1, 0, 0), c(32, 2));
		tick(1);
		tap(CONFIRM);
		javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(game.midlet);
		// The Form may appear some time after the tap, so the test polls up to 40 times, 50 ms
		// apart.
		for (int i = 0; i < 40 && !(display.getCurrent() instanceof javax.microedition.lcdui.Form); i++)
		{
			Thread.sleep(50);
		}
		javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) display.getCurrent();
		javax.microedition.lcdui.TextField field = (javax.microedition.lcdui.TextField) form.get(0);
		field.setString("");
		// An empty name is refused: variable 5, set on the line after the prompt, stays 0.
		game.midlet.commandAction(game.midlet.okCommand, form);
		assertEquals(0, v(5));
		field.setString("Bob");
		game.midlet.commandAction(game.midlet.okCommand, form);
		assertEquals(1, v(5));
		assertEquals("Bob", Game.playerName);
		// String 1 is map 4's greeting, rebuilt with the new name.
		assertEquals("\u4f60\u597d, Bob!", Game.strings[1]);
		// The line shown next already has the name.
		java.lang.reflect.Field rows = TextBox.class.getDeclaredField("rows");
		rows.setAccessible(true);
		// The TextBox of command 11 laid out its rows after the name was set.
		assertEquals("\u4f60\u597d, Bob!", ((String[]) rows.get(game.getDialog()))[0]);
		// A new game starts with the default name again.
		start();
		assertEquals("\u4f60\u597d, \u827e\u4e9a!", Game.strings[1]);
	}

	@Test
	public void paidServiceAnswersUnpaidAndGoesOn()
	{
		start();
		script(c(45), c(2, 5, 0, 0, 1), c(32, 2));
		tick(1);
		assertTrue(game.getDialog() instanceof TextBox);
		tap(CONFIRM);
		assertEquals(1, v(5));
	}

	@Test
	public void actorCommandsHideShowPlaceSpawnWalkAndCount()
	{
		start();
		actor(3).kill();
		// The count is taken after the kill, so the spawn of command 37 must add exactly one.
		int count = Game.actorCount;
		script(c(32, 4), c(33, 4), c(34, 4, 1), c(35, 4, 300, 150), c(36, 4, 0, 1), c(38, 4, 0, 6), c(37, -1, 51, 200, 180),
				c(50, 3, 5, 7), c(51, 8), c(0, 1), c(39, 4, 0, 4, 340, 150, 1), c(39, 4, 0, 4, 342, 150, 1), c(40, 3, 0), c(50, 3, 5, 9), c(32, 2));
		tick(1);
		Actor npc = actor(4);
		assertFalse(npc.hasFlag(8));
		assertEquals(1, npc.getState());
		assertEquals(300, npc.posX);
		assertTrue(npc.hasFlag(1));
		assertEquals(1, v(6));
		assertEquals(count + 1, Game.actorCount);
		assertEquals(0, v(7));
		assertEquals(1, v(8));
		// The last 2 units, under the speed of 4, take one step.
		tick(20);
		assertEquals(342, npc.posX);
		assertEquals(0, v(9));
		assertFalse(actor(3).hasFlag(4));
	}

	@Test
	public void sceneCommandsMoveTheCameraFadeLockAndShowTheWorldMap()
	{
		start();
		Actor hero = Actor.hero;
		actor(4).setFlag(8, true);
		script(c(53), c(49, 5, 0), c(0, 2), c(41, 4, 1), c(2, 0, 0, 0, 1), c(54), c(55, 0, 1), c(43), c(0, 8), c(44),
				c(2, 0, 0, 0, 2), c(42, 1, 3), c(21), c(0, 1), c(58, 1, 1), c(57, 10), c(55, 1, 1), c(32, 2));
		tick(1);
		// After the first tick the camera sits at its right-most place, mapWidth − viewWidth.
		assertEquals(Game.mapWidth - game.viewWidth, game.cameraX);
		// Input is locked: three ticks of Right leave the hero at x 100.
		hold(code(Canvas.RIGHT), 3);
		assertEquals(100, hero.posX);
		// The cutscene shows actor 4, brings the camera back to the hero and ends, and the
		// script that started it goes on; then a fade out and in.
		tick(2);
		assertFalse(actor(4).hasFlag(8));
		assertEquals(1, v(0));
		assertEquals(12, game.cameraX);
		hold(code(Canvas.RIGHT), 3);
		assertEquals(100, hero.posX);
		// Twenty-five ticks cover the fade out and in and the wait of 8. The world map then takes
		// Right to move to column 1, and Confirm returns to play.
		tick(25);
		assertEquals(2, v(0));
		assertEquals(Game.STATE_WORLD, game.state);
		tap(code(Canvas.RIGHT));
		assertEquals(1, Game.mapCol);
		tap(CONFIRM);
		tick(3);
		assertEquals(Game.STATE_PLAY, game.state);
		assertEquals(1, v(10));
		hold(code(Canvas.RIGHT), 3);
		// By the end of the script, input is unlocked again.
		assertTrue(hero.posX > 100);
	}

	@Test
	public void soundCommandsGoOnWithoutASoundDevice()
	{
		start();
		// Commands 22 and 62 play sounds; with no device, the script still reaches the line that
		// sets variable 5.
		script(c(22, 1), c(62, 3, 100), c(2, 5, 0, 0, 1), c(32, 2));
		tick(1);
		assertEquals(1, v(5));
	}

	@Test
	public void statCommandSetsOrAddsEveryStat()
	{
		start();
		// Seventeen stats, 0 to 16, take two lines each, plus the closing command: 35.
		short[][] body = new short[35][];
		for (int stat = 0; stat <= 16; stat++)
		{
			body[stat * 2] = c(61, 1, stat, 20);
			body[stat * 2 + 1] = c(61, 0, stat, 1);
		}
		body[34] = c(32, 2);
		script(body);
		tick(1);
		Actor hero = Actor.hero;
		int[] values = {hero.value, hero.maxValue, hero.bonus, hero.maxBonus, hero.level, Game.exp, Game.attack, Game.armor,
				Game.strength, Game.toughness, Game.hpGrowth, Game.mpGrowth, Game.critRate, Game.dodgeRate, Game.skillPoints,
				Game.bonusPoints};
		for (int i = 0; i < values.length; i++)
		{
			// Each stat is set to 20 by mode 1, then mode 0 adds 1, giving 21.
			assertEquals("value " + i, 21, values[i]);
		}
	}
}
