import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * The engine: the data resource, images, layers, records, sound and the screen between games.
 */
public final class Game {

	public static Graphics graphics;
	public static int state;
	public static int eventCode;

	// Blocks of the data resource, each starting with its id (blockStart bytes)
	public static byte[][] dataBlocks;
	public static byte[] currentData;
	public static int readPos;
	public static final int blockStart = 2;

	// Per layer: [0] width, [1] height, [2] cell width, [3] cell height, [4] columns, [5] rows,
	// [6] image slot, [7] x, [8] y
	public static short[][] layerInfo;
	public static byte[][] layerCells;
	public static int layerX, layerY;

	// An image's slot is its id
	public static Image[][] imageFrames = new Image[16][];
	public static short[] frameWidth = new short[16];
	public static short[] frameHeight = new short[16];

	// Open record stores by number, until commitStore closes them
	private static RecordStore[] stores = new RecordStore[128];
	private static Random randomizer = new Random();

	/**
	 * Reads the data resource: the level in block 0 holds its layers, then the actor list.
	 */
	public static void load(String name) throws Exception {
		DataInputStream in = new DataInputStream(Game.class.getResourceAsStream(name));
		// The resource starts with a block count; each block is a short length and then that many
		// bytes, the first two being the block's id.
		dataBlocks = new byte[in.readShort()][];
		for (int i = 0; i < dataBlocks.length; i++) {
			in.readFully(dataBlocks[i] = new byte[in.readShort()]);
		}
		in.close();
		currentData = dataBlocks[0];
		// Skip the level block's own id.
		readPos = blockStart;
		int count = readShort();
		layerInfo = new short[count][];
		layerCells = new byte[count][];
		for (int l = 0; l < count; l++) {
			short slot = imageSlot(readImageId());
			short cols = readShort();
			short rows = readShort();
			// Pixel size is cells times frame size, so 10 columns of 8-pixel frames give 80. The x
			// and y shorts are read after cols and rows, in initializer order.
			layerInfo[l] = new short[] {(short) (cols * frameWidth[slot]), (short) (rows * frameHeight[slot]),
				frameWidth[slot], frameHeight[slot], cols, rows, slot, readShort(), readShort()};
			layerCells[l] = new byte[cols * rows];
			// One byte per cell, copied straight from the block.
			System.arraycopy(currentData, readPos, layerCells[l], 0, cols * rows);
			readPos += cols * rows;
		}
		// The actor type offsets follow the last layer.
		for (int i = 0; i < Actor.typeOffsets.length; i++) {
			Actor.typeOffsets[i] = readShort();
		}
		Actor.allActors = new Actor[readShort()];
		for (int i = 0; i < Actor.allActors.length; i++) {
			// Actor.load may move currentData and readPos elsewhere. Restore the level block, then
			// step exactly 6 bytes to the next actor entry, however far load read.
			byte[] level = currentData;
			int next = readPos + 6;
			(Actor.allActors[i] = new Actor()).load(i);
			currentData = level;
			readPos = next;
		}
	}

	public static short readShort() {
		// Big-endian and signed. The high byte is read first because the left operand is evaluated
		// first. The low byte is masked so its sign does not spread: 0x01, 0xF4 give 500.
		return (short) ((currentData[readPos++] << 8) | (currentData[readPos++] & 0xFF));
	}

	public static short readImageId() {
		return readShort();
	}

	public static int blockIndex(int id) {
		for (int i = 0; i < dataBlocks.length; i++) {
			// The id is built as readShort builds it, so a high byte of 0x80 or more matches a
			// negative id. Returns -1 if no block has the id.
			if (((dataBlocks[i][0] << 8) | (dataBlocks[i][1] & 0xFF)) == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Loads image "/id.png" once: a row of square frames as high as the image.
	 */
	public static short imageSlot(int id) throws Exception {
		// The id must be 0 to 15, the size of the slot arrays.
		if (imageFrames[id] == null) {
			Image image = Image.createImage("/" + id + ".png");
			int size = image.getHeight();
			// Any width left over after whole frames is dropped: a 44 x 8 image gives 5 frames.
			Image[] frames = new Image[image.getWidth() / size];
			for (int f = 0; f < frames.length; f++) {
				frames[f] = Image.createImage(image, f * size, 0, size, size, 0);
			}
			frameWidth[id] = frameHeight[id] = (short) size;
			imageFrames[id] = frames;
		}
		return (short) id;
	}

	public static void drawFrame(int slot, int frame, int x, int y) {
		graphics.drawImage(imageFrames[slot][frame], x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawLayer(int l) {
		short[] info = layerInfo[l];
		byte[] cells = layerCells[l];
		for (int i = 0; i < cells.length; i++) {
			// Cell 0 is empty; value v draws frame v - 1.
			if (cells[i] != 0) {
				// With 10 columns, cell 23 is column 3, row 2.
				drawFrame(info[6], cells[i] - 1, layerX + i % info[4] * info[2], layerY + i / info[4] * info[3]);
			}
		}
	}

	/**
	 * The screen between games: the last score and the high-score table.
	 */
	public static void drawScreen() {
		byte[] buf = new byte[4];
		int line = graphics.getFont().getHeight() + 2;
		graphics.setColor(0);
		graphics.fillRect(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
		graphics.setColor(0xFFFFFF);
		// A last score never saved reads as 0.
		loadRecord(101, 0, buf, 0);
		graphics.drawString((state == 8 ? "Game over: " : "Last score: ") + readInt(buf, 0), 8, 8, Graphics.TOP | Graphics.LEFT);
		graphics.drawString("High scores", 8, 8 + 2 * line, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < 5; i++) {
			// The table is records 100 to 104 of store 3, best first.
			loadRecord(3, 100 + i, buf, 0);
			graphics.drawString((i + 1) + ". " + readInt(buf, 0), 8, 8 + (3 + i) * line, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static void writeInt(int v, byte[] buf, int off) {
		for (int i = 0; i < 4; i++) {
			// Big-endian, the inverse of readInt.
			buf[off + i] = (byte) (v >> (24 - 8 * i));
		}
	}

	public static int readInt(byte[] buf, int off) {
		int v = 0;
		for (int i = 0; i < 4; i++) {
			v = (v << 8) | (buf[off + i] & 0xFF);
		}
		return v;
	}

	private static RecordStore openStore(int store) throws Exception {
		if (stores[store] == null) {
			// Created if missing, and kept open for the following calls.
			stores[store] = RecordStore.openRecordStore("store" + store, true);
		}
		return stores[store];
	}

	/**
	 * Writes buf from off on as the record; record n is RMS record n + 1.
	 */
	public static void saveRecord(int store, int record, byte[] buf, int off) {
		try {
			RecordStore rs = openStore(store);
			// RMS ids start at 1 and only grow, so empty records are added until id record + 1
			// exists for setRecord.
			while (rs.getNextRecordID() <= record + 1) {
				rs.addRecord(null, 0, 0);
			}
			// Everything from off to the end of buf is stored.
			rs.setRecord(record + 1, buf, off, buf.length - off);
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the record into buf at off; what it does not fill, as a record never saved, reads as zeros.
	 */
	public static void loadRecord(int store, int record, byte[] buf, int off) {
		// Cleared first, so a missing, short or unreadable record leaves zeros.
		for (int i = off; i < buf.length; i++) {
			buf[i] = 0;
		}
		try {
			RecordStore rs = openStore(store);
			if (rs.getNextRecordID() > record + 1) {
				byte[] data = rs.getRecord(record + 1);
				// A longer record is cut to the room left in buf.
				System.arraycopy(data, 0, buf, off, Math.min(data.length, buf.length - off));
			}
		} catch (Exception e) {
		}
	}

	public static void commitStore(int store) {
		try {
			// A store that was never opened throws here, and that is swallowed; the next openStore
			// reopens it.
			stores[store].closeRecordStore();
		} catch (Exception e) {
		}
		stores[store] = null;
	}

	public static void playSound(int id) {
		try {
			// MIDI note 60 raised 4 semitones per id, so id 3 plays note 72, for 150 ms at volume
			// 80.
			Manager.playTone(60 + 4 * id, 150, 80);
		} catch (Exception e) {
		}
	}

	public static int random(int n) {
		// Returns 0 to n - 1; n must be positive.
		return randomizer.nextInt(n);
	}
}
