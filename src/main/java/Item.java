/**
 * One entry of the item table. Categories 0 to 5 are the equipment slots (0 the weapon), 6
 * potions, 7 other goods and 8 gold; power is what a potion restores or what a piece of
 * equipment adds, and price is what a shop asks (0: not sold).
 */
public class Item
{
	public int id;

	/**
	 * ListBox indexes Game.equipped by category for 0 to 5, so equipment categories must stay in
	 * that range.
	 */
	public int category;

	public String name;

	public int power;

	public int price;

	public Item(int id, int category, String name, int power, int price)
	{
		this.id = id;
		this.category = category;
		this.name = name;
		this.power = power;
		this.price = price;
	}
}
