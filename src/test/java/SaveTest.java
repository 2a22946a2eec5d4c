/*
 * Checks changes of map, the screen that maps from 6 on lead to, saving and continuing, and
 * pausing, all on the game that GameCase drives tick by tick. Most tests start on map 4 and give
 * the script runner a short script. Saving goes through the record store named "save", which the
 * save and no-save tests delete first so that each starts from a known state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest extends GameCase
{
	private static void deleteSave()
	{
		try
		{
			RecordStore.deleteRecordStore("save");
		}
		catch (Exception e)
		{
			// No save yet.
		}
	}

	private static void toTitle()
	{
		game.changeState(Game.STATE_TITLE, 0, null);
		tick(2);
	}

	@Test
	public void changeMapKeepsTheHeroAndPlacesIt()
	{
		play(4, 28);
		// Sets flag 8 on monster 3, the same flag that command 32 sets when it hides an actor in
		// ScriptTest.
		actor(3).setFlag(8, true);
		Actor.hero.level = 3;
		Actor.hero.value = 50;
		Actor.hero.bonus = 33;
		Game.addItem(60, 4, false);
		// Command 47 goes to map 5 through entrance 1 with both position values -1, which puts the
		// hero at 200,190. Its last value 1 leaves flag 1 set on the hero, the flag that walking
		// left sets in StartTest.
		script(c(47, 0, 0, 5, 1, -1, -1, 1));
		// The new map's fade-in holds scripts for 8 ticks.
		tick(10);
		Actor hero = Actor.hero;
		assertEquals(5, Game.currentMap);
		assertEquals(3, hero.level);
		// A new map refills HP (and clears the best combo); MP and the rest are kept.
		assertEquals(hero.maxValue, hero.value);
		assertEquals(33, hero.bonus);
		assertEquals(4, Game.itemCounts[60]);
		assertEquals(200, hero.posX);
		assertEquals(190, hero.posY);
		assertTrue(hero.hasFlag(1));
		// Back to map 4 at a given spot, then a warp on the same map to its entrance 1.
		script(c(47, 0, 0, 4, 0, 150, 170, 0));
		tick(10);
		assertEquals(4, Game.currentMap);
		assertEquals(150, Actor.hero.posX);
		assertEquals(170, Actor.hero.posY);
		assertEquals(3, Actor.hero.level);
		actor(3).setFlag(8, true);
		// Unlike the change of map above, two ticks are enough for a warp on the map that is
		// already loaded.
		script(c(47, 0, 0, 4, 1, -1, -1, 0));
		tick(2);
		assertEquals(300, Actor.hero.posX);
		assertEquals(200, Actor.hero.posY);
	}

	@Test
	public void mapsFromSixOnAreAnotherScreenThatReturnsToTheTitle()
	{
		play(4, 28);
		// Map 6 leads to STATE_OTHER instead of play, and Confirm there returns to the title.
		script(c(47, 0, 0, 6, 0, -1, -1, 0));
		tick(2);
		assertEquals(Game.STATE_OTHER, game.state);
		tap(CONFIRM);
		tick(1);
		assertEquals(Game.STATE_TITLE, game.state);
	}

	@Test
	public void saveAndContinueBringBackEverythingSaved()
	{
		deleteSave();
		play(4, 30);
		actor(3).setFlag(8, true);
		Actor hero = Actor.hero;
		hero.posX = 222;
		hero.posY = 190;
		hero.level = 4;
		hero.value = 77;
		hero.bonus = 33;
		hero.setFlag(1, true);
		Game.exp = 55;
		Game.strength = 31;
		Game.gold = 1234;
		Game.addItem(70, 3, false);
		Game.storage[71] = 2;
		Game.equipped[0] = 7;
		Game.quickSlots[1] = 103;
		Game.acceptQuest(Game.quests[2]);
		Game.variables[40] = 9;
		Game.playerName = "Ann";
		// Command 46 saves and waits for Confirm (the continue below brings the values back). The
		// runner then sets variable 41 to 1, which shows the script went on past it.
		script(c(46), c(2, 41, 0, 0, 1), c(32, 2));
		tick(1);
		tap(CONFIRM);
		assertEquals(1, Game.variables[41]);
		// Change everything, then continue from the title.
		play(4, 28);
		Game.gold = 0;
		Game.playerName = "";
		Game.variables[40] = 0;
		toTitle();
		// The second title entry continues; the first starts a new game and the third quits (see
		// QuitTest).
		tap(code(Canvas.DOWN));
		tap(CONFIRM);
		tick(1);
		hero = Actor.hero;
		assertEquals(Game.STATE_PLAY, game.state);
		assertEquals(4, Game.currentMap);
		assertEquals(30, hero.type);
		assertEquals(222, hero.posX);
		assertEquals(190, hero.posY);
		assertTrue(hero.hasFlag(1));
		assertEquals(4, hero.level);
		assertEquals(77, hero.value);
		assertEquals(33, hero.bonus);
		assertEquals(55, Game.exp);
		assertEquals(31, Game.strength);
		assertEquals(1234, Game.gold);
		assertEquals(3, Game.itemCounts[70]);
		assertEquals(2, Game.storage[71]);
		assertEquals(7, Game.equipped[0]);
		assertEquals(103, Game.quickSlots[1]);
		assertTrue(Game.quests[2].active);
		assertEquals(9, Game.variables[40]);
		assertEquals("Ann", Game.playerName);
		assertFalse(game.loadedFromSave);
	}

	@Test
	public void continueWithoutASaveStaysOnTheTitle()
	{
		deleteSave();
		toTitle();
		tap(code(Canvas.DOWN));
		// With no store to read, Continue leaves the title and its list open instead of changing
		// state.
		tap(CONFIRM);
		tick(2);
		assertEquals(Game.STATE_TITLE, game.state);
		assertTrue(game.getDialog() instanceof ListBox);
	}

	@Test
	public void pauseStopsTheLoopAndStartAppResumesIt() throws Exception
	{
		play(4, 28);
		// The runner waits; its wait count goes up once a tick.
		script(c(0, 30000));
		tick(1);
		game.midlet.pauseApp();
		// The count is read after the pause: with the canvas loop stopped and no manual tick, it
		// must not move in 300 ms.
		int ticks = actor(2).loopCount;
		Thread.sleep(300);
		assertEquals(ticks, actor(2).loopCount);
		game.midlet.startApp();
		Thread.sleep(300);
		// Stops the canvas's own loop again, as boot does, so later tests step it by hand; the
		// count checked below was taken while the loop ran.
		game.hideNotify();
		assertTrue(actor(2).loopCount > ticks);
	}
}
