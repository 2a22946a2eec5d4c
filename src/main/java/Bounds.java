/**
 * Holds a frame index and an origin point, each narrowed to short; the constructor leaves spare at
 * zero.
 */
public final class Bounds
{

	public short frameIndex;

	public short originX;

	public short originY;

	public short spare;

	public Bounds(int fi, int ox, int oy)
	{
		this.frameIndex = (short) fi;
		this.originX = (short) ox;
		this.originY = (short) oy;
	}
}
