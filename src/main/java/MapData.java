import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite data read from a binary stream: clip rectangles, part groups with primitive shapes, and
 * animations.
 */
public final class MapData
{
	public int flags;

	public int imageIds[];

	private short clips[];

	private short rects[][];

	private short groupParts[][];

	private short xOffsetN[][];

	private short xOffsetP[][];

	private short roundRects[][];

	private short lines[][];

	private short arcs[][];

	private short animFrames[][];

	private byte numFrames[];

	public byte frameFlags[];

	public final void load(DataInputStream dis) throws Exception
	{
		this.flags = dis.readInt();
		// The "Type" headers pick the field width for later reads: 0 byte, 1 short, anything else
		// int.
		int fType = readValue(dis, 0, true);
		int numFrameFields = readValue(dis, 1, true);
		int xyType = readValue(dis, 0, true);
		int numGroups = readValue(dis, 1, true);

		int gType = readValue(dis, 0, true);

		int animType = readValue(dis, 0, true);
		int numAnims = readValue(dis, 1, true);
		int flagType = readValue(dis, 0, true);
		int numImages = readValue(dis, 0, true);

		int numAreas = readValue(dis, 1, true);
		int numShapes = readValue(dis, 1, true);
		int numPolys = readValue(dis, 1, true);
		int numLines = readValue(dis, 1, true);

		int TEMPcounterA = 0;
		int TEMPcounterB = 0;
		int TEMPcounterC = 0;
		int TEMPcounterD = 0;

		this.rects = new short[numAreas][];
		this.roundRects = new short[numShapes][];
		this.lines = new short[numPolys][];
		this.arcs = new short[numLines][];

		this.imageIds = new int[numImages];
		for (int i = 0; i < numImages; i++)
		{
			this.imageIds[i] = (dis.readUnsignedShort());
		}

		// Each clip holds 5 values: image slot, source x, y, width, height.
		this.clips = new short[numFrameFields * 5];
		for (int i = 0; i < numFrameFields * 5; i++)
		{
			this.clips[i] = (short) readValue(dis, fType, true);
		}
		this.groupParts = new short[numGroups][];
		this.xOffsetN = new short[numGroups][];
		this.xOffsetP = new short[numGroups][];

		for (int i = 0; i < numGroups; i++)
		{
			int kFlags = readValue(dis, 0, false);

			this.xOffsetN[i] = new short[4];
			this.xOffsetP[i] = new short[4];

			// Flag high nibble marks 4 values for xOffsetN, low nibble for xOffsetP; absent sets
			// stay zero.
			if (((kFlags >> 4) & 0xFF) > 0)
			{
				for (int j = 0; j < 4; j++)
				{
					this.xOffsetN[i][j] = (short) readValue(dis, xyType, false);
				}
			}

			if ((kFlags & 0xF) > 0)
			{
				for (int j = 0; j < 4; j++)
				{
					this.xOffsetP[i][j] = (short) readValue(dis, xyType, false);
				}
			}

			int mExCount = readValue(dis, 1, true);

			// Each part is 4 shorts: draw flags, clip index or negative shape kind, x and y.
			this.groupParts[i] = new short[mExCount * 4];
			for (int j = 0; j < mExCount; j++)
			{
				this.groupParts[i][(j * 4)] = (short) readValue(dis, 0, true);

				this.groupParts[i][(j * 4 + 1)] = (short) readValue(dis, gType, true);

				this.groupParts[i][(j * 4 + 2)] = (short) readValue(dis, gType, false);

				this.groupParts[i][(j * 4 + 3)] = (short) readValue(dis, gType, false);

				// negative part types carry an extra primitive record
				if (this.groupParts[i][(j * 4 + 1)] == -1)
				{
					this.rects[TEMPcounterA] = new short[5];
					this.rects[TEMPcounterA][0] = (short) readValue(dis, gType, false);
					this.rects[TEMPcounterA][1] = (short) readValue(dis, gType, false);
					this.rects[TEMPcounterA][2] = (short) readValue(dis, gType, false);
					this.rects[TEMPcounterA][3] = (short) readValue(dis, gType, false);
					this.rects[TEMPcounterA][4] = (short) readValue(dis, gType, false);
					TEMPcounterA++;
				}
				else if (this.groupParts[i][(j * 4 + 1)] == -2)
				{
					this.roundRects[TEMPcounterB] = new short[5];
					this.roundRects[TEMPcounterB][0] = (short) readValue(dis, gType, false);
					this.roundRects[TEMPcounterB][1] = (short) readValue(dis, gType, false);
					this.roundRects[TEMPcounterB][2] = (short) readValue(dis, gType, false);
					this.roundRects[TEMPcounterB][3] = (short) readValue(dis, gType, false);
					this.roundRects[TEMPcounterB][4] = (short) readValue(dis, gType, false);
					TEMPcounterB++;

				}
				else if (this.groupParts[i][(j * 4 + 1)] == -3)
				{
					this.lines[TEMPcounterC] = new short[5];
					this.lines[TEMPcounterC][0] = (short) readValue(dis, gType, false);
					this.lines[TEMPcounterC][1] = (short) readValue(dis, gType, false);
					this.lines[TEMPcounterC][2] = (short) readValue(dis, gType, false);
					this.lines[TEMPcounterC][3] = (short) readValue(dis, gType, false);
					this.lines[TEMPcounterC][4] = (short) readValue(dis, gType, false);
					TEMPcounterC++;
				}
				else if (this.groupParts[i][(j * 4 + 1)] == -4)
				{
					this.arcs[TEMPcounterD] = new short[5];
					this.arcs[TEMPcounterD][0] = (short) readValue(dis, gType, false);
					this.arcs[TEMPcounterD][1] = (short) readValue(dis, gType, false);
					this.arcs[TEMPcounterD][2] = (short) readValue(dis, gType, false);
					this.arcs[TEMPcounterD][3] = (short) readValue(dis, gType, false);
					this.arcs[TEMPcounterD][4] = (short) readValue(dis, gType, false);
					TEMPcounterD++;
				}
			}
		}

		this.animFrames = new short[numAnims][];
		this.numFrames = new byte[numAnims];
		// frameFlags keeps 5 bytes per animation: the high nibble of the flag byte, then 4
		// optional values, left zero when the low nibble is 0.
		this.frameFlags = new byte[numAnims * 5];

		for (int j = 0; j < numAnims; j++)
		{
			int sNum = readValue(dis, 1, false);
			this.numFrames[j] = ((byte) sNum);
			this.animFrames[j] = new short[sNum * 2];
			for (int k = 0; k < sNum; k++)
			{
				this.animFrames[j][(k * 2)] = (short) readValue(dis, animType, false);
				this.animFrames[j][(k * 2 + 1)] = (short) readValue(dis, 0, false);
			}
			int kFlags = readValue(dis, 0, false);

			this.frameFlags[(j * 5 + 0)] = ((byte) ((kFlags & 0xF0) >> 4));
			if ((kFlags & 0xF) != 0)
			{
				for (int k = 1; k < 5; k++)
					this.frameFlags[(j * 5 + k)] = ((byte) readValue(dis, flagType,
							false));
			}
		}
	}

	private static int readValue(DataInputStream dis, int type, boolean uns)
			throws IOException
	{
		if (type == 0)
		{
			if (uns)
				return dis.readUnsignedByte();
			else
				return dis.readByte();
		}
		else if (type == 1)
		{
			if (uns)
				return dis.readUnsignedShort();
			else
				return dis.readShort();
		}
		else
		{
			return dis.readInt();
		}
	}

	public final int getAnimFrame(int animIndex, int frameNo)
	{
		// Frames are stored as (frame index, duration) pairs; the index is read unsigned.
		return this.animFrames[animIndex][(frameNo << 1)] & 0xFF;
	}

	/**
	 * animState is {current frame, animation, step, tick}. Returns true when the last step ends;
	 * without loop the last step is held.
	 */
	public final boolean advanceFrame(int[] animState, boolean loop)
	{
		animState[3] += 1;

		// Stays on a step until its tick count reaches the stored duration.
		if (animState[3] < this.animFrames[animState[1]][(animState[2] * 2 + 1)])
		{
			return false;
		}
		animState[2] += 1;
		boolean cycleDone = false;
		if (animState[2] > this.numFrames[animState[1]] - 1)
		{
			if (loop)
			{
				animState[2] = 0;
			}
			else
			{
				animState[2] -= 1;
			}
			cycleDone = true;
		}
		animState[0] = getAnimFrame(animState[1], animState[2]);

		animState[3] = 0;
		return cycleDone;
	}

	public final void drawShape(Graphics g, short[] images, int baseX,
			int baseY, int groupIndex, boolean mirrorX, boolean mirrorY)
	{
		short[] parts = this.groupParts[groupIndex];
		int k = 0;

		for (int srcIndex = 0; srcIndex < parts.length; srcIndex += 4)
		{
			short k2;
			// l is the clip's start in the 5-wide clips array; only used for image parts.
			int l = (k2 = parts[(srcIndex + 1)]) * 5;
			if (k2 == -1)
			{

				short k3 = parts[(srcIndex + 2)];
				short xOff = parts[(srcIndex + 3)];
				short k5 = this.rects[k3][0];
				short k4 = this.rects[k3][1];
				short k6 = this.rects[k3][2];

				int kx = mirrorX ? baseX - xOff - k4 : baseX + xOff;

				int ky = mirrorY ? baseY - k5 - k6 : baseY + k5;
				if (Actor.overlaps(kx, ky, k4, k6, 0, 0, 176, 228))
				{
					// Shape colour is packed in two shorts: bits above 4 give RGB, bit 0 selects
					// filled or outline.
					int temp = this.rects[k3][3] << 16
							| this.rects[k3][4] & 0xFFFF;
					g.setColor(temp >> 4);

					if ((temp & 1) != 0)
						g.fillRect(kx, ky, k4, k6);
					else
					{
						g.drawRect(kx, ky, k4, k6);
					}
				}
			}

			else if (k2 == -2)
			{

				short k3 = parts[(srcIndex + 2)];
				short xOff = parts[(srcIndex + 3)];
				short k5 = this.roundRects[k3][0];
				short k4 = this.roundRects[k3][1];
				short k6 = this.roundRects[k3][2];

				int kx = mirrorX ? baseX - xOff - k4 : baseX + xOff;

				int ky = mirrorY ? baseY - k5 - k6 : baseY + k5;
				if (Actor.overlaps(kx, ky, k4, k6, 0, 0, 176, 228))
				{
					int temp = this.roundRects[k3][3] << 16
							| this.roundRects[k3][4] & 0xFFFF;
					g.setColor(temp >> 4);

					if ((temp & 1) != 0)
						g.fillRoundRect(kx, ky, k4, k6, 10, 10);
					else
					{
						g.drawRoundRect(kx, ky, k4, k6, 10, 10);
					}
				}
			}

			else if (k2 == -3)
			{

				short k3 = parts[(srcIndex + 2)];
				short xOff = parts[(srcIndex + 3)];
				short k5 = this.lines[k3][0];
				short k4 = this.lines[k3][1];
				short k6 = this.lines[k3][2];

				int kx = mirrorX ? baseX - xOff - k4 : baseX + xOff;

				int ky = mirrorY ? baseY - k5 - k6 : baseY + k5;
				if (Actor.overlaps(kx, ky, k4, k6, 0, 0, 176, 228))
				{
					int temp = this.lines[k3][3] << 16
							| this.lines[k3][4] & 0xFFFF;
					g.setColor(temp >> 4);

					if ((temp & 1) != 0)
						g.drawLine(kx, ky, kx + k4, ky + k6);
					else
					{
						g.drawLine(kx, ky, kx + k4, ky + k6);
					}
				}
			}

			else if (k2 == -4)
			{

				short k3 = parts[(srcIndex + 2)];
				short xOff = parts[(srcIndex + 3)];
				short k5 = this.arcs[k3][0];
				short k4 = this.arcs[k3][1];
				short k6 = this.arcs[k3][2];

				int kx = mirrorX ? baseX - xOff - k4 : baseX + xOff;

				int ky = mirrorY ? baseY - k5 - k6 : baseY + k5;
				if (Actor.overlaps(kx, ky, k4, k6, 0, 0, 176, 228))
				{
					int temp = this.arcs[k3][3] << 16
							| this.arcs[k3][4] & 0xFFFF;
					g.setColor(temp >> 4);

					if ((temp & 1) != 0)
						g.fillArc(kx, ky, k4, k6, 0, 360);
					else
					{
						g.drawArc(kx, ky, k4, k6, 0, 360);
					}
				}

			}

			else
			{
				int k1 = parts[srcIndex] & 0xFF;

				short IMGIDX = this.clips[l];
				short SRCX = this.clips[(l + 1)];
				short SRCY = this.clips[(l + 2)];
				short SRCW = this.clips[(l + 3)];
				short SRCH = this.clips[(l + 4)];

				// Part flags: bit 0 flips x, bit 1 flips y, bit 2 rotates; flips are XORed with
				// the requested mirroring.
				boolean clipx = mirrorX ^ (k1 & 0x1) != 0;
				boolean clipy = mirrorY ^ (k1 & 0x2) != 0;
				boolean clipZ = (k1 & 0x4) != 0;
				int xOff = 0;
				int yOff = 0;

				xOff = mirrorX ? baseX - groupParts[groupIndex][(srcIndex + 2)]
						: baseX + groupParts[groupIndex][(srcIndex + 2)];

				yOff = mirrorY ? baseY - groupParts[groupIndex][(srcIndex + 3)]
						: baseY + groupParts[groupIndex][(srcIndex + 3)];

				// Rotation swaps the drawn width and height, so anchoring on mirrored axes uses
				// the swapped sizes.
				short NW = clipZ ? SRCH : SRCW;
				short NH = clipZ ? SRCW : SRCH;

				xOff -= (clipx ^ clipZ ? NW : 0);
				yOff -= (clipy ? NH : 0);

				if (Actor.overlaps(xOff, yOff, NW, NH, 0, 0, 176, 228))
				{
					int modeTemp1;
					int modeTemp2;
					if (clipZ)
					{
						// Combines flip and rotate flags into a transform code for
						// Game.drawRegion.
						modeTemp1 = (clipx ? 0 : 1) + (clipy ? 2 : 0);
						modeTemp2 = 4;
					}
					else
					{
						modeTemp1 = clipx ? 2 : 0;
						modeTemp2 = clipy ? 1 : 0;
					}

					Game.drawRegion(g, Game.images[images[IMGIDX]],
							Game.images[images[IMGIDX]].getWidth(),
							Game.images[images[IMGIDX]].getHeight(), SRCX, SRCY, SRCW,
							SRCH, modeTemp1 + modeTemp2, xOff, yOff, 0);
				}
			}
		}
	}

	public final short bodyEdge(int groupIndex, int index, boolean fParam)
	{
		if (fParam)
		{
			// When flipped, the left and right edges (indices 0 and 2) swap and negate.
			if (index == 0)
			{
				return (short) -this.xOffsetN[groupIndex][2];
			}
			if (index == 2)
			{
				return (short) -this.xOffsetN[groupIndex][0];
			}

			return this.xOffsetN[groupIndex][index];
		}

		return this.xOffsetN[groupIndex][index];
	}

	public final short hitEdge(int groupIndex, int index, boolean fParam)
	{
		if (fParam)
		{
			if (index == 0)
			{
				return (short) -this.xOffsetP[groupIndex][2];
			}
			if (index == 2)
			{
				return (short) -this.xOffsetP[groupIndex][0];
			}
			return this.xOffsetP[groupIndex][index];
		}
		return this.xOffsetP[groupIndex][index];
	}
}
