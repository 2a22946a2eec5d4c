/*
 * Drives whole game ticks through the GameCase helpers: play starts a game, rolls fixes the random
 * results, and tap, tick and key events feed input. The checks cover combos, skills, quick slots,
 * monster attacks, damage rules, drops, level-ups, the starting kit and game over, reading the
 * results from the static fields of Game and Actor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CombatTest extends GameCase
{
	/**
	 * Returns the first live actor of the type, or null if there is none.
	 */
	private static Actor find(int type)
	{
		for (int i = 0; i < Game.actorCount; i++)
		{
			if (Game.actors[i].type == type)
			{
				return Game.actors[i];
			}
		}
		return null;
	}

	/**
	 * Strikes monster 3 with one attack; returns the HP it lost.
	 */
	private static int strike()
	{
		Actor hero = Actor.hero;
		Actor monster = actor(3);
		// Waits until the hero is idle, so the FIRE tap starts a new attack rather than continuing
		// one.
		while (hero.action != 0)
		{
			tick(1);
		}
		monster.posX = hero.posX + 24;
		monster.posY = hero.posY;
		monster.height = hero.posY;
		int before = monster.value;
		tap(code(Canvas.FIRE));
		tick(6);
		return before - monster.value;
	}

	/**
	 * Kills monster 3 with one blow and waits until it has landed and dropped.
	 */
	private static void kill()
	{
		// At 1 HP any hit kills the monster; the loop then waits up to 120 ticks for action 8.
		actor(3).value = 1;
		strike();
		for (int i = 0; i < 120 && actor(3).action != 8; i++)
		{
			tick(1);
		}
		assertTrue(actor(3).hasFlag(4));
	}

	@Test
	public void attackKeyRunsTheComboPhasesWhileHitsLand()
	{
		play(4, 28);
		rolls(50, 999);
		// 10000 HP keeps the monster alive through every hit.
		actor(3).maxValue = 10000;
		actor(3).value = 10000;
		int fire = code(Canvas.FIRE);
		List<Integer> attacks = new ArrayList<Integer>();
		for (int i = 0; i < 40; i++)
		{
			// Presses FIRE on every third tick and releases it on the others, recording each
			// change to an attack action of 11 or above.
			if (i % 3 == 0)
			{
				game.keyPressed(fire);
			}
			else
			{
				game.keyReleased(fire);
			}
			tick(1);
			int action = Actor.hero.action;
			if (action >= 11 && (attacks.isEmpty() || attacks.get(attacks.size() - 1) != action))
			{
				attacks.add(action);
			}
		}
		assertEquals(Arrays.asList(11, 12, 13, 11), attacks.subList(0, 4));
		assertTrue(Game.comboCount >= 3);
		assertTrue(Game.bestCombo >= Game.comboCount);
		assertTrue(game.comboDisplay.ticks > 0);
		// The combo ends once 15 ticks pass after the hit is counted (at the end of an animation).
		actor(3).setFlag(8, true);
		// 30 ticks is well past the 15-tick limit.
		tick(30);
		assertEquals(0, Game.comboCount);
	}

	@Test
	public void skillsSpendMpAndStartTheirAction()
	{
		play(4, 30);
		actor(3).setFlag(8, true);
		Actor hero = Actor.hero;
		hero.bonus = 25;
		tap(Canvas.KEY_NUM1);
		// Skill 1 costs 10 MP (25 to 15); skill 3 is refused at 15 MP and leaves the action at 0.
		assertEquals(18, hero.action);
		assertEquals(15, hero.bonus);
		tick(12);
		tap(Canvas.KEY_NUM3);
		assertEquals(0, hero.action);
		assertEquals(15, hero.bonus);
		hero.bonus = 60;
		tap(Canvas.KEY_NUM3);
		assertEquals(19, hero.action);
		assertNotNull(find(46));
		play(4, 29);
		tap(Canvas.KEY_NUM3);
		assertTrue(Actor.hero.chasing);
		// A skill can follow the third blow of a combo (action 13).
		play(4, 28);
		hero = Actor.hero;
		hero.bonus = 60;
		actor(3).maxValue = 10000;
		actor(3).value = 10000;
		for (int i = 0; i < 40 && hero.action != 13; i++)
		{
			tap(code(Canvas.FIRE));
		}
		assertEquals(13, hero.action);
		int mp = hero.bonus;
		tap(Canvas.KEY_NUM3);
		assertEquals(19, hero.action);
		// From the third combo blow, skill 3 costs 20 MP.
		assertEquals(mp - 20, hero.bonus);
	}

	@Test
	public void quickSlotsDrinkPotionsWhileAnyAreLeft()
	{
		play(4, 28);
		actor(3).setFlag(8, true);
		Actor hero = Actor.hero;
		hero.value = 10;
		tap(Canvas.KEY_STAR);
		// Quick slot 0 holds item 101: HP goes from 10 to 110 and the count from 15 to 14.
		assertEquals(110, hero.value);
		assertEquals(14, Game.itemCounts[101]);
		Game.itemCounts[102] = 0;
		hero.bonus = 0;
		tap(Canvas.KEY_POUND);
		// Quick slot 1 with no item 102 left leaves MP at 0.
		assertEquals(0, hero.bonus);
	}

	@Test
	public void monstersCloseInAndStrikeAndThrowersThrow()
	{
		play(4, 28);
		rolls(50, 999);
		Actor hero = Actor.hero;
		hero.posX = 200;
		// Moves the hero and waits for the first blow, expected to take 13 HP with these rolls.
		for (int i = 0; i < 300 && hero.value == hero.maxValue; i++)
		{
			tick(1);
		}
		assertEquals(hero.maxValue - 13, hero.value);
		actor(3).setFlag(8, true);
		Actor thrower = actor(5);
		// The thrower is placed 60 pixels to the hero's right, and its home moves with it.
		thrower.homeX = (short) (hero.posX + 60);
		thrower.posX = hero.posX + 60;
		thrower.posY = hero.posY;
		thrower.height = hero.posY;
		boolean thrown = false;
		for (int i = 0; i < 200 && !thrown; i++)
		{
			tick(1);
			thrown = find(41) != null;
		}
		assertTrue(thrown);
	}

	@Test
	public void damageHasItsCriticalMissAndDodgeRules()
	{
		play(4, 28);
		actor(3).maxValue = 10000;
		actor(3).value = 10000;
		int weapon = Game.getEquippedWeapon().attack;
		rolls(50, 999);
		// For example, with attack 30 and weapon 5: a normal hit does 35, rolls(50, 0) does 45,
		// rolls(0, 999) misses for 0, and the low end of the spread does 32.
		assertEquals(Game.attack + weapon, strike());
		rolls(50, 0);
		assertEquals(Game.attack + Game.attack / 3 + weapon, strike());
		rolls(0, 999);
		assertEquals(0, strike());
		// Rolls at the ends of the spread give attack -10% and +10%.
		rolls(new java.util.Random()
		{
			public int nextInt(int n)
			{
				return n == 100 ? 50 : n == 1000 ? 999 : 0;
			}
		});
		assertEquals(Game.attack - Game.attack / 10 + weapon, strike());
		// The hero dodges the monster's blow when the permille roll is under dodgeRate.
		rolls(50, 0);
		Actor hero = Actor.hero;
		Actor number = null;
		for (int i = 0; i < 300 && number == null; i++)
		{
			tick(1);
			for (int k = 0; k < Game.actorCount; k++)
			{
				// A type 3 actor owned by the hero carries the damage shown; its value of 0 and
				// the hero's full HP show the dodge.
				if (Game.actors[k].type == 3 && Game.actors[k].owner == hero)
				{
					number = Game.actors[k];
				}
			}
		}
		assertEquals(0, number.value);
		assertEquals(hero.maxValue, hero.value);
	}

	@Test
	public void deadMonstersDropGiveExperienceAndCount()
	{
		play(4, 28);
		rolls(10, 999);
		Game.exp = 0;
		kill();
		// The exp from the kill was spent entirely on reaching level 2.
		assertEquals(1, Game.killCounts[7]);
		assertEquals(0, Game.exp);
		assertEquals(2, Actor.hero.level);
		Actor drop = find(56);
		// Drop roll 10 falls in the gold bucket, giving item 116 with bonus 65.
		assertEquals(116, drop.value);
		assertEquals(8, drop.getState());
		assertEquals(65, drop.bonus);
		// A slash that reaches the fading body pays nothing more.
		Actor hero = Actor.hero;
		Actor body = actor(3);
		hero.posX = body.posX - 20;
		hero.posY = body.posY;
		hero.height = body.posY;
		hero.bonus = 60;
		// A skill hit on the fading body leaves both the kill count and the level unchanged.
		tap(Canvas.KEY_NUM1);
		tick(60);
		assertEquals(1, Game.killCounts[7]);
		assertEquals(2, hero.level);
	}

	@Test
	public void dropBucketsFollowTheirWeights()
	{
		// Rolls 0-59 drop stats[0] (gold), 60-69 stats[1], 70-73 stats[2], 74-77 stats[3], 78
		// an item from the range stats[4]..stats[5], the rest nothing. The middle of each
		// re-rolled slot: 60..87 gives 74, 88..97 gives 93, 98..106 gives 102.
		int[] rolls = {59, 60, 70, 74, 78, 79};
		int[] items = {116, 74, 93, 102, 5, -1};
		// Each case starts a new game; -1 means that no drop spawned.
		for (int i = 0; i < rolls.length; i++)
		{
			play(4, 28);
			rolls(rolls[i], 999);
			kill();
			Actor drop = find(56);
			assertEquals(items[i], drop == null ? -1 : drop.value);
		}
	}

	@Test
	public void touchingADropPaysGoldOrTakesTheItem()
	{
		play(4, 28);
		actor(3).setFlag(8, true);
		Actor hero = Actor.hero;
		Actor gold = Game.spawnActor(56, 8, hero);
		gold.value = 116;
		gold.bonus = 40;
		gold.bounds = new short[] {-10, -10, 10, 10};
		gold.activate();
		tick(30);
		// The gold drop pays its bonus of 40 and is marked with flag 64.
		assertEquals(40, Game.gold);
		assertTrue(gold.hasFlag(64));
		Game.itemCounts[74] = 99;
		Actor goods = Game.spawnActor(56, 7, hero);
		goods.value = 74;
		goods.bounds = new short[] {-10, -10, 10, 10};
		goods.activate();
		tick(30);
		// With 99 already held, touching the item adds nothing, yet the drop is still marked.
		assertEquals(99, Game.itemCounts[74]);
		assertTrue(goods.hasFlag(64));
		// addItem refuses an amount over the limit and leaves the count at 15.
		assertFalse(Game.addItem(101, 90, false));
		assertEquals(15, Game.itemCounts[101]);
	}

	@Test
	public void levelUpRaisesStatsKeepsTheRestAndRefills()
	{
		play(4, 28);
		rolls(10, 999);
		Actor hero = Actor.hero;
		hero.value = 1;
		Game.exp = 250;
		kill();
		// 250 exp: level 2 at once, 150 left; the kill gives expToLevel (200) over the monster's
		// level (1): 350, level 3 takes 200, 150 are left.
		assertEquals(3, hero.level);
		assertEquals(150, Game.exp);
		assertEquals(300, Game.expToLevel);
		assertEquals(4, Game.skillPoints);
		assertEquals(14, Game.strength);
		assertEquals(hero.maxValue, hero.value);
		// This evaluates to 215, and HP is refilled to it.
		assertEquals(100 + 3 * 20 + 20 + 7 * 5, hero.maxValue);
		assertNotNull(find(51));
	}

	@Test
	public void newGameStartsWithTheKit()
	{
		play(4, 28);
		Actor hero = Actor.hero;
		assertEquals(1, hero.level);
		assertEquals(hero.maxValue, hero.value);
		assertEquals(hero.maxBonus, hero.bonus);
		// Each equipment slot starts with its own item id.
		assertTrue(Arrays.equals(new int[] {0, 15, 24, 33, 42, 51}, Game.equipped));
		assertEquals(15, Game.itemCounts[101]);
		assertEquals(5, Game.itemCounts[102]);
		assertEquals(101, Game.quickSlots[0]);
		assertEquals(102, Game.quickSlots[1]);
		assertEquals(0, Game.gold);
	}

	@Test
	public void heroAtZeroHpFallsIntoGameOverAndConfirmGoesToTheTitle()
	{
		play(4, 28);
		rolls(50, 999);
		Actor hero = Actor.hero;
		hero.value = 1;
		for (int i = 0; i < 300 && !game.gameOver; i++)
		{
			tick(1);
		}
		assertTrue(game.gameOver);
		assertEquals(8, hero.action);
		// One tick after confirm, the state changes to the title.
		tap(CONFIRM);
		tick(1);
		assertEquals(Game.STATE_TITLE, game.state);
	}
}
