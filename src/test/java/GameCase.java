import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;

/**
 * Starts the MIDlet once in MicroEmulator (headless, on the system class loader) and drives the
 * game by hand: the canvas's own loop is paused and each tick is one step of the game. Map 4 (an
 * open field: hero 1, script runner 2, monster 3 (type 7), person 4, monster 5 (type
 * 16, far east, with a script that sets variable 4 to 7 and greets by name) is built from
 * src/test/data.
 */
public abstract class GameCase
{
	protected static Game game;

	@Before
	public void boot() throws Exception
	{
		if (game == null)
		{
			// The system class loader makes the MIDlet share the Game and XConnection statics
			// these tests read.
			org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "XConnection"});
			// Waits up to 100 × 50 ms, five seconds, for the MIDlet to publish its canvas.
			for (int i = 0; i < 100 && XConnection.gameCanvas == null; i++)
			{
				Thread.sleep(50);
			}
			game = XConnection.gameCanvas;
			// The canvas's own loop runs until it has been shown; then it is paused for good.
			for (int i = 0; i < 100 && !game.isShown(); i++)
			{
				Thread.sleep(50);
			}
			Thread.sleep(200);
		}
		// The loop is paused again before every test, since a test may have restarted it through
		// startApp.
		game.hideNotify();
		synchronized (game)
		{
			Game.resetKeys();
			// A fresh unseeded Random undoes any fixed rolls left by an earlier test.
			rolls(new Random());
		}
	}

	/**
	 * Fixed rolls: a roll among 100 values gives percent, among 1000 gives permille, any other
	 * range its middle.
	 */
	protected static void rolls(final int percent, final int permille)
	{
		rolls(new Random()
		{
			public int nextInt(int n)
			{
				// n / 2 keeps every other roll inside 0..n-1 for any n of at least 1.
				return n == 100 ? percent : n == 1000 ? permille : n / 2;
			}
		});
	}

	protected static void rolls(Random random)
	{
		try
		{
			// rand is a static field, so it is set with a null target.
			Field field = Game.class.getDeclaredField("rand");
			field.setAccessible(true);
			field.set(null, random);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	protected static void tick(int n)
	{
		synchronized (game)
		{
			for (int i = 0; i < n; i++)
			{
				game.tick();
			}
		}
	}

	/**
	 * A new game with the hero type, on map n, once its fade-in (which holds scripts) is over.
	 */
	protected static void play(int map, int type)
	{
		game.newGame(type);
		Game.nextMap = map;
		// Nine ticks cover the eight-tick fade-in that holds scripts, plus one.
		tick(9);
	}

	protected static Actor actor(int id)
	{
		return Game.actorsById[id];
	}

	protected static int code(int gameAction)
	{
		return game.getKeyCode(gameAction);
	}

	/**
	 * Presses a key for one tick, then lets it go for one.
	 */
	protected static void tap(int keyCode)
	{
		game.keyPressed(keyCode);
		tick(1);
		game.keyReleased(keyCode);
		tick(1);
	}

	protected static void hold(int keyCode, int ticks)
	{
		game.keyPressed(keyCode);
		tick(ticks);
		game.keyReleased(keyCode);
		tick(1);
	}

	protected static final int FIRE = Canvas.FIRE;
	protected static final int CONFIRM = -6;
	protected static final int BACK = -7;

	/**
	 * Gives the script runner (actor 2) this script, after the map's own (whose owners come
	 * first); it starts on the next tick.
	 */
	protected static void script(short[]... commands)
	{
		short[][] body = new short[commands.length + 1][];
		System.arraycopy(commands, 0, body, 0, commands.length);
		body[commands.length] = new short[] {-1};
		int n = 0;
		// The list is cut at the first script owned by actor 2, so a second call replaces the
		// earlier test script.
		while (n < Game.scripts.length && Game.scriptOwners[n] != 2)
		{
			n++;
		}
		short[][][] scripts = new short[n + 1][][];
		short[] owners = new short[n + 1];
		System.arraycopy(Game.scripts, 0, scripts, 0, n);
		System.arraycopy(Game.scriptOwners, 0, owners, 0, n);
		scripts[n] = body;
		owners[n] = 2;
		Game.scripts = scripts;
		Game.scriptOwners = owners;
		actor(2).setup();
	}

	protected static short[] c(int... values)
	{
		short[] cmd = new short[values.length];
		for (int i = 0; i < values.length; i++)
		{
			cmd[i] = (short) values[i];
		}
		return cmd;
	}
}
