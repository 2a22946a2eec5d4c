/*
 * Checks that the MIDlet shows the canvas with its title list, that the title starts a new game
 * with the chosen hero, that loading map 0 builds and sets up its actors, and how the arrow keys
 * move the hero against a wall and the map's edges.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest extends GameCase
{
	@Test
	public void midletShowsTheCanvasWithTheTitle()
	{
		game.changeState(Game.STATE_TITLE, 0, null);
		tick(2);
		assertSame(game, Display.getDisplay(game.midlet).getCurrent());
		assertEquals(Game.STATE_TITLE, game.state);
		assertTrue(game.getDialog() instanceof ListBox);
	}

	@Test
	public void titleStartsANewGameWithTheChosenHeroOnMap0()
	{
		game.changeState(Game.STATE_TITLE, 0, null);
		tick(2);
		// Confirm on the first entry, then Down to the second hero type (29) and Confirm.
		tap(CONFIRM);
		tap(code(Canvas.DOWN));
		tap(CONFIRM);
		tick(1);
		assertEquals(Game.STATE_PLAY, game.state);
		assertEquals(0, Game.currentMap);
		assertEquals(29, Actor.hero.type);
		assertSame(Actor.hero, actor(1));
		assertSame(Actor.hero, Game.cameraTarget);
	}

	@Test
	public void mapLoadMakesTheActorsAndSetsThemUp()
	{
		play(0, 28);
		assertEquals(28, Actor.hero.type);
		Actor monster = null;
		for (int id = 1; id <= Game.maxActorId; id++)
		{
			if (actor(id).type == 7)
			{
				monster = actor(id);
			}
		}
		assertNotNull(monster.table);
		// Setup gives map 0's monster of type 7 its table and max HP 330; the map's single boss
		// has 750.
		assertEquals(330, monster.maxValue);
		assertEquals(1, Game.bossList.size);
		assertEquals(750, ((Actor) Game.bossList.elementAt(0)).maxValue);
		assertTrue(actor(3).scriptIndex >= 0);
	}

	@Test
	public void arrowsMoveTheHeroUntilAWallOrTheEdge()
	{
		play(4, 28);
		actor(3).setFlag(8, true);
		Actor hero = Actor.hero;
		hero.posY = 150;
		// With height equal to posY, the hero starts on the ground.
		hero.height = 150;
		// The wall tile at column 15, row 9 (x 240..255, y 144..159) stops the hero.
		hold(code(Canvas.RIGHT), 40);
		assertTrue(hero.posX > 200 && hero.posX < 240);
		assertTrue(!hero.hasFlag(1));
		hold(code(Canvas.LEFT), 60);
		// The left edge stops the hero 10 units inside minX.
		assertEquals(game.minX + 10, hero.posX);
		assertTrue(hero.hasFlag(1));
		hold(code(Canvas.UP), 20);
		assertTrue(hero.posY >= game.minY && hero.posY < game.minY + 4);
		// Knocked down while walking into the top edge, the hero still rises, then lands.
		game.keyPressed(code(Canvas.UP));
		tick(1);
		// Action 3 knocks the hero down; a height below posY afterwards means the hero is in the
		// air.
		hero.setAction((byte) 3);
		tick(3);
		assertTrue(hero.height < hero.posY);
		game.keyReleased(code(Canvas.UP));
		tick(40);
		// Once landed, height equals posY again and the action is back to 0.
		assertEquals(hero.posY, hero.height);
		assertEquals(0, hero.action);
		hold(code(Canvas.DOWN), 3);
		assertTrue(hero.posY > game.minY + 8);
	}
}
