/**
 * Quest state: active once accepted, completed once done, hidden when left out of the quest log.
 */
public final class Quest
{
	public int id;

	public String name;

	public boolean active;

	public boolean completed;

	/**
	 * The three flags are independent, and nothing here keeps them exclusive.
	 */
	public boolean hidden;

	public Quest(int id, String name)
	{
		this.id = id;
		this.name = name;
	}
}
