import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the resource pages /RP<page>.rp that the game reads through PagedResourceReader. Run by
 * the build: java ResourcePages.java <text folder> <classes folder>.
 *
 * A resource id is page << 10 | entry. A page is one byte (bit 0 set: 4-byte sizes), an unsigned
 * 16-bit entry count, the sizes, one flag byte per entry, a 32-bit length and the entries back to
 * back. Each entry is written in the form its reader reads: StringPool for string tables,
 * FontData.load for animation and anchor tables, ImageLoader.parseFrames with Sprite.readFields
 * for sprite sets, PNG for images, MIDI or WAV (flag byte 1) for sounds. The art is a blank
 * placeholder: flat coloured rectangles. The strings come from the text folder, a file per
 * table named by its id, one string a line, the line being the index.
 */
public class ResourcePages {

	static final int WIDTH = 176, HEIGHT = 208;

	static final Map<Integer, byte[]> entries = new TreeMap<>();

	static final Map<Integer, Integer> flags = new TreeMap<>();

	public static void main(String[] args) throws IOException {
		Path text = Path.of(args[0]);
		Path out = Path.of(args[1]);

		for (int id : new int[] { 3089, 3090, 4103, 4104, 5125, 5126 }) {
			entries.put(id, strings(Files.readAllLines(text.resolve(id + ".txt"), StandardCharsets.UTF_8)));
		}

		sky();
		pet();
		cursor();
		hud();
		ground();
		menu();
		modeSelect();

		Sheet splash = new Sheet();
		splash.frame(splash.region(104, 60, 0xF0A030), 0, 0);
		entries.put(4099, splash.png());
		entries.put(4098, new byte[0]);
		entries.put(5121, new byte[0]);

		sounds();

		Map<Integer, Map<Integer, Integer>> pages = new TreeMap<>();
		for (int id : entries.keySet()) {
			pages.computeIfAbsent(id >> 10, p -> new TreeMap<>()).put(id & 1023, id);
		}
		Files.createDirectories(out);
		for (Map.Entry<Integer, Map<Integer, Integer>> page : pages.entrySet()) {
			Files.write(out.resolve("RP" + page.getKey() + ".rp"), page(page.getValue()));
		}
	}

	static byte[] page(Map<Integer, Integer> ids) throws IOException {
		int count = ((TreeMap<Integer, Integer>) ids).lastKey() + 1;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		Bytes head = new Bytes();
		head.out.writeByte(1);
		head.out.writeChar(count);
		byte[] entryFlags = new byte[count];
		for (int entry = 0; entry < count; ++entry) {
			Integer id = ids.get(entry);
			byte[] bytes = id == null ? new byte[0] : entries.get(id);
			head.out.writeInt(bytes.length);
			entryFlags[entry] = (byte) (id == null ? 0 : flags.getOrDefault(id, 0));
			data.write(bytes);
		}
		head.out.write(entryFlags);
		head.out.writeInt(data.size());
		head.out.write(data.toByteArray());
		return head.bytes();
	}

	/*
	 * The layers: each is a sprite set (frames cut from one indexed PNG) and an animation table
	 * (groups of frames placed on the screen, rectangles, and sequences of groups in time).
	 */

	/** Sky 3072/3078: groups 0..5, each covering the screen; the stages' flags pick them. */
	static void sky() throws IOException {
		int[] colours = { 0x87CEEB, 0xF4D58D, 0xB0E0A0, 0xFFC0CB, 0xD2B48C, 0xC0C0E0 };
		Sheet sheet = new Sheet();
		Anims anims = new Anims();
		for (int colour : colours) {
			backdrop(sheet, anims, colour);
		}
		layer(3072, 3078, 3083, sheet, anims);
	}

	/**
	 * Pet 3073, 3074/3079. Sequences 0..69 are the stages' steps, 70 and 71 the moods of the stats
	 * screen. Frame 212 is the speech bubble; its frame box gives the text's centre x, top and
	 * width. 3088 is the palette of mode 1.
	 */
	static void pet() throws IOException {
		Sheet sheet = new Sheet();
		int body = sheet.region(40, 48, 0xF0A030);
		int pose = sheet.region(40, 48, 0xF8C868);
		int sad = sheet.region(40, 48, 0x8080C0);
		int happyMood = sheet.region(24, 24, 0x40C040);
		int sadMood = sheet.region(24, 24, 0xC04040);
		int bubble = sheet.region(128, 44, 0xFFFFF0);
		for (int region : new int[] { body, pose, sad, happyMood, sadMood }) {
			sheet.frame(region, 0, 0);
		}
		while (sheet.frames.size() < 212) {
			sheet.frame(body, 0, 0);
		}
		sheet.frame(bubble, 0, 0, 64, 4, 120, 36);

		Anims anims = new Anims();
		int stand = anims.group().cell(0, 68, 112).index;
		int hop = anims.group().cell(0, 68, 106).index;
		int move = anims.group().cell(1, 68, 112).index;
		int down = anims.group().cell(2, 68, 112).index;
		int talk = anims.group().cell(0, 68, 112).cell(212, 24, 56).index;
		int sadTalk = anims.group().cell(2, 68, 112).cell(212, 24, 56).index;
		int reply = anims.group().cell(1, 68, 112).cell(212, 24, 56).index;
		int happyFace = anims.group().cell(3, 136, 164).index;
		int sadFace = anims.group().cell(4, 136, 164).index;

		int[] length = new int[72];
		java.util.Arrays.fill(length, 2);
		length[46] = 6;
		length[53] = 13;
		length[38] = 16;
		length[58] = length[59] = 9;
		length[11] = length[66] = length[67] = 5;
		for (int glyph = 0; glyph < 70; ++glyph) {
			Sequence sequence = anims.sequence(1);
			if (glyph == 69 || glyph == 25) {
				sequence.repeat(glyph == 69 ? talk : sadTalk, 8, 1);
			} else if (glyph == 14 || glyph == 35 || glyph == 36 || glyph == 42 || glyph == 43 || glyph == 68) {
				sequence.repeat(reply, 8, 1);
			} else if (glyph >= 22 && glyph <= 24) {
				sequence.repeat(down, 2, 0);
			} else {
				for (int segment = 0; segment < length[glyph]; ++segment) {
					sequence.segment(segment % 2 == 0 ? stand : (glyph % 2 == 0 ? hop : move), 0, 0, 0);
				}
			}
		}
		anims.sequence(1).segment(happyFace, 0, 0, 0);
		anims.sequence(1).segment(sadFace, 0, 0, 0);

		layer(3073, 3079, 3084, sheet, anims);
		entries.put(3074, anims.bytes());

		Sheet mode1 = new Sheet();
		for (int colour : new int[] { 0x50A0E0, 0x80C8F0, 0x6070A0, 0x40C040, 0xC04040, 0xFFFFF0 }) {
			mode1.region(1, 1, colour);
		}
		entries.put(3088, mode1.palette());
	}

	/**
	 * Cursor 3075/3080: group page * 7 + index shows the strip with that item marked, group 28 the
	 * top page's strip unmarked; group 0's rectangle places the label.
	 */
	static void cursor() throws IOException {
		Sheet sheet = new Sheet();
		Anims anims = new Anims();
		int strip = sheet.frame(sheet.region(WIDTH, 28, 0x203048), 0, 0);
		int mark = sheet.frame(sheet.region(24, 24, 0xFFE060), 0, 0);
		int[][] icons = new int[4][7];
		for (int page = 0; page < 4; ++page) {
			for (int index = 0; index < 7; ++index) {
				int colour = 0x406080 + page * 0x302000 + index * 0x000A14;
				icons[page][index] = sheet.frame(sheet.region(20, 20, colour), 0, 0);
			}
		}
		for (int group = 0; group <= 28; ++group) {
			int page = group == 28 ? 0 : group / 7;
			Group cells = anims.group().cell(strip, 0, 0);
			if (group < 28) {
				cells.cell(mark, 6 + (group % 7) * 24, 2);
			}
			for (int index = 0; index < 7; ++index) {
				cells.cell(icons[page][index], 8 + index * 24, 4);
			}
			if (group == 0) {
				cells.rect(0, 30, WIDTH, 14, 0);
			}
		}
		layer(3075, 3080, 3085, sheet, anims);
	}

	/**
	 * HUD 3076/3081: group 0 the stats panel (rectangles 0 day count, 1..5 bars, 6..11 labels),
	 * group 1 the name-entry field (rectangle 0), group 2 the name-entry bar (rectangles of kind 0
	 * and 1 for the OK and back captions); sequence 1 brings the field in, 3 takes it out.
	 */
	static void hud() throws IOException {
		Sheet sheet = new Sheet();
		int panel = sheet.frame(sheet.region(160, 164, 0x303050), 0, 0);
		int barBack = sheet.frame(sheet.region(80, 10, 0x101020), 0, 0);
		int field = sheet.frame(sheet.region(140, 20, 0xFFFFFF), 0, 0);
		int bar = sheet.frame(sheet.region(WIDTH, 24, 0x202040), 0, 0);
		int button = sheet.frame(sheet.region(60, 18, 0x8090D0), 0, 0);

		Anims anims = new Anims();
		Group stats = anims.group().cell(panel, 8, 40);
		for (int k = 0; k < 5; ++k) {
			stats.cell(barBack, 84, 72 + k * 20);
		}
		stats.rect(16, 48, 100, 14, 0);
		for (int k = 0; k < 5; ++k) {
			stats.rect(84, 72 + k * 20, 80, 10, 0);
		}
		for (int k = 0; k < 6; ++k) {
			stats.rect(16, 70 + k * 20, 64, 14, 0);
		}
		int entry = anims.group().cell(field, 18, 90).rect(20, 92, 136, 16, 0).index;
		anims.group().cell(bar, 0, 184).cell(button, 4, 187).cell(button, 112, 187)
				.rect(4, 189, 60, 14, 0).rect(112, 189, 60, 14, 1);

		anims.sequence(1).segment(0, 0, 0, 0);
		anims.sequence(1).segment(entry, 0, 40, 2).segment(entry, 0, 26, 2).segment(entry, 0, 13, 2)
				.segment(entry, 0, 0, 2);
		anims.sequence(1).segment(entry, 0, 0, 0);
		anims.sequence(1).segment(entry, 0, 0, 2).segment(entry, 0, 13, 2).segment(entry, 0, 26, 2)
				.segment(entry, 0, 40, 2);
		layer(3076, 3081, 3086, sheet, anims);
	}

	/**
	 * Ground 3077/3082: sequence 0 the plain ground, 1..9 the ground with the thing a stage or the
	 * random event brings.
	 */
	static void ground() throws IOException {
		Sheet sheet = new Sheet();
		int grass = sheet.frame(sheet.region(WIDTH, 32, 0x4CAF50), 0, 0);
		Anims anims = new Anims();
		int plain = anims.group().cell(grass, 0, 176).index;
		anims.sequence(1).segment(plain, 0, 0, 1).segment(plain, 0, 0, 1);
		for (int n = 1; n <= 9; ++n) {
			int thing = sheet.frame(sheet.region(16, 16, 0x602000 + n * 0x101808), 0, 0);
			int group = anims.group().cell(grass, 0, 176).cell(thing, 80, 184).index;
			anims.sequence(1).segment(group, 0, 0, 0).segment(plain, 0, 0, 0).segment(group, 0, 0, 0)
					.segment(group, 0, 0, 1);
		}
		layer(3077, 3082, 3087, sheet, anims);
	}

	/**
	 * Main menu 5120/5122: sequence 0 the backdrop (looping), 3 the plate the selected item's name is
	 * centred in, 4 the title plate, 6 and 1 the English and German title coming in.
	 */
	static void menu() throws IOException {
		Sheet sheet = new Sheet();
		Anims anims = new Anims();
		Group backdrop = backdrop(sheet, anims, 0x18284A);
		int plate = sheet.frame(sheet.region(120, 24, 0x80A8E0), 0, 0);
		int title = sheet.frame(sheet.region(140, 30, 0xE0A020), 0, 0);
		int english = sheet.frame(sheet.region(100, 20, 0xC03030), 0, 0);
		int german = sheet.frame(sheet.region(100, 20, 0x303030), 0, 0);

		int plateGroup = anims.group().cell(plate, 28, 150).index;
		int titleGroup = anims.group().cell(title, 18, 30).index;
		int englishGroup = anims.group().cell(english, 38, 70).index;
		int germanGroup = anims.group().cell(german, 38, 70).index;

		anims.sequence(-1).segment(backdrop.index, 0, 0, 2);
		slideIn(anims.sequence(1), germanGroup);
		anims.sequence(1).segment(backdrop.index, 0, 0, 0);
		anims.sequence(1).segment(plateGroup, 0, 0, 0);
		anims.sequence(1).segment(titleGroup, 0, 0, 0);
		anims.sequence(1).segment(backdrop.index, 0, 0, 0);
		slideIn(anims.sequence(1), englishGroup);
		layer(5120, 5122, 5123, sheet, anims);
	}

	static void slideIn(Sequence sequence, int group) {
		for (int x = -120; x <= 0; x += 24) {
			sequence.segment(group, x, 0, 0);
		}
	}

	/**
	 * Mode select 6144/6145: the two modes side by side; 2, 4, 5 mark the chosen one, 12 and 13 end
	 * the choice, 6, 8, 9 put a marker under it and 10, 11 show both pets.
	 */
	static void modeSelect() throws IOException {
		Sheet sheet = new Sheet();
		Anims anims = new Anims();
		Group backdrop = backdrop(sheet, anims, 0x204060);
		int box = sheet.frame(sheet.region(70, 90, 0x6080C0), 0, 0);
		int mark = sheet.frame(sheet.region(76, 96, 0xFFE060), 0, 0);
		int title = sheet.frame(sheet.region(150, 24, 0xE0E0E0), 0, 0);
		int pet0 = sheet.frame(sheet.region(30, 36, 0xF0A030), 0, 0);
		int pet1 = sheet.frame(sheet.region(30, 36, 0x50A0E0), 0, 0);
		int marker = sheet.frame(sheet.region(40, 6, 0xFFFFFF), 0, 0);

		int left = anims.group().cell(mark, 10, 57).index;
		int right = anims.group().cell(mark, 90, 57).index;
		int boxes = anims.group().cell(title, 13, 20).cell(box, 13, 60).cell(box, 93, 60).index;
		int pets = anims.group().cell(pet0, 33, 87).cell(pet1, 113, 87).index;
		int markLeft = anims.group().cell(marker, 28, 156).index;
		int markRight = anims.group().cell(marker, 108, 156).index;
		int none = anims.group().index;

		int[] shown = { backdrop.index, boxes, left, backdrop.index, left, right, markLeft, backdrop.index,
				markLeft, markRight, pets, pets };
		for (int n = 0; n < shown.length; ++n) {
			anims.sequence(n == 0 ? -1 : 1).segment(shown[n], 0, 0, n == 11 ? 2 : 0);
		}
		for (int chosen : new int[] { left, right }) {
			Sequence end = anims.sequence(1);
			for (int k = 0; k < 3; ++k) {
				end.segment(chosen, 0, 0, 0).segment(none, 0, 0, 0);
			}
		}
		layer(6144, 6145, 6146, sheet, anims);
	}

	/** A group of one colour over the whole screen, in strips. */
	static Group backdrop(Sheet sheet, Anims anims, int colour) {
		int strip = sheet.frame(sheet.region(WIDTH, 16, colour), 0, 0);
		Group group = anims.group();
		for (int y = 0; y < HEIGHT; y += 16) {
			group.cell(strip, 0, y);
		}
		return group;
	}

	static void layer(int animsId, int spritesId, int imageId, Sheet sheet, Anims anims) throws IOException {
		entries.put(animsId, anims.bytes());
		entries.put(spritesId, sheet.spriteSet(imageId));
		entries.put(imageId, sheet.png());
	}

	/*
	 * Sounds: a short MIDI file, or a short WAV where the flag byte is 1.
	 */
	static void sounds() throws IOException {
		int[][] midi = { { 1024, 76 }, { 6147, 60 }, { 6148, 72 }, { 7168, 84 }, { 7169, 48 }, { 7170, 67 },
				{ 8192, 79 }, { 8193, 55 }, { 8194, 88 }, { 10241, 64 } };
		for (int[] sound : midi) {
			entries.put(sound[0], midi(sound[1]));
		}
		int[][] wav = { { 9216, 40 }, { 9217, 20 }, { 9218, 10 } };
		for (int[] sound : wav) {
			entries.put(sound[0], wav(sound[1]));
			flags.put(sound[0], 1);
		}
	}

	static byte[] midi(int note) throws IOException {
		Bytes track = new Bytes();
		track.out.write(new byte[] { 0, (byte) 0x90, (byte) note, 100, 48, (byte) 0x80, (byte) note, 0, 0,
				(byte) 0xFF, 0x2F, 0 });
		Bytes file = new Bytes();
		file.out.writeBytes("MThd");
		file.out.writeInt(6);
		file.out.writeShort(0);
		file.out.writeShort(1);
		file.out.writeShort(96);
		file.out.writeBytes("MTrk");
		file.out.writeInt(track.out.size());
		file.out.write(track.bytes());
		return file.bytes();
	}

	/** 0.1 s of a square wave, 8000 Hz, 8 bits, mono; halfPeriod in samples. */
	static byte[] wav(int halfPeriod) throws IOException {
		byte[] samples = new byte[800];
		for (int i = 0; i < samples.length; ++i) {
			samples[i] = (byte) ((i / halfPeriod) % 2 == 0 ? 0xA0 : 0x60);
		}
		Bytes file = new Bytes();
		file.out.writeBytes("RIFF");
		file.littleInt(36 + samples.length);
		file.out.writeBytes("WAVEfmt ");
		file.littleInt(16);
		file.littleShort(1);
		file.littleShort(1);
		file.littleInt(8000);
		file.littleInt(8000);
		file.littleShort(1);
		file.littleShort(8);
		file.out.writeBytes("data");
		file.littleInt(samples.length);
		file.out.write(samples);
		return file.bytes();
	}

	/** StringPool: u16 count, then each string as an s16 byte length and its UTF-8 bytes. */
	static byte[] strings(List<String> lines) throws IOException {
		Bytes table = new Bytes();
		table.out.writeChar(lines.size());
		for (String line : lines) {
			byte[] utf8 = line.getBytes(StandardCharsets.UTF_8);
			table.out.writeShort(utf8.length);
			table.out.write(utf8);
		}
		return table.bytes();
	}

	static class Bytes {
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		final DataOutputStream out = new DataOutputStream(buffer);

		byte[] bytes() {
			return buffer.toByteArray();
		}

		void littleInt(int value) {
			littleShort(value);
			littleShort(value >>> 16);
		}

		void littleShort(int value) {
			buffer.write(value);
			buffer.write(value >>> 8);
		}

		/** FontData's unsigned number: a byte, or 255 and 16 bits. */
		void varInt(int value) throws IOException {
			if (value < 255) {
				out.writeByte(value);
			} else {
				out.writeByte(255);
				out.writeChar(value);
			}
		}

		/** FontData's signed number: a byte, or -128 and 16 bits. */
		void signedVarInt(int value) throws IOException {
			if (value > -128 && value < 128) {
				out.writeByte(value);
			} else {
				out.writeByte(-128);
				out.writeShort(value);
			}
		}
	}

	/**
	 * An indexed image of flat coloured regions, one under another, and the frames cut from it.
	 */
	static class Sheet {
		final List<Integer> colours = new ArrayList<>();

		final List<int[]> regions = new ArrayList<>(); // x, y, width, height, colour index

		final List<short[]> frames = new ArrayList<>(); // Sprite.readFields order

		int width, height;

		int region(int w, int h, int rgb) {
			int colour = colours.indexOf(rgb);
			if (colour < 0) {
				colour = colours.size();
				colours.add(rgb);
			}
			regions.add(new int[] { 0, height, w, h, colour });
			height += h;
			width = Math.max(width, w);
			return regions.size() - 1;
		}

		int frame(int region, int offsetX, int offsetY) {
			int[] r = regions.get(region);
			return frame(region, offsetX, offsetY, 0, 0, r[2], r[3]);
		}

		/** A frame whose frame box differs from the drawn region. */
		int frame(int region, int offsetX, int offsetY, int boxX, int boxY, int boxWidth, int boxHeight) {
			int[] r = regions.get(region);
			frames.add(new short[] { (short) offsetX, (short) offsetY, (short) r[0], (short) r[1], (short) r[2],
					(short) r[3], (short) boxX, (short) boxY, (short) boxWidth, (short) boxHeight });
			return frames.size() - 1;
		}

		/**
		 * ImageLoader.parseFrames: the image entry, a byte, the size of what follows, the masks (all
		 * values present as 16 bits; the frame count), then the values column by column.
		 */
		byte[] spriteSet(int imageId) throws IOException {
			Bytes set = new Bytes();
			set.out.writeChar(imageId & 1023);
			set.out.writeByte(0);
			set.out.writeShort(10 * 2 * frames.size() + 4);
			set.out.writeChar(0);
			set.out.writeChar(frames.size());
			for (int value = 0; value < 10; ++value) {
				for (short[] frame : frames) {
					set.out.writeShort(frame[value]);
				}
			}
			return set.bytes();
		}

		/** The PLTE data and its CRC, as ImageLoader swaps them into the PNG. */
		byte[] palette() {
			byte[] plte = new byte[colours.size() * 3 + 4];
			for (int i = 0; i < colours.size(); ++i) {
				plte[i * 3] = (byte) (colours.get(i) >> 16);
				plte[i * 3 + 1] = (byte) (colours.get(i) >> 8);
				plte[i * 3 + 2] = (byte) (int) colours.get(i);
			}
			int end = plte.length - 4;
			CRC32 crc = new CRC32();
			crc.update("PLTE".getBytes(StandardCharsets.US_ASCII));
			crc.update(plte, 0, end);
			long value = crc.getValue();
			for (int i = 0; i < 4; ++i) {
				plte[end + i] = (byte) (value >>> (24 - 8 * i));
			}
			return plte;
		}

		byte[] png() throws IOException {
			byte[] pixels = new byte[(width + 1) * height];
			for (int[] r : regions) {
				for (int y = r[1]; y < r[1] + r[3]; ++y) {
					for (int x = r[0]; x < r[0] + r[2]; ++x) {
						pixels[y * (width + 1) + 1 + x] = (byte) r[4];
					}
				}
			}
			ByteArrayOutputStream deflated = new ByteArrayOutputStream();
			try (DeflaterOutputStream zip = new DeflaterOutputStream(deflated)) {
				zip.write(pixels);
			}
			byte[] plte = palette();

			Bytes png = new Bytes();
			png.out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
			Bytes header = new Bytes();
			header.out.writeInt(width);
			header.out.writeInt(height);
			header.out.write(new byte[] { 8, 3, 0, 0, 0 });
			chunk(png, "IHDR", header.bytes(), header.bytes().length);
			chunk(png, "PLTE", plte, plte.length - 4);
			chunk(png, "IDAT", deflated.toByteArray(), deflated.size());
			chunk(png, "IEND", new byte[0], 0);
			return png.bytes();
		}

		static void chunk(Bytes png, String type, byte[] data, int length) throws IOException {
			png.out.writeInt(length);
			byte[] name = type.getBytes(StandardCharsets.US_ASCII);
			png.out.write(name);
			png.out.write(data, 0, length);
			CRC32 crc = new CRC32();
			crc.update(name);
			crc.update(data, 0, length);
			png.out.writeInt((int) crc.getValue());
		}
	}

	static class Group {
		final int index;

		final List<int[]> cells = new ArrayList<>(); // frame, x, y

		final List<int[]> rects = new ArrayList<>(); // x, y, width, height, kind

		Group(int index) {
			this.index = index;
		}

		Group cell(int frame, int x, int y) {
			cells.add(new int[] { frame, x, y });
			return this;
		}

		Group rect(int x, int y, int w, int h, int kind) {
			rects.add(new int[] { x, y, w, h, kind });
			return this;
		}
	}

	static class Sequence {
		final int loops;

		final List<int[]> segments = new ArrayList<>(); // group, x, y, duration index

		Sequence(int loops) {
			this.loops = loops;
		}

		Sequence segment(int group, int x, int y, int duration) {
			segments.add(new int[] { group, x, y, duration });
			return this;
		}

		Sequence repeat(int group, int count, int duration) {
			for (int i = 0; i < count; ++i) {
				segment(group, 0, 0, duration);
			}
			return this;
		}
	}

	/**
	 * FontData.load: sequences (segment counts, loop counts, segment timing, group and position),
	 * groups (cell counts, flips, frame and position; rectangle counts, rectangles), durations.
	 */
	static class Anims {
		/** Segment durations in milliseconds, by the index a segment names. */
		static final int[] DURATIONS = { 150, 300, 100 };

		final List<Group> groups = new ArrayList<>();

		final List<Sequence> sequences = new ArrayList<>();

		Group group() {
			Group group = new Group(groups.size());
			groups.add(group);
			return group;
		}

		/** loops: 1 plays once, -1 loops until replaced. */
		Sequence sequence(int loops) {
			Sequence sequence = new Sequence(loops);
			sequences.add(sequence);
			return sequence;
		}

		byte[] bytes() throws IOException {
			Bytes a = new Bytes();
			a.out.writeByte(0);
			a.out.writeChar(sequences.size());
			List<int[]> segments = new ArrayList<>();
			for (Sequence sequence : sequences) {
				a.varInt(sequence.segments.size());
				segments.addAll(sequence.segments);
			}
			for (Sequence sequence : sequences) {
				a.signedVarInt(sequence.loops);
			}
			for (int[] segment : segments) {
				a.varInt(segment[3]);
			}
			placed(a, segments);

			a.out.writeChar(groups.size());
			List<int[]> cells = new ArrayList<>();
			List<int[]> rects = new ArrayList<>();
			for (Group group : groups) {
				a.varInt(group.cells.size());
				cells.addAll(group.cells);
				rects.addAll(group.rects);
			}
			for (int i = 0; i < cells.size(); i += 4) {
				a.varInt(0); // four flips of 0
			}
			placed(a, cells);
			for (Group group : groups) {
				a.varInt(group.rects.size());
			}
			for (int[] rect : rects) {
				a.signedVarInt(rect[0]);
			}
			for (int[] rect : rects) {
				a.signedVarInt(rect[1]);
			}
			for (int field = 2; field < 5; ++field) {
				for (int[] rect : rects) {
					a.varInt(rect[field]);
				}
			}
			a.out.writeChar(DURATIONS.length);
			for (int duration : DURATIONS) {
				a.varInt(duration);
			}
			return a.bytes();
		}

		/** The three planes FontData.readBitFields reads: index, x, y. */
		static void placed(Bytes a, List<int[]> items) throws IOException {
			for (int[] item : items) {
				a.varInt(item[0]);
			}
			for (int[] item : items) {
				a.signedVarInt(item[1]);
			}
			for (int[] item : items) {
				a.signedVarInt(item[2]);
			}
		}
	}
}
