/*
 * Holds a screen rectangle, a visibility flag and a frame Actor, and gives subclasses paint and
 * select hooks. Helpers draw two-character button labels along the frame's bottom row. The frame's
 * size comes from the frame actor's current state, and dismiss takes the item off its Game and
 * reveals whatever is beneath.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Base for dialog-like overlays on Game; the frame sprite is resource 54.
 */
public class ScreenItem
{

	public Game owner;

	public short left;

	public short top;

	public short width;

	public short height;

	public boolean visible = true;

	public Actor frame;

	public short slot;
	public short tag;

	public ScreenItem(Game parent, String title, int aLeft, int aTop, int aWidth,
			int aHeight)
	{
		this.left = (short) aLeft;
		this.top = (short) aTop;
		this.width = (short) aWidth;
		this.height = (short) aHeight;
		this.owner = parent;
		this.initFrame();
	}

	private void initFrame()
	{
		// The sprite is loaded before the Actor is created, and the null check keeps one frame per
		// item.
		Game.loadSprite(54);
		if (this.frame == null)
		{
			this.frame = new Actor();
			this.frame.create(0, 54, 0);
		}
	}

	public final int frameWidth()
	{
		// Width and height come from frameFlags entries 1 and 2 of the frame kind's current state,
		// read as 0 to 255.
		return this.frame.kind.frameFlags[(1 + this.frame.getState() * 5)] & 0xFF;
	}

	public final int frameHeight()
	{
		return this.frame.kind.frameFlags[(2 + this.frame.getState() * 5)] & 0xFF;
	}

	public final void drawOk(Graphics g)
	{
		// Labels sit fontHeight + 4 above the frame's bottom edge. Right-hand labels start 3 plus
		// two character widths in from the frame's right edge.
		drawOkAt(g, this.top + frameHeight() - Game.fontHeight - 4);
	}

	public final void drawCancel(Graphics g)
	{
		drawCancelAt(g, this.top + frameHeight() - Game.fontHeight - 4);
	}

	public final void drawClose(Graphics g)
	{
		drawCloseAt(g, this.top + frameHeight() - Game.fontHeight - 4);
	}

	public final void drawGiveUp(Graphics g)
	{
		drawGiveUpAt(g, this.top + frameHeight() - Game.fontHeight - 4);
	}

	public final void drawOkAt(Graphics g, int y)
	{
		int orgColor = g.getColor();
		g.setColor(0xFFFFFF);
		Game.drawString(g, "确定", this.left + 4, y, 0);
		g.setColor(orgColor);
	}

	public final void drawCancelAt(Graphics g, int y)
	{
		int orgColor = g.getColor();
		g.setColor(0xFFFFFF);
		Game.drawString(
				g,
				"取消",
				this.left + frameWidth() - 3 - Game.charWidth
						* 2, y, 0);
		g.setColor(orgColor);
	}

	public final void drawCloseAt(Graphics g, int y)
	{
		int orgColor = g.getColor();
		g.setColor(0xFFFFFF);
		Game.drawString(
				g,
				"关闭",
				this.left + frameWidth() - 3 - Game.charWidth
						* 2, y, 0);

		g.setColor(orgColor);
	}

	public final void drawGiveUpAt(Graphics g, int y)
	{
		int orgColor = g.getColor();
		g.setColor(0xFFFFFF);
		Game.drawString(
				g,
				"放弃",
				this.left + frameWidth() - 3 - Game.charWidth
						* 2, y, 0);
		g.setColor(orgColor);
	}

	public final void paint(Graphics g)
	{
		if (this.visible)
		{
			paintContent(g);
		}
		// The clip is reset to the full 176 by 228 area even when the item is hidden, so later
		// drawing is not left clipped.
		g.setClip(0, 0, 176, 228);
	}

	public void paintContent(Graphics g)
	{
	}

	public void onSelect()
	{
	}

	public void onEvent(String aText, short aTag)
	{
	}

	public final void dismiss()
	{
		// After removal, the top remaining item is made visible, or the base screen when none are
		// left.
		this.owner.removeItem(this);
		if (this.owner.itemCount > 0)
			this.owner.screenItems[(this.owner.itemCount - 1)].visible = true;
		else
			this.owner.baseVisible = true;
		Game.resetKeys();
	}
}
