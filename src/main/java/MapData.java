/*
 * Reads one binary set of drawing parts and animations from a DataInputStream, then draws and
 * animates from it. load reads a header of width codes and counts, then image ids, clip records,
 * groups of parts with optional edge boxes and inline primitive records, and animations. Every
 * other method indexes the arrays that load fills, so load must run first. drawShape renders one
 * group at a base point with optional mirroring, and advanceFrame steps a caller-held int[4]
 * state.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class MapData
{
	public int flags;

	public int imageIds[];

	/**
	 * Five values per clip, read by drawShape as image slot, source x, source y, width and height.
	 */
	private short clips[];

	/**
	 * rects, roundRects, lines and arcs each hold one 5-value record per primitive part: y offset,
	 * width, height, then the high and low halves of a packed color.
	 */
	private short rects[][];

	/**
	 * Four values per part in each group: flags and kind, then an x and y offset for image parts,
	 * or a record index and an x offset for kinds -1 to -4.
	 */
	private short groupParts[][];

	private short bodyEdges[][];

	private short hitEdges[][];

	private short roundRects[][];

	private short lines[][];

	private short arcs[][];

	/**
	 * Per animation, pairs of frame value and step duration in ticks; numFrames holds the pair
	 * count.
	 */
	private short animFrames[][];

	private byte numFrames[];

	/**
	 * Five bytes per animation: the high nibble of its flag byte, then four optional values.
	 * ScreenItem reads entries 1 and 2 as a width and height.
	 */
	public byte frameFlags[];

	public final void load(DataInputStream dis) throws Exception
	{
		this.flags = dis.readInt();
		// The header values whose names end in Type are width codes for readValue, used by later
		// fields; the count values size the arrays.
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

		int rectCount = 0;
		int roundRectCount = 0;
		int lineCount = 0;
		int arcCount = 0;

		// The four primitive arrays are sized up front from the header. The stream must hold no
		// more primitive parts of a kind than that count, or the store below runs out of bounds.
		this.rects = new short[numAreas][];
		this.roundRects = new short[numShapes][];
		this.lines = new short[numPolys][];
		this.arcs = new short[numLines][];

		this.imageIds = new int[numImages];
		for (int i = 0; i < numImages; i++)
		{
			this.imageIds[i] = (dis.readUnsignedShort());
		}

		this.clips = new short[numFrameFields * 5];
		for (int i = 0; i < numFrameFields * 5; i++)
		{
			this.clips[i] = (short) readValue(dis, fType, true);
		}
		this.groupParts = new short[numGroups][];
		this.bodyEdges = new short[numGroups][];
		this.hitEdges = new short[numGroups][];

		for (int i = 0; i < numGroups; i++)
		{
			int kFlags = readValue(dis, 0, false);

			this.bodyEdges[i] = new short[4];
			this.hitEdges[i] = new short[4];

			// Flag high nibble marks 4 values for bodyEdges, low nibble for hitEdges; absent sets
			// stay zero.
			if (((kFlags >> 4) & 0xFF) > 0)
			{
				for (int j = 0; j < 4; j++)
				{
					this.bodyEdges[i][j] = (short) readValue(dis, xyType, false);
				}
			}

			if ((kFlags & 0xF) > 0)
			{
				for (int j = 0; j < 4; j++)
				{
					this.hitEdges[i][j] = (short) readValue(dis, xyType, false);
				}
			}

			int partCount = readValue(dis, 1, true);

			this.groupParts[i] = new short[partCount * 4];
			for (int j = 0; j < partCount; j++)
			{
				this.groupParts[i][(j * 4)] = (short) readValue(dis, 0, true);

				// The kind is read unsigned and cast to short, so -1 to -4 come from 0xFFFF to
				// 0xFFFC when gType is 1. With gType 0 the kind stays within 0 to 255.
				this.groupParts[i][(j * 4 + 1)] = (short) readValue(dis, gType, true);

				this.groupParts[i][(j * 4 + 2)] = (short) readValue(dis, gType, false);

				this.groupParts[i][(j * 4 + 3)] = (short) readValue(dis, gType, false);

				// negative part types carry an extra primitive record
				if (this.groupParts[i][(j * 4 + 1)] == -1)
				{
					this.rects[rectCount] = new short[5];
					this.rects[rectCount][0] = (short) readValue(dis, gType, false);
					this.rects[rectCount][1] = (short) readValue(dis, gType, false);
					this.rects[rectCount][2] = (short) readValue(dis, gType, false);
					this.rects[rectCount][3] = (short) readValue(dis, gType, false);
					this.rects[rectCount][4] = (short) readValue(dis, gType, false);
					rectCount++;
				}
				else if (this.groupParts[i][(j * 4 + 1)] == -2)
				{
					this.roundRects[roundRectCount] = new short[5];
					this.roundRects[roundRectCount][0] = (short) readValue(dis, gType, false);
					this.roundRects[roundRectCount][1] = (short) readValue(dis, gType, false);
					this.roundRects[roundRectCount][2] = (short) readValue(dis, gType, false);
					this.roundRects[roundRectCount][3] = (short) readValue(dis, gType, false);
					this.roundRects[roundRectCount][4] = (short) readValue(dis, gType, false);
					roundRectCount++;

				}
				else if (this.groupParts[i][(j * 4 + 1)] == -3)
				{
					this.lines[lineCount] = new short[5];
					this.lines[lineCount][0] = (short) readValue(dis, gType, false);
					this.lines[lineCount][1] = (short) readValue(dis, gType, false);
					this.lines[lineCount][2] = (short) readValue(dis, gType, false);
					this.lines[lineCount][3] = (short) readValue(dis, gType, false);
					this.lines[lineCount][4] = (short) readValue(dis, gType, false);
					lineCount++;
				}
				else if (this.groupParts[i][(j * 4 + 1)] == -4)
				{
					this.arcs[arcCount] = new short[5];
					this.arcs[arcCount][0] = (short) readValue(dis, gType, false);
					this.arcs[arcCount][1] = (short) readValue(dis, gType, false);
					this.arcs[arcCount][2] = (short) readValue(dis, gType, false);
					this.arcs[arcCount][3] = (short) readValue(dis, gType, false);
					this.arcs[arcCount][4] = (short) readValue(dis, gType, false);
					arcCount++;
				}
			}
		}

		this.animFrames = new short[numAnims][];
		this.numFrames = new byte[numAnims];
		this.frameFlags = new byte[numAnims * 5];

		for (int j = 0; j < numAnims; j++)
		{
			// Each animation is a step count, that many (frame, duration) pairs, then a flag byte.
			// Four more flagType values follow only when the flag's low nibble is set; otherwise
			// those slots stay 0.
			int stepCount = readValue(dis, 1, false);
			this.numFrames[j] = ((byte) stepCount);
			this.animFrames[j] = new short[stepCount * 2];
			for (int k = 0; k < stepCount; k++)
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

	/**
	 * Width code 0 reads a byte, 1 reads a short, and any other code reads an int. uns picks
	 * unsigned reads for the first two and has no effect on ints.
	 */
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
		// Only the low 8 bits of the stored value are returned, so frames read as 0 to 255.
		return this.animFrames[animIndex][(frameNo << 1)] & 0xFF;
	}

	/**
	 * animState is [0] frame value, [1] animation index, [2] step index and [3] ticks in the step.
	 * Each call adds a tick; once the ticks reach the step's duration, the step advances and the
	 * ticks reset. Past the last step it wraps to 0 when looping, or stays on the last step
	 * otherwise, and returns true in both cases. With one step of duration 3 and looping on,
	 * successive calls return false, false, true.
	 */
	public final boolean advanceFrame(int[] animState, boolean loop)
	{
		animState[3] += 1;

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

		for (int srcIndex = 0; srcIndex < parts.length; srcIndex += 4)
		{
			short partKind;
			// clipStart is the clip's start in the 5-wide clips array; only used for image parts.
			int clipStart = (partKind = parts[(srcIndex + 1)]) * 5;
			if (partKind == -1)
			{

				// For primitive parts, the third value picks the record and the fourth is the x
				// offset. The record supplies the y offset and the size.
				short shape = parts[(srcIndex + 2)];
				short xOff = parts[(srcIndex + 3)];
				short yOff = this.rects[shape][0];
				short width = this.rects[shape][1];
				short height = this.rects[shape][2];

				// Mirroring reflects the whole span: xOff 4 with width 10 lands from baseX - 14 to
				// baseX - 4.
				int x = mirrorX ? baseX - xOff - width : baseX + xOff;

				int y = mirrorY ? baseY - yOff - height : baseY + yOff;
				if (Actor.overlaps(x, y, width, height, 0, 0, 176, 228))
				{
					// The low short is masked so its sign bits cannot overwrite the high half. The
					// color is the int shifted right by 4, and bit 0 picks fill over outline. [3]
					// = 0x0FFF and [4] = 0xFFF1 give 0x0FFFFFF1, a filled 0xFFFFFF.
					int packedColor = this.rects[shape][3] << 16
							| this.rects[shape][4] & 0xFFFF;
					g.setColor(packedColor >> 4);

					if ((packedColor & 1) != 0)
						g.fillRect(x, y, width, height);
					else
					{
						g.drawRect(x, y, width, height);
					}
				}
			}

			else if (partKind == -2)
			{

				short shape = parts[(srcIndex + 2)];
				short xOff = parts[(srcIndex + 3)];
				short yOff = this.roundRects[shape][0];
				short width = this.roundRects[shape][1];
				short height = this.roundRects[shape][2];

				int x = mirrorX ? baseX - xOff - width : baseX + xOff;

				int y = mirrorY ? baseY - yOff - height : baseY + yOff;
				if (Actor.overlaps(x, y, width, height, 0, 0, 176, 228))
				{
					int packedColor = this.roundRects[shape][3] << 16
							| this.roundRects[shape][4] & 0xFFFF;
					g.setColor(packedColor >> 4);

					if ((packedColor & 1) != 0)
						g.fillRoundRect(x, y, width, height, 10, 10);
					else
					{
						g.drawRoundRect(x, y, width, height, 10, 10);
					}
				}
			}

			else if (partKind == -3)
			{

				short shape = parts[(srcIndex + 2)];
				short xOff = parts[(srcIndex + 3)];
				short yOff = this.lines[shape][0];
				short width = this.lines[shape][1];
				short height = this.lines[shape][2];

				int x = mirrorX ? baseX - xOff - width : baseX + xOff;

				int y = mirrorY ? baseY - yOff - height : baseY + yOff;
				if (Actor.overlaps(x, y, width, height, 0, 0, 176, 228))
				{
					int packedColor = this.lines[shape][3] << 16
							| this.lines[shape][4] & 0xFFFF;
					g.setColor(packedColor >> 4);

					if ((packedColor & 1) != 0)
						g.drawLine(x, y, x + width, y + height);
					else
					{
						g.drawLine(x, y, x + width, y + height);
					}
				}
			}

			else if (partKind == -4)
			{

				short shape = parts[(srcIndex + 2)];
				short xOff = parts[(srcIndex + 3)];
				short yOff = this.arcs[shape][0];
				short width = this.arcs[shape][1];
				short height = this.arcs[shape][2];

				int x = mirrorX ? baseX - xOff - width : baseX + xOff;

				int y = mirrorY ? baseY - yOff - height : baseY + yOff;
				if (Actor.overlaps(x, y, width, height, 0, 0, 176, 228))
				{
					int packedColor = this.arcs[shape][3] << 16
							| this.arcs[shape][4] & 0xFFFF;
					g.setColor(packedColor >> 4);

					// Arcs are drawn as full 360-degree ellipses inside the box.
					if ((packedColor & 1) != 0)
						g.fillArc(x, y, width, height, 0, 360);
					else
					{
						g.drawArc(x, y, width, height, 0, 360);
					}
				}

			}

			else
			{
				// In image parts, flag bit 0 flips x, bit 1 flips y and bit 2 rotates. Each flip
				// is XORed with the caller's mirror, and the kind itself indexes the clip.
				int partFlags = parts[srcIndex] & 0xFF;

				short imageSlot = this.clips[clipStart];
				short srcX = this.clips[(clipStart + 1)];
				short srcY = this.clips[(clipStart + 2)];
				short srcW = this.clips[(clipStart + 3)];
				short srcH = this.clips[(clipStart + 4)];

				boolean flipX = mirrorX ^ (partFlags & 0x1) != 0;
				boolean flipY = mirrorY ^ (partFlags & 0x2) != 0;
				boolean rotate = (partFlags & 0x4) != 0;
				int xOff = 0;
				int yOff = 0;

				xOff = mirrorX ? baseX - groupParts[groupIndex][(srcIndex + 2)]
						: baseX + groupParts[groupIndex][(srcIndex + 2)];

				yOff = mirrorY ? baseY - groupParts[groupIndex][(srcIndex + 3)]
						: baseY + groupParts[groupIndex][(srcIndex + 3)];

				// Rotation swaps the drawn width and height. The position moves back by the drawn
				// width when exactly one of flipX and rotate holds, and by the height when flipY
				// holds.
				short drawWidth = rotate ? srcH : srcW;
				short drawHeight = rotate ? srcW : srcH;

				xOff -= (flipX ^ rotate ? drawWidth : 0);
				yOff -= (flipY ? drawHeight : 0);

				if (Actor.overlaps(xOff, yOff, drawWidth, drawHeight, 0, 0, 176, 228))
				{
					// Rotate with no flips gives 5, rotate with both flips gives 6, and flipX
					// alone without rotate gives 2.
					int transform;
					if (rotate)
					{
						// Combines flip and rotate flags into a transform code for
						// Game.drawRegion.
						transform = (flipX ? 0 : 1) + (flipY ? 2 : 0) + 4;
					}
					else
					{
						transform = (flipX ? 2 : 0) + (flipY ? 1 : 0);
					}

					// images maps the clip's image slot to an index in Game.images.
					Game.drawRegion(g, Game.images[images[imageSlot]],
							Game.images[images[imageSlot]].getWidth(),
							Game.images[images[imageSlot]].getHeight(), srcX, srcY, srcW,
							srcH, transform, xOff, yOff, 0);
				}
			}
		}
	}

	/**
	 * When mirrored, entries 0 and 2 swap and change sign, and entries 1 and 3 come back as
	 * stored. Edges {-5, -10, 8, 0} give -8 for index 0 and 5 for index 2.
	 */
	public final short bodyEdge(int groupIndex, int index, boolean mirror)
	{
		if (mirror)
		{
			if (index == 0)
			{
				return (short) -this.bodyEdges[groupIndex][2];
			}
			if (index == 2)
			{
				return (short) -this.bodyEdges[groupIndex][0];
			}

			return this.bodyEdges[groupIndex][index];
		}

		return this.bodyEdges[groupIndex][index];
	}

	/**
	 * Same mirroring rule as bodyEdge, applied to hitEdges.
	 */
	public final short hitEdge(int groupIndex, int index, boolean mirror)
	{
		if (mirror)
		{
			if (index == 0)
			{
				return (short) -this.hitEdges[groupIndex][2];
			}
			if (index == 2)
			{
				return (short) -this.hitEdges[groupIndex][0];
			}
			return this.hitEdges[groupIndex][index];
		}
		return this.hitEdges[groupIndex][index];
	}
}
