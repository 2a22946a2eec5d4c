/*
 * Shows a scrollable list whose lines refresh builds from the mode: item lines from goods or the
 * count arrays in Game, or else the non-null source strings, with values holding each line's item
 * id or source index. open stores the caller and the starting line or tab, builds the lines and
 * adds the box to its owner. onSelect then handles one key per call: it moves the cursor, switches
 * tabs or calls choose, which acts on values[cursor] and, in the buy, sell, storage and item
 * modes, rebuilds the lines so the counts and gold shown stay current.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A list on the frame sprite, moved with up and down and answered with confirm and back. The
 * mode says what a line is and what choosing it does: the title and hero choice, a script's
 * choice or menu, buying and selling, the storage, the hero's own items and the save menu.
 */
public final class ListBox extends ScreenItem
{
	public static final int TITLE = 0;
	public static final int HERO = 1;
	public static final int CHOICE = 2;
	public static final int MENU = 3;
	public static final int BUY = 4;
	public static final int SELL = 5;
	public static final int STORAGE = 6;
	public static final int STORE = 7;
	public static final int SAVE = 8;

	private static final String[] HEROES = {"\u5251\u58eb", "\u6597\u58eb", "\u6cd5\u5e08", "\u672f\u58eb", "\u53ec\u5524\u5e08"};

	private final int mode;

	private final String title;

	private String[] source;

	private String[] lines = new String[0];

	// For each shown line: the item id, or the index into the source lines.
	private int[] values = new int[0];

	private int cursor;

	private int scroll;

	private int tab;

	private Actor caller;

	public int variable = -1;

	public boolean backCloses = true;

	public short[] goods;

	public int rate = 100;

	public ListBox(Game owner, int mode, String title, String[] lines)
	{
		super(owner, title, 0, 0, 0, 0);
		this.mode = mode;
		this.title = title;
		this.source = lines;
		if (mode == TITLE)
		{
			this.source = new String[] {"\u65b0\u6e38\u620f", "\u7ee7\u7eed", "\u9000\u51fa"};
		}
		else if (mode == HERO)
		{
			this.source = HEROES;
		}
		else if (mode == SAVE)
		{
			this.source = new String[] {"\u4fdd\u5b58\u6e38\u620f", "\u8bfb\u53d6\u6e38\u620f", "\u8fd4\u56de"};
		}
		// The frame phase must be set before frameWidth and frameHeight are read, because the box
		// takes its size from the frame.
		this.frame.setPhase(mode == TITLE || mode == HERO || mode == SAVE || mode == CHOICE ? 2 : 1, true);
		this.width = (short) frameWidth();
		this.height = (short) frameHeight();
		// Centred across 176 pixels; apart from the title and hero lists, the box is also centred
		// down 228 pixels, so a height of 100 gives a top of 64.
		this.left = (short) ((176 - this.width) / 2);
		this.top = (short) (mode == TITLE || mode == HERO ? 100 : (228 - this.height) / 2);
	}

	/**
	 * Opens this list at a line (or, for the hero's items, a tab) for a script's caller.
	 */
	public void open(int start, Actor caller)
	{
		this.caller = caller;
		// In the hero's item list, start picks the tab and the cursor begins at 0; in every other
		// mode, start is the cursor line, and refresh clamps it.
		this.tab = this.mode == STORE ? start : 0;
		this.cursor = this.mode == STORE ? 0 : start;
		this.scroll = 0;
		refresh();
		this.owner.addItem(this);
	}

	private void refresh()
	{
		Sensor text = new Sensor();
		Sensor ids = new Sensor();
		// goods must be set before a buy or sell list opens. Negative ids are skipped, and selling
		// lists only the items the hero holds.
		if (this.mode == BUY || this.mode == SELL)
		{
			for (int i = 0; i < this.goods.length; i++)
			{
				int id = this.goods[i];
				if (id >= 0 && (this.mode == BUY || Game.itemCounts[id] > 0))
				{
					String count = this.mode == SELL ? " x" + Game.itemCounts[id] : "";
					text.add(Game.items[id].name + count + " " + price(id) + "\u91d1");
					ids.add(new Integer(id));
				}
			}
		}
		else if (this.mode == STORAGE || this.mode == STORE)
		{
			// In storage, tab 0 lists the backpack (itemCounts) and tab 1 lists the storage; the
			// item list always lists itemCounts.
			int[] counts = this.mode == STORAGE && this.tab == 1 ? Game.storage : Game.itemCounts;
			for (int id = 0; id < counts.length; id++)
			{
				Item item = Game.items[id];
				// In the item list, tab 0 keeps categories 0 to 5 and tab 1 keeps the rest, by
				// comparing the two booleans.
				boolean shown = this.mode == STORAGE || (this.tab == 0) == (item.category <= 5);
				if (counts[id] > 0 && shown)
				{
					boolean on = item.category <= 5 && Game.equipped[item.category] == id;
					// An equipped item shows "E " even when it is also in a quick slot; otherwise
					// "* " marks quick slot 0 and "# " marks quick slot 1.
					String mark = on ? "E " : id == Game.quickSlots[0] ? "* " : id == Game.quickSlots[1] ? "# " : "";
					text.add(mark + item.name + " x" + counts[id]);
					ids.add(new Integer(id));
				}
			}
		}
		else
		{
			for (int i = 0; i < this.source.length; i++)
			{
				// Null entries are hidden, but values keeps each line's source index: source {a,
				// null, c} gives lines {a, c} and values {0, 2}.
				if (this.source[i] != null)
				{
					text.add(this.source[i]);
					ids.add(new Integer(i));
				}
			}
		}
		this.lines = new String[text.size];
		text.copyInto(this.lines);
		this.values = new int[ids.size];
		for (int i = 0; i < ids.size; i++)
		{
			this.values[i] = ((Integer) ids.elementAt(i)).intValue();
		}
		// On an empty list, min gives -1 and max lifts it to 0, so the cursor is 0 even with no
		// lines; choose returns early in that case.
		this.cursor = Math.max(0, Math.min(this.cursor, this.lines.length - 1));
	}

	private int price(int id)
	{
		// rate is a percentage and the division truncates: price 50 at rate 120 costs 60 to buy
		// and sells for 30.
		int full = Game.items[id].price * this.rate / 100;
		return this.mode == SELL ? full / 2 : full;
	}

	private int rows()
	{
		// Reserves 8 pixels and one font line, plus a second line when a heading is shown. With a
		// height of 100 and a font height of 16: (100 - 8 - 32) / 16 = 3 rows, and never fewer
		// than 1.
		return Math.max(1, (this.height - 8 - Game.fontHeight * (heading() != null ? 2 : 1)) / Game.fontHeight);
	}

	public void onSelect()
	{
		if (Game.isKeyPressed(4) && this.cursor > 0)
		{
			this.cursor--;
		}
		else if (Game.isKeyPressed(8) && this.cursor < this.lines.length - 1)
		{
			this.cursor++;
		}
		else if ((Game.isKeyPressed(1) || Game.isKeyPressed(2)) && (this.mode == STORAGE || this.mode == STORE))
		{
			this.tab = 1 - this.tab;
			refresh();
		}
		else if (Game.isKeyPressed(64))
		{
			// Keys are reset before acting, so the same press is not read again by a box that
			// choose opens.
			Game.resetKeys();
			choose();
		}
		else if (Game.isKeyPressed(32))
		{
			Game.resetKeys();
			// The hero list closes without advancing a script. The title and choice lists ignore
			// back, and a menu ignores it unless backCloses is set.
			if (this.mode == HERO)
			{
				dismiss();
			}
			else if (this.mode != TITLE && this.mode != CHOICE && (this.mode != MENU || this.backCloses))
			{
				close();
			}
		}
		else if (Game.isKeyPressed(4096 | 8192) && this.mode == STORE && this.lines.length > 0)
		{
			// Puts the item under the cursor in quick slot 0 for the 4096 key and slot 1
			// otherwise; refresh then moves the "*" or "#" mark.
			Game.quickSlots[Game.isKeyPressed(4096) ? 0 : 1] = this.values[this.cursor];
			Game.resetKeys();
			refresh();
		}
		if (this.cursor < this.scroll)
		{
			this.scroll = this.cursor;
		}
		else if (this.cursor >= this.scroll + rows())
		{
			this.scroll = this.cursor - rows() + 1;
		}
	}

	private void close()
	{
		dismiss();
		// Lists opened from the title have no caller, so no script is advanced for them.
		if (this.caller != null)
		{
			this.caller.advanceScript();
		}
	}

	private void choose()
	{
		if (this.lines.length == 0)
		{
			return;
		}
		int value = this.values[this.cursor];
		switch (this.mode)
		{
			case TITLE:
				if (value == 0)
				{
					// The hero list opens on top, and the title list stays beneath it.
					new ListBox(this.owner, HERO, null, null).open(0, null);
				}
				else if (value == 1)
				{
					load();
				}
				else
				{
					this.owner.midlet.quit();
				}
				return;
			case HERO:
				dismiss();
				this.owner.newGame(28 + value);
				return;
			case CHOICE:
				// variable defaults to -1, so it must be set before a choice list is confirmed.
				Game.variables[this.variable] = (short) value;
				close();
				return;
			case MENU:
				{
					// Line index 0 stands for level 1. The box stays open, and the caller is
					// handed to the achievement item.
					int level = value + 1;
					Game.statusText = this.lines[this.cursor];
					Game.selectionIndex = this.variable;
					boolean achieved = Actor.hero != null && Actor.hero.level >= level;
					this.owner.addItem(new AchievementItem(this.owner, this.title, 4, 40, 168, 120, level, this.caller, achieved));
					return;
				}
			case BUY:
				if (Game.gold < price(value))
				{
					this.owner.showToast("\u91d1\u5e01\u4e0d\u8db3", true, true);
				}
				else if (Game.addItem(value, 1, false))
				{
					Game.gold -= price(value);
					this.owner.showToast("\u5f97\u5230" + Game.items[value].name, true, true);
				}
				else
				{
					this.owner.showToast(Game.items[value].name + "\u8fc7\u591a", true, true);
				}
				break;
			case SELL:
				// The price does not depend on the count, so removing the item first does not
				// change what is paid.
				Game.removeItem(value, 1);
				Game.addGold(price(value));
				break;
			case STORAGE:
				{
					// Moves one unit between the backpack and the storage, in the direction shown
					// by the tab heading.
					int[] from = this.tab == 0 ? Game.itemCounts : Game.storage;
					int[] to = this.tab == 0 ? Game.storage : Game.itemCounts;
					from[value]--;
					to[value]++;
					if (this.tab == 0)
					{
						Game.removeItem(value, 0);
					}
					break;
				}
			case STORE:
				Game.useItem(Game.items[value]);
				break;
			case SAVE:
				if (value == 0)
				{
					try
					{
						Game.saveGame();
						this.owner.showToast("\u5df2\u4fdd\u5b58", true, true);
					}
					catch (Exception e)
					{
						this.owner.showToast("\u4fdd\u5b58\u5931\u8d25", true, true);
					}
					// The save list closes whether or not saving succeeded.
					close();
				}
				else if (value == 1)
				{
					load();
				}
				else
				{
					close();
				}
				return;
			default:
				break;
		}
		// Only the buy, sell, storage and item modes get here, so their counts and gold shown are
		// updated after each action.
		refresh();
	}

	private void load()
	{
		boolean loaded = false;
		try
		{
			loaded = this.owner.loadGame();
		}
		catch (Exception e)
		{
			// A load that throws is reported the same way as a missing save.
			loaded = false;
		}
		if (!loaded)
		{
			this.owner.showToast("\u6ca1\u6709\u5b58\u6863", true, true);
		}
	}

	private String heading()
	{
		if (this.mode == STORAGE)
		{
			return this.tab == 0 ? "\u80cc\u5305 > \u4ed3\u5e93" : "\u4ed3\u5e93 > \u80cc\u5305";
		}
		if (this.mode == STORE)
		{
			return this.tab == 0 ? "\u88c5\u5907" : "\u7269\u54c1";
		}
		if (this.mode == BUY || this.mode == SELL)
		{
			// The shop heading shows the current gold, and it is rebuilt on every paint.
			return (this.title != null ? this.title + " " : "") + Game.gold + "\u91d1";
		}
		return this.title;
	}

	public void paintContent(Graphics g)
	{
		this.frame.getImage(g, this.left, this.top, false, false);
		int x = this.left + 8;
		int y = this.top + 4;
		g.setColor(0xFFD040);
		String head = heading();
		if (head != null)
		{
			Game.drawString(g, head, x, y, 0);
			y += Game.fontHeight;
		}
		for (int i = this.scroll; i < this.lines.length && i < this.scroll + rows(); i++)
		{
			g.setColor(i == this.cursor ? 0xFFFFFF : 0x9090B0);
			if (i == this.cursor)
			{
				// A small marker is drawn left of the selected line.
				g.fillRect(x - 5, y + Game.fontHeight / 2 - 2, 3, 4);
			}
			Game.drawString(g, this.lines[i], x, y, 0);
			y += Game.fontHeight;
		}
		g.setColor(0xFFFFFF);
		drawOk(g);
		// The close hint is left off exactly where onSelect ignores back.
		if (this.mode != TITLE && this.mode != CHOICE)
		{
			drawClose(g);
		}
	}
}
