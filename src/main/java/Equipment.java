/**
 * An item of the weapon slot; attack is added to each hit the hero lands.
 */
public final class Equipment extends Item
{
	public int attack;

	public Equipment(int id, String name, int attack, int price)
	{
		// Category 0 is the weapon slot; attack also becomes the item's power.
		super(id, 0, name, attack, price);
		this.attack = attack;
	}
}
