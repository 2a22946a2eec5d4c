/*
 * Compiles the game's text data into the binary files it loads. main reads each source through
 * read, which drops blank and comment lines and tags each kept line with its file and line number
 * for fail's messages. If sprites.txt is present, sprites parses it into templates, writes one
 * .bin per sprite id through sprite, and writes PNG digit strips through digits. Each file
 * matching m<digits>.txt becomes a .bin through map, which compiles its scripts with script and
 * resolves actor names with ref. All numbers are written big-endian through DataOutputStream,
 * field by field.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Builds the game's binary resources from the text sources (see README, "Data"):
 * sprites.txt gives s<type>.bin and the digit strips i<id>.png, m<n>.txt gives m<n>.bin.
 * Usage: java tools/DataGen.java <source folder> <output folder>
 */
public class DataGen
{
	public static void main(String[] args) throws Exception
	{
		File in = new File(args[0]);
		File out = new File(args[1]);
		// Creates the output folder and any missing parents.
		out.mkdirs();
		if (new File(in, "sprites.txt").exists())
		{
			sprites(read(new File(in, "sprites.txt")), out);
		}
		// Only names like m4.txt match; every other file, sprites.txt included, is skipped here.
		for (File f : in.listFiles())
		{
			if (f.getName().matches("m\\d+\\.txt"))
			{
				write(new File(out, f.getName().replace(".txt", ".bin")), map(read(f)));
			}
		}
	}

	private static List<String[]> read(File f) throws IOException
	{
		List<String[]> lines = new ArrayList<>();
		int n = 0;
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
		{
			n++;
			String t = line.trim();
			// A comment is "#" alone or "#" followed by a space, so wall rows that start with '#'
			// are kept.
			if (!t.isEmpty() && !t.startsWith("# ") && !t.equals("#"))
			{
				// The line number counts every line, blanks included, so error messages point at
				// the real line.
				lines.add(new String[] {t, f.getName() + ":" + n});
			}
		}
		return lines;
	}

	private static void write(File f, byte[] data) throws IOException
	{
		// An existing file of the same name is overwritten.
		try (FileOutputStream o = new FileOutputStream(f))
		{
			o.write(data);
		}
	}

	/**
	 * Callers throw the result themselves, so each failing branch ends in a throw statement.
	 */
	private static RuntimeException fail(String[] line, String why)
	{
		return new IllegalArgumentException(line[1] + ": " + why + ": " + line[0]);
	}

	// ------------------------------------------------------------------ sprites

	private static void sprites(List<String[]> lines, File out) throws IOException
	{
		Map<String, List<String[]>> templates = new HashMap<>();
		for (int i = 0; i < lines.size(); i++)
		{
			String[] w = lines.get(i)[0].split("\\s+");
			// A template, or a sprite line with only an id, opens a block that lasts until a line
			// "end". i moves through the block here, so the outer loop resumes after it.
			if (w[0].equals("template") || w[0].equals("sprite") && w.length == 2)
			{
				List<String[]> body = new ArrayList<>();
				while (!lines.get(++i)[0].equals("end"))
				{
					body.add(lines.get(i));
				}
				if (w[0].equals("template"))
				{
					templates.put(w[1], body);
				}
				else
				{
					// This sprite has no placeholders, so an empty value map is passed.
					write(new File(out, "s" + w[1] + ".bin"), sprite(body, new HashMap<>()));
				}
			}
			else if (w[0].equals("sprite"))
			{
				// sprite <ids> <template> $name=value ...
				Map<String, String> values = new HashMap<>();
				for (int k = 3; k < w.length; k++)
				{
					// Each $name=value splits at its first '=', so a value may itself contain '='.
					values.put(w[k].substring(0, w[k].indexOf('=')), w[k].substring(w[k].indexOf('=') + 1));
				}
				// Templates are stored as they are read, so a template must come before the sprite
				// lines that use it.
				List<String[]> body = templates.get(w[2]);
				if (body == null)
				{
					throw fail(lines.get(i), "no template " + w[2]);
				}
				// One file per comma-separated id, all from the same body and values.
				for (String id : w[1].split(","))
				{
					write(new File(out, "s" + id + ".bin"), sprite(body, values));
				}
			}
			else if (w[0].equals("digits"))
			{
				// digits <image id> <colour> <cell width> <cell height>
				ImageIO.write(digits(Integer.parseInt(w[2], 16), Integer.parseInt(w[3]), Integer.parseInt(w[4])), "png",
						new File(out, "i" + w[1] + ".png"));
			}
			else
			{
				throw fail(lines.get(i), "unknown");
			}
		}
	}

	/**
	 * One bit mask per digit 0 to 9; bit s lights the rectangle segs[s] that digits builds.
	 */
	private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

	/**
	 * A strip of ten seven-segment digits, one cell each.
	 */
	private static BufferedImage digits(int colour, int w, int h)
	{
		BufferedImage img = new BufferedImage(w * 10, h, BufferedImage.TYPE_INT_ARGB);
		int mid = h / 2;
		for (int d = 0; d < 10; d++)
		{
			// Each cell keeps a blank column on both sides. For cell width 8, digit 2 spans x 16
			// to 23 and is drawn from x0 = 17 to x1 = 22.
			int x0 = d * w + 1;
			int x1 = d * w + w - 2;
			// Seven rectangles given as inclusive x0, y0, x1, y1; their order is the bit order of
			// SEGMENTS.
			int[][] segs = {{x0, 0, x1, 1}, {x1 - 1, 0, x1, mid}, {x1 - 1, mid, x1, h - 1}, {x0, h - 2, x1, h - 1}, {x0, mid, x0 + 1, h - 1},
					{x0, 0, x0 + 1, mid}, {x0, mid - 1, x1, mid}};
			for (int s = 0; s < 7; s++)
			{
				if ((SEGMENTS[d] >> s & 1) != 0)
				{
					for (int x = segs[s][0]; x <= segs[s][2]; x++)
					{
						for (int y = segs[s][1]; y <= segs[s][3]; y++)
						{
							// Pixels outside the lit segments stay 0, fully transparent in ARGB;
							// lit ones get full alpha over the RGB colour.
							img.setRGB(x, y, 0xFF000000 | colour);
						}
					}
				}
			}
		}
		return img;
	}

	private static final String[] SHAPES = {"rect", "rrect", "line", "arc"};

	/**
	 * One sprite in the layout MapData.load reads: header, image ids, no clips, frame groups of
	 * shapes with body and hit boxes, then animations with their motions.
	 */
	private static byte[] sprite(List<String[]> body, Map<String, String> values) throws IOException
	{
		int flags = 0;
		List<Integer> images = new ArrayList<>();
		Map<String, Integer> frameIds = new LinkedHashMap<>();
		List<int[]> boxes = new ArrayList<>();
		List<List<int[]>> parts = new ArrayList<>();
		List<String[]> anims = new ArrayList<>();
		for (String[] raw : body)
		{
			String text = raw[0];
			for (Map.Entry<String, String> v : values.entrySet())
			{
				// Placeholders are replaced as plain text before the line is split, so a value can
				// supply any word, such as a number or a frame name.
				text = text.replace(v.getKey(), v.getValue());
			}
			String[] w = text.split("\\s+");
			String[] line = {text, raw[1]};
			switch (w[0])
			{
				case "flags":
					flags = Integer.parseInt(w[1]);
					break;
				case "images":
					for (int k = 1; k < w.length; k++)
					{
						images.add(Integer.parseInt(w[k]));
					}
					break;
				case "frame":
					// Frames are numbered in order of appearance; anim lines refer to them by name
					// through frameIds.
					frameIds.put(w[1], parts.size());
					parts.add(new ArrayList<>());
					// Slots 0 to 3 hold the body box and 4 to 7 the hit box; slot 8 marks which
					// are set, 0x10 for body and 0x01 for hit.
					boxes.add(new int[9]);
					break;
				case "body":
				case "hit":
					{
						// Applies to the latest frame line read.
						int[] box = boxes.get(boxes.size() - 1);
						int at = w[0].equals("body") ? 0 : 4;
						box[8] |= at == 0 ? 0x10 : 0x01;
						for (int k = 0; k < 4; k++)
						{
							box[at + k] = Integer.parseInt(w[k + 1]);
						}
						break;
					}
				case "anim":
					// Animations must be numbered 0, 1, 2 and so on in file order, since their
					// position is their number.
					if (Integer.parseInt(w[1]) != anims.size())
					{
						throw fail(line, "animation " + anims.size() + " expected");
					}
					anims.add(w);
					break;
				default:
					{
						int kind = java.util.Arrays.asList(SHAPES).indexOf(w[0]);
						// A shape must follow a frame, which it belongs to.
						if (kind < 0 || parts.isEmpty())
						{
							throw fail(line, "unknown");
						}
						// kind, x, y, width, height, colour, filled
						int filled = w.length > 6 && w[6].equals("outline") ? 0 : 1;
						parts.get(parts.size() - 1).add(new int[] {kind, Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]),
								Integer.parseInt(w[4]), Integer.parseInt(w[5], 16), filled});
					}
			}
		}
		// Counts per shape kind for the header. next below numbers each shape within its kind
		// across all frames, so both agree.
		int[] shapeCounts = new int[4];
		for (List<int[]> group : parts)
		{
			for (int[] p : group)
			{
				shapeCounts[p[0]]++;
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		o.writeInt(flags);
		o.writeByte(0); // clip field type: byte
		o.writeShort(0); // no clips
		o.writeByte(0); // box field type: byte
		o.writeShort(parts.size());
		o.writeByte(1); // part field type: short
		o.writeByte(0); // animation frame type: byte
		o.writeShort(anims.size());
		o.writeByte(0); // motion field type: byte
		// The image count takes a single byte.
		o.writeByte(images.size());
		for (int k = 0; k < 4; k++)
		{
			o.writeShort(shapeCounts[k]);
		}
		for (int id : images)
		{
			o.writeShort(id);
		}
		int[] next = new int[4];
		for (int g = 0; g < parts.size(); g++)
		{
			int[] box = boxes.get(g);
			// The box mask comes first, then four bytes for each box it marks, body before hit; a
			// frame with neither writes only the 0 mask.
			o.writeByte(box[8]);
			for (int k = 0; k < 8; k++)
			{
				if ((k < 4 ? box[8] & 0x10 : box[8] & 0x01) != 0)
				{
					o.writeByte(box[k]);
				}
			}
			o.writeShort(parts.get(g).size());
			for (int[] p : parts.get(g))
			{
				// A shape part: flags, -(kind + 1), its index among shapes of that kind, x; then
				// the shape: y, width, height and the colour packed with the filled bit.
				int packed = p[5] << 4 | p[6];
				o.writeByte(0);
				// The kind is stored negative and offset by one, so rect is -1 and arc is -4.
				o.writeShort(-(p[0] + 1));
				o.writeShort(next[p[0]]++);
				o.writeShort(p[1]);
				o.writeShort(p[2]);
				o.writeShort(p[3]);
				o.writeShort(p[4]);
				o.writeShort(packed >> 16);
				o.writeShort(packed & 0xFFFF);
			}
		}
		for (String[] w : anims)
		{
			// anim <n> <frame>:<ticks> ... [vx=] [vy=] [vz=] [az=]
			List<int[]> steps = new ArrayList<>();
			int mask = 0;
			int[] motion = new int[4];
			for (int k = 2; k < w.length; k++)
			{
				int eq = w[k].indexOf('=');
				// A word with '=' after its first character is a motion field; any other word is a
				// frame name with an optional :ticks.
				if (eq > 0)
				{
					int field = java.util.Arrays.asList("vx", "vy", "vz", "az").indexOf(w[k].substring(0, eq));
					mask |= 1 << field;
					motion[field] = Integer.parseInt(w[k].substring(eq + 1));
				}
				else
				{
					String[] step = w[k].split(":");
					Integer frame = frameIds.get(step[0]);
					if (frame == null)
					{
						throw new IllegalArgumentException("no frame " + step[0] + " in " + String.join(" ", w));
					}
					// A step that is only a frame name lasts 1 tick.
					steps.add(new int[] {frame, step.length > 1 ? Integer.parseInt(step[1]) : 1});
				}
			}
			o.writeShort(steps.size());
			for (int[] step : steps)
			{
				o.writeByte(step[0]);
				o.writeByte(step[1]);
			}
			// The high nibble marks which of vx, vy, vz and az follow; the low bit says whether
			// any do. Example: vx=2 az=-1 gives mask 9, byte 0x91, then the bytes 2, 0, 0, -1.
			o.writeByte(mask << 4 | (mask != 0 ? 1 : 0));
			if (mask != 0)
			{
				for (int k = 0; k < 4; k++)
				{
					o.writeByte(motion[k]);
				}
			}
		}
		return bytes.toByteArray();
	}

	// ------------------------------------------------------------------ maps

	private static final Map<Integer, Integer> MIN_LENGTH = new HashMap<>();

	static
	{
		// Commands whose last arguments are lists are padded with -1 to the list's end.
		MIN_LENGTH.put(20, 43);
		MIN_LENGTH.put(27, 16);
	}

	/**
	 * One map in the layout Game.loadMap reads.
	 */
	private static byte[] map(List<String[]> lines) throws IOException
	{
		Map<String, String> head = new HashMap<>();
		List<String> tileRows = new ArrayList<>();
		List<String> wallRows = new ArrayList<>();
		List<String> strings = new ArrayList<>();
		Map<String, Integer> actorIds = new LinkedHashMap<>();
		List<Map<String, String>> actors = new ArrayList<>();
		List<String[]> scriptHeads = new ArrayList<>();
		List<List<String[]>> scriptBodies = new ArrayList<>();
		List<String[]> groups = new ArrayList<>();
		List<Integer> entrances = new ArrayList<>();
		for (int i = 0; i < lines.size(); i++)
		{
			String[] line = lines.get(i);
			String[] w = line[0].split("\\s+");
			switch (w[0])
			{
				case "floor":
				case "walls":
					{
						List<String> rows = w[0].equals("floor") ? tileRows : wallRows;
						// Rows are kept as raw text up to "end": floor rows hold one digit per
						// tile, and wall rows mark walls with '#'.
						while (!lines.get(++i)[0].equals("end"))
						{
							rows.add(lines.get(i)[0]);
						}
						break;
					}
				case "actor":
					{
						// actor <name> key=value ...
						Map<String, String> a = new HashMap<>();
						for (int k = 2; k < w.length; k++)
						{
							a.put(w[k].substring(0, w[k].indexOf('=')), w[k].substring(w[k].indexOf('=') + 1));
						}
						// Actor ids start at 1 in the order of the actor lines; the names serve
						// only for scripts and groups to refer to.
						actorIds.put(w[1], actors.size() + 1);
						actors.add(a);
						break;
					}
				case "script":
					{
						List<String[]> body = new ArrayList<>();
						while (!lines.get(++i)[0].equals("end"))
						{
							body.add(lines.get(i));
						}
						// The head line is kept for its owner name, which is resolved once all
						// actors are known, so a script may come before its owner's line.
						scriptHeads.add(line);
						scriptBodies.add(body);
						break;
					}
				case "group":
					groups.add(w);
					break;
				case "entrance":
					// Each entrance line adds two values; the count written later is the number of
					// pairs.
					entrances.add(Integer.parseInt(w[1]));
					entrances.add(Integer.parseInt(w[2]));
					break;
				default:
					// Any other first word becomes a header entry holding the rest of the line;
					// for example, "band 0 240" stores band as "0 240".
					head.put(w[0], line[0].substring(w[0].length()).trim());
			}
		}
		// The first floor row sets the width. The walls block needs as many rows as the floor, and
		// each row must be at least that long.
		int cols = tileRows.get(0).length();
		int rows = tileRows.size();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		o.writeShort(cols);
		o.writeShort(rows);
		// Only the exact value 1 makes the map isometric; a missing entry reads as false.
		o.writeBoolean("1".equals(head.get("isometric")));
		// band has no default and must give two numbers.
		String[] band = head.get("band").split("\\s+");
		o.writeShort(Integer.parseInt(band[0]));
		o.writeShort(Integer.parseInt(band[1]));
		String[] target = head.getOrDefault("target", "0 0").split("\\s+");
		o.writeByte(Integer.parseInt(target[0]));
		o.writeByte(Integer.parseInt(target[1]));
		o.writeByte(Integer.parseInt(head.getOrDefault("music", "-1")));
		o.writeByte(entrances.size() / 2);
		for (int e : entrances)
		{
			o.writeShort(e);
		}
		// Layer 0: floor kinds as digits; layer 1 unused; layer 2: '#' walls (-1).
		for (int layer = 0; layer < 3; layer++)
		{
			for (int r = 0; r < rows; r++)
			{
				for (int c = 0; c < cols; c++)
				{
					if (layer == 0)
					{
						// A floor character '0' to '9' becomes the byte 0 to 9.
						o.writeByte(tileRows.get(r).charAt(c) - '0');
					}
					else
					{
						o.writeByte(layer == 2 && wallRows.get(r).charAt(c) == '#' ? -1 : 0);
					}
				}
			}
		}
		// Scripts are compiled before the strings are written, because compiling them fills the
		// strings list.
		List<short[][]> scripts = new ArrayList<>();
		for (int s = 0; s < scriptBodies.size(); s++)
		{
			scripts.add(script(scriptBodies.get(s), strings, actorIds));
		}
		o.writeShort(strings.size());
		for (String s : strings)
		{
			o.writeUTF(s);
		}
		o.writeShort(scripts.size());
		for (int s = 0; s < scripts.size(); s++)
		{
			// The owner is the second word of the script line, with or without '@'.
			String owner = scriptHeads.get(s)[0].split("\\s+")[1];
			o.writeShort(ref(owner, actorIds, scriptHeads.get(s)));
			o.writeShort(scripts.get(s).length);
			for (short[] cmd : scripts.get(s))
			{
				// Each command is its length in one byte, then its values as shorts.
				o.writeByte(cmd.length);
				for (short v : cmd)
				{
					o.writeShort(v);
				}
			}
		}
		o.writeByte(groups.size());
		for (String[] g : groups)
		{
			// Group size, then each member's id; names go through ref, so an unknown name fails.
			o.writeByte(g.length - 1);
			for (int k = 1; k < g.length; k++)
			{
				o.writeShort(ref(g[k], actorIds, g));
			}
		}
		o.writeShort(actors.size());
		for (int id = 1; id <= actors.size(); id++)
		{
			// The layout Actor.load reads.
			Map<String, String> a = actors.get(id - 1);
			String[] args = a.containsKey("args") ? a.get("args").split(",") : new String[0];
			String[] box = a.getOrDefault("box", "0,0,0,0").split(",");
			o.writeShort(id);
			o.writeByte(Integer.parseInt(a.get("type")));
			o.writeByte(Integer.parseInt(a.getOrDefault("anim", "0")));
			// Integer.decode accepts hex such as 0x10 as well as decimal.
			o.writeInt(Integer.decode(a.getOrDefault("state", "0")));
			o.writeByte(Integer.parseInt(a.getOrDefault("speed", "10")));
			// The byte count of the args at two per short: three args write 6.
			o.writeByte(args.length * 2);
			o.writeShort(Integer.parseInt(a.get("x")));
			o.writeShort(Integer.parseInt(a.get("y")));
			// Written as four shorts; a missing box gives four zeros.
			for (String b : box)
			{
				o.writeShort(Integer.parseInt(b));
			}
			for (String arg : args)
			{
				o.writeShort(Integer.parseInt(arg));
			}
		}
		return bytes.toByteArray();
	}

	private static int ref(String name, Map<String, Integer> actorIds, String[] line)
	{
		// A leading '@' is optional, so plain names work for owners and groups too.
		Integer id = actorIds.get(name.startsWith("@") ? name.substring(1) : name);
		if (id == null)
		{
			throw fail(line, "no actor " + name);
		}
		return id;
	}

	/**
	 * Commands are numbers (v*n repeats v n times); "text" is an index into the strings, @name an
	 * actor id, name: a label and :name a jump to it. A terminator is added at the end.
	 */
	private static short[][] script(List<String[]> body, List<String> strings, Map<String, Integer> actorIds)
	{
		Map<String, Integer> labels = new HashMap<>();
		List<String[]> commands = new ArrayList<>();
		for (String[] line : body)
		{
			// A line ending in ':' is a label, unless it begins with a quote, in which case it
			// stays a command.
			if (line[0].endsWith(":") && !line[0].startsWith("\""))
			{
				// A label holds the index of the next command and takes no slot itself.
				labels.put(line[0].substring(0, line[0].length() - 1), commands.size());
			}
			else
			{
				commands.add(line);
			}
		}
		short[][] out = new short[commands.size() + 1][];
		for (int c = 0; c < commands.size(); c++)
		{
			String[] line = commands.get(c);
			List<Short> values = new ArrayList<>();
			// Quoted text is one token, spaces and all; other tokens split at whitespace.
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"[^\"]*\"|\\S+").matcher(line[0]);
			while (m.find())
			{
				String t = m.group();
				if (t.startsWith("\""))
				{
					String s = t.substring(1, t.length() - 1);
					if (!strings.contains(s))
					{
						// Each distinct text is stored once across all scripts of the map, and
						// repeats reuse its index.
						strings.add(s);
					}
					values.add((short) strings.indexOf(s));
				}
				else if (t.startsWith("@"))
				{
					values.add((short) ref(t, actorIds, line));
				}
				else if (t.startsWith(":"))
				{
					// Jumps set the position before the target: the script then moves on to it.
					Integer at = labels.get(t.substring(1));
					if (at == null)
					{
						throw fail(line, "no label " + t);
					}
					// Example: a label before command 3 becomes 2.
					values.add((short) (at - 1));
				}
				else if (t.contains("*"))
				{
					// value*count repeats a value
					for (int k = Integer.parseInt(t.substring(t.indexOf('*') + 1)); k > 0; k--)
					{
						// -1*4 adds four -1 values, and a count of 0 adds none.
						values.add(Short.parseShort(t.substring(0, t.indexOf('*'))));
					}
				}
				else
				{
					values.add(Short.parseShort(t));
				}
			}
			// The first value is the command number; only commands listed in MIN_LENGTH are
			// padded.
			Integer min = MIN_LENGTH.get((int) values.get(0));
			while (min != null && values.size() < min)
			{
				values.add((short) -1);
			}
			out[c] = new short[values.size()];
			for (int k = 0; k < out[c].length; k++)
			{
				out[c][k] = values.get(k);
			}
		}
		// Every script ends with a single -1 command, the same one GameCase.script appends.
		out[commands.size()] = new short[] {-1};
		return out;
	}
}
