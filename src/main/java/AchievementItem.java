/*
 * Overlay entry that draws a frame sprite phase chosen by its target level, an achieved or
 * not-achieved line, Game.statusText and the hero's value over maxValue, then the give-up label.
 * When key 64 is pressed, it writes the target level into Game.variables at Game.selectionIndex,
 * closes itself and resumes the callback actor's script. Key 32 only closes it.
 */
import javax.microedition.lcdui.Graphics;

public final class AchievementItem extends ScreenItem
{

	private final int targetLevel;

	private final Actor callback;

	private final boolean achieved;

	public AchievementItem(Game parent, String title, int left, int top, int width,
			int height, int targetLevel, Actor callback, boolean achieved)
	{
		super(parent, title, left, top, width, height);
		this.targetLevel = targetLevel;
		this.callback = callback;
		this.achieved = achieved;
	}

	public final void onSelect()
	{
		if (Game.isKeyPressed(64))
		{
			Game.resetKeys();
			Game.variables[Game.selectionIndex] = (short) this.targetLevel;
			// Dismiss runs before advanceScript, so the entry beneath is visible again by the time
			// the script carries on.
			dismiss();
			if (this.callback != null)
			{
				this.callback.advanceScript();
			}
		}
		else if (Game.isKeyPressed(32))
		{
			// Back (the give-up button) leaves the entry for the menu below it.
			dismiss();
		}
	}

	public final void paintContent(Graphics g)
	{
		int orgColor = g.getColor();
		int textLeft = 95;
		g.setColor(0xFFFFFF);

		// Phases start at 13 for level 1, so a target level of 3 shows phase 15.
		this.frame.setPhase(13 + this.targetLevel - 1, false);
		this.frame.animate();
		this.frame.getImage(g, this.left, this.top, false, false);

		g.setColor(0xFFFFFF);
		if (this.achieved)
			Game.drawString(g, "达成!", this.left + textLeft, this.top + 36, 0);
		else
			Game.drawString(g, "未达成!", this.left + textLeft, this.top + 36, 0);

		Game.drawString(g, Game.statusText, this.left + textLeft, this.top + 54, 0);

		Game.drawString(g, Actor.hero.value + "/" + Actor.hero.maxValue, this.left + textLeft, this.top + 72, 0);

		super.drawGiveUp(g);
		g.setColor(orgColor);
	}
}
