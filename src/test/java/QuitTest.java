import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Apart from the other tests: ending the MIDlet leaves no canvas to test with.
 */
public class QuitTest extends GameCase
{
	@Test
	public void exitOnTheTitleEndsTheMidlet()
	{
		game.changeState(Game.STATE_TITLE, 0, null);
		tick(2);
		// Two downs pass new game and continue and reach the third entry, which ends the MIDlet.
		tap(code(Canvas.DOWN));
		tap(code(Canvas.DOWN));
		tap(CONFIRM);
		assertNull(XConnection.gameCanvas);
	}
}
