/**
 * Growable list of objects; size is the number of elements held.
 */
public final class Sensor
{
	/**
	 * Appends into an array that starts at 8 slots and doubles when full. indexOf compares by
	 * identity, not equals, and clear nulls the used slots so their objects are no longer held.
	 */
	public int size;

	private Object[] elements = new Object[8];

	public final void add(Object element)
	{
		if (this.size == this.elements.length)
		{
			Object[] grown = new Object[this.size * 2];
			System.arraycopy(this.elements, 0, grown, 0, this.size);
			this.elements = grown;
		}
		this.elements[this.size++] = element;
	}

	public final int indexOf(Object element)
	{
		for (int i = 0; i < this.size; i++)
		{
			if (this.elements[i] == element)
			{
				return i;
			}
		}
		return -1;
	}

	public final Object elementAt(int index)
	{
		return this.elements[index];
	}

	public final void clear()
	{
		for (int i = 0; i < this.size; i++)
		{
			this.elements[i] = null;
		}
		this.size = 0;
	}

	public final void copyInto(Object[] target)
	{
		// The target must have room for at least size elements.
		System.arraycopy(this.elements, 0, target, 0, this.size);
	}
}
