/*
 * Shows wrapped text in pages and returns an answer. The constructor wraps every non-null line to
 * the box width, minus room for the portrait, and works out how many rows fit on a page. onSelect
 * advances the page with confirm; confirming on the last page closes with 1, and back closes with
 * 0, but only in mode 0. Closing writes the answer to the variable if there is one, dismisses the
 * box, then opens the name screen or advances the caller's script.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text box on the frame sprite: a speaker or title, wrapped lines paged with confirm, and an
 * optional portrait. Closing stores the answer (1 confirm, 0 back) and moves the caller's script
 * on, or opens the name form when askName is set.
 */
public final class TextBox extends ScreenItem
{
	private final String title;

	private final String[] rows;

	private final Actor caller;

	private final int variable;

	private final int mode;

	private final Actor portrait;

	private final int rowsPerPage;

	private int page;

	public boolean askName;

	public TextBox(Game owner, String title, String[] lines, Actor caller, int variable, int mode, int frameState, boolean top,
			Actor portrait)
	{
		super(owner, title, 0, 0, 0, 0);
		this.frame.setPhase(frameState, true);
		this.width = (short) frameWidth();
		this.height = (short) frameHeight();
		this.left = (short) ((176 - this.width) / 2);
		// The box sits 4 pixels below the top of a 228-pixel screen or 4 pixels above its bottom.
		this.top = (short) (top ? 4 : 228 - this.height - 4);
		this.title = title;
		this.caller = caller;
		this.variable = variable;
		this.mode = mode;
		this.portrait = portrait;
		int textWidth = this.width - 12 - (portrait != null ? 40 : 0);
		Sensor wrapped = new Sensor();
		for (int i = 0; i < lines.length; i++)
		{
			if (lines[i] != null)
			{
				wrap(lines[i], textWidth, wrapped);
			}
		}
		this.rows = new String[wrapped.size];
		wrapped.copyInto(this.rows);
		// Reserves 12 pixels and two font lines; a page always holds at least 1 row.
		this.rowsPerPage = Math.max(1, (this.height - 12 - Game.fontHeight * 2) / Game.fontHeight);
	}

	private static void wrap(String text, int width, Sensor out)
	{
		Font font = Font.getDefaultFont();
		int start = 0;
		for (int i = 1; i <= text.length(); i++)
		{
			// A row is emitted when adding the next character would exceed the width, so each row
			// fits unless a single character is wider than the width; every row gets at least one
			// character.
			if (i == text.length() || font.substringWidth(text, start, i + 1 - start) > width)
			{
				out.add(text.substring(start, i));
				start = i;
			}
		}
		// An empty line still takes one blank row.
		if (text.length() == 0)
		{
			out.add("");
		}
	}

	public void show()
	{
		this.owner.addItem(this);
	}

	public void onSelect()
	{
		if (Game.isKeyPressed(64))
		{
			Game.resetKeys();
			// With 7 rows and 3 rows per page, confirm moves through pages 0 to 2, and on page 2
			// (3 × 3 ≥ 7) it closes.
			if ((this.page + 1) * this.rowsPerPage < this.rows.length)
			{
				this.page++;
				return;
			}
			close(1);
		}
		else if (Game.isKeyPressed(32) && this.mode == 0)
		{
			close(0);
		}
	}

	private void close(int answer)
	{
		if (this.variable >= 0)
		{
			Game.variables[this.variable] = (short) answer;
		}
		dismiss();
		// When askName is set, the name screen receives the caller in place of the script advance.
		if (this.askName)
		{
			this.owner.midlet.showScreen(1, this.caller);
		}
		else if (this.caller != null)
		{
			this.caller.advanceScript();
		}
	}

	public void paintContent(Graphics g)
	{
		this.frame.getImage(g, this.left, this.top, false, false);
		int x = this.left + 6;
		int y = this.top + 4;
		if (this.portrait != null)
		{
			this.portrait.getImage(g, this.left + this.width - 22, this.top + this.height - 6, true, false);
		}
		if (this.title != null)
		{
			g.setColor(0xFFD040);
			Game.drawString(g, this.title, x, y, 0);
		}
		y += Game.fontHeight;
		g.setColor(0xFFFFFF);
		for (int i = this.page * this.rowsPerPage; i < this.rows.length && i < (this.page + 1) * this.rowsPerPage; i++)
		{
			Game.drawString(g, this.rows[i], x, y, 0);
			y += Game.fontHeight;
		}
		drawOk(g);
		if (this.mode == 0)
		{
			drawCancel(g);
		}
	}
}
