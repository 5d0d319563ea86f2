import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as MicroEmulator starts it, headless. The tests end the MIDlet's loop and take the
 * screen from its canvas, then send the events the canvas sends, move the clock and paint
 * themselves. The start test runs first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

	static final int I = 0, O = 1;
	static byte[] field;

	@BeforeClass
	public static void start() throws Exception {
		Headless.main(new String[] {"--usesystemclassloader", "--quiet", "Main"});
		Main midlet = (Main) MIDletBridge.getCurrentMIDlet();
		// Clears running, so the MIDlet's loop ends and only tick advances the game.
		midlet.destroyApp(true);
		// the canvas is no longer shown, so that only the tests paint
		Display.getDisplay(midlet).setCurrent(new Form(""));
		// Gives the loop time to see the flag and exit.
		Thread.sleep(200);
		// Layer 1 is the 10 x 20 field, cell row * 10 + column.
		field = Game.layerCells[1];
	}

	static void tick(int ms) {
		// The clock moves only here now that the loop is stopped.
		KeyMapper.currentTime += ms;
		Actor.updateGame();
	}

	static void press(int gameAction) throws Exception {
		// A key code for the action, which handleEvent maps back, then a press and release as the
		// canvas sends them.
		Game.eventCode = KeyMapper.canvas.getKeyCode(gameAction);
		Actor.handleEvent(4);
		Actor.handleEvent(5);
	}

	static void newGame() throws Exception {
		KeyMapper.currentTime += 1000;
		// The same event the Start command sends: code 100, kind 1.
		Game.eventCode = 100;
		Actor.handleEvent(1);
	}

	// The current brick becomes this shape and variant, spawned as updateGame spawns the next one
	static void spawn(int shape, int variant) throws Exception {
		Actor.mainActor.nextShape = shape;
		Actor.mainActor.nextVariant = variant;
		// spawnPiece is private.
		Method spawnPiece = Actor.class.getDeclaredMethod("spawnPiece");
		spawnPiece.setAccessible(true);
		spawnPiece.invoke(Actor.mainActor);
	}

	// Rows 18 and 19 are full but for columns 4 and 5, where an O brick falls until it lands
	static void landInTwoRows() throws Exception {
		for (int i = 180; i < 200; i++) {
			// Cells 180 to 199 are rows 18 and 19.
			field[i] = (byte) (i % 10 == 4 || i % 10 == 5 ? 0 : 3);
		}
		spawn(O, 0);
		// Phase leaves 0 once the brick lands.
		for (int n = 0; n < 30 && Actor.phase == 0; n++) {
			tick(1000);
		}
	}

	static void settle() {
		for (int n = 0; n < 100 && Actor.phase != 0; n++) {
			tick(30);
		}
	}

	@Test
	public void atStartTheActorsStandInPlaceAndTheStartScreenDraws() {
		Actor[] actors = {Actor.mainActor, Actor.previewActor, Actor.tileActor, Actor.cursor, Actor.levelDigits, Actor.scoreDigits};
		for (int i = 0; i < actors.length; i++) {
			assertSame(Actor.allActors[i], actors[i]);
		}
		// the preview's 5 x 5 box is centred on the cell at 120, 24
		assertEquals(104, Actor.previewX);
		assertEquals(8, Actor.previewY);
		// the cursor waits under the 16 x 16 tile at 128, 112
		assertEquals(132, Actor.cursor.posX);
		// 128 is the tile's bottom edge, 112 + 16.
		assertEquals(128, Actor.cursor.posY);
		assertEquals(64, Actor.levelDigits.posY);
		assertEquals(80, Actor.scoreDigits.posY);

		assertEquals(0, Game.state);
		Image screen = Image.createImage(KeyMapper.screenWidth, KeyMapper.screenHeight);
		Game.graphics = screen.getGraphics();
		Actor.paint();
		// Eight pixel rows from y 8, where the score line is drawn.
		int[] row = new int[KeyMapper.screenWidth * 8];
		screen.getRGB(row, 0, KeyMapper.screenWidth, 0, 8, KeyMapper.screenWidth, 8);
		int text = 0;
		for (int i = 0; i < row.length; i++) {
			text += (row[i] & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
		}
		assertNotEquals(0, text);
	}

	@Test
	public void startCommandBeginsAGame() throws Exception {
		// State left from a game, which a new game must clear.
		field[55] = 3;
		Actor.totalScore = 99;
		Actor.level = 4;
		newGame();
		assertEquals(3, Game.state);
		assertArrayEquals(new byte[200], field);
		assertEquals(0, Actor.level);
		assertEquals(0, Actor.totalScore);
		int bottom = 0;
		for (int i = 0; i < 25; i++) {
			// The mask is 5 x 5, so i / 5 is its row.
			bottom = Actor.mainActor.cellMask[i] > 0 ? i / 5 : bottom;
		}
		// The new brick's lowest row sits just above the field.
		assertEquals(-1, Actor.mainActor.gridY + bottom);
		assertEquals(Actor.mainActor.nextShape, Actor.previewActor.imageFrame);
		assertEquals(Actor.mainActor.nextVariant, Actor.previewActor.animState);
		// the preview stands beside the field, so settled cells under its box do not stop its turn
		for (int i = 0; i < 200; i++) {
			field[i] = 3;
		}
		for (int n = 0; n < 10; n++) {
			spawn(I, 0);
			assertEquals(Actor.mainActor.nextVariant, Actor.previewActor.animState);
		}
	}

	@Test
	public void bricksMoveRotateDropAndFall() throws Exception {
		newGame();
		spawn(I, 1);
		Actor brick = Actor.mainActor;
		int x = brick.gridX;
		press(Canvas.LEFT);
		assertEquals(x - 1, brick.gridX);
		press(Canvas.RIGHT);
		assertEquals(x, brick.gridX);
		for (int i = 0; i < 10; i++) {
			press(Canvas.LEFT);
		}
		// upright in column 2 of its box, against the left wall
		assertEquals(-2, brick.gridX);
		// lying it would stand two columns out of the wall, so it is pushed back in
		press(Canvas.UP);
		assertEquals(0, brick.animState);
		assertEquals(0, brick.gridX);
		int y = brick.gridY;
		for (int i = 0; i < 9; i++) {
			press(Canvas.DOWN);
		}
		assertEquals(y + 9, brick.gridY);
		// Each row dropped by hand scores 1.
		assertEquals(9, Actor.totalScore);
		// upright it would cover this settled cell
		field[brick.gridY * 10 + 2] = 3;
		press(Canvas.FIRE);
		// The turn is refused and the brick stays lying.
		assertEquals(0, brick.animState);
		// level 1 waits 1000 ms before the next fall
		tick(990);
		assertEquals(y + 9, brick.gridY);
		// 990 + 30 passes the 1000 ms wait.
		tick(30);
		assertEquals(y + 10, brick.gridY);
	}

	@Test
	public void fullRowsClearFromTheMiddleOutAndScore() throws Exception {
		newGame();
		field[170] = 7;
		field[3] = 7;
		landInTwoRows();
		tick(30);
		tick(30);
		// Two ticks in, the middle columns are cleared and their neighbours not yet.
		assertEquals(0, field[184]);
		assertEquals(0, field[185]);
		assertEquals(3, field[183]);
		settle();
		// row 18 and then the bottom row were cleared, and the cells above them, the top row's too,
		// dropped two rows
		assertEquals(30, Actor.totalScore);
		byte[] expected = new byte[200];
		// 170 + 20 = 190 and 3 + 20 = 23, two rows lower.
		expected[190] = 7;
		expected[23] = 7;
		assertArrayEquals(expected, field);

		field[190] = field[23] = 0;
		landInTwoRows();
		settle();
		assertEquals(30 + 1030, Actor.totalScore);
		assertEquals(0, Actor.level);
		for (int i = 0; i < 8; i++) {
			landInTwoRows();
			settle();
		}
		// Ten landings in this game, 20 rows cleared in all.
		assertEquals(1, Actor.level);
	}

	static void assertFrame(Image screen, int slot, int frame, int x, int y) {
		// Frames are square.
		int size = Game.frameWidth[slot];
		int[] shown = new int[size * size];
		int[] expected = new int[size * size];
		screen.getRGB(shown, 0, size, x, y, size, size);
		Game.imageFrames[slot][frame].getRGB(expected, 0, size, 0, 0, size, size);
		assertArrayEquals(expected, shown);
	}

	// Drawn right to left, the last digit at the actor's place
	static void assertDigits(Image screen, Actor digits, String number) {
		for (int k = 0; k < number.length(); k++) {
			// The k-th digit from the right is cellWidth * k left of posX.
			assertFrame(screen, digits.imageIndex, number.charAt(number.length() - 1 - k) - '0', digits.posX - digits.cellWidth * k, digits.posY);
		}
	}

	@Test
	public void hudShowsTheScoreAndTheTileTurnsEvery500Points() throws Exception {
		newGame();
		// a turn that an earlier game began goes on into the next one
		for (int n = 0; n < 100 && Actor.tileActor.animState == 1; n++) {
			tick(30);
		}
		landInTwoRows();
		settle();
		assertEquals(1030, Actor.totalScore);
		// The shown score closes half the gap each tick: 515, then 515 + 257 = 772.
		assertEquals(515, Actor.displayScore);
		tick(30);
		assertEquals(772, Actor.displayScore);
		assertEquals(1, Actor.tileActor.animState);
		int frame = Actor.tileActor.imageFrame;
		for (int n = 0; n < 100 && Actor.tileActor.animState == 1; n++) {
			tick(30);
		}
		assertEquals(frame + 1, Actor.tileActor.imageFrame);
		assertEquals(1030, Actor.displayScore);

		field[199] = 3;
		Image screen = Image.createImage(KeyMapper.screenWidth, KeyMapper.screenHeight);
		Game.graphics = screen.getGraphics();
		Actor.paint();
		// the background's first tile, and a settled cell as the brick of shape 2
		assertFrame(screen, Game.layerInfo[0][6], Game.layerCells[0][0] - 1, 0, 0);
		// Cell 199 is column 9, row 19 of a field at 8, 8 with 8-pixel cells; value 3 draws frame
		// 2.
		assertFrame(screen, Actor.mainActor.imageIndex, 2, 8 + 9 * 8, 8 + 19 * 8);
		// Level 0 shows as 1.
		assertDigits(screen, Actor.levelDigits, "1");
		assertDigits(screen, Actor.scoreDigits, "1030");
	}

	@Test
	public void gameEndsWhenABrickCannotEnterAndTheScoreJoinsTheTable() throws Exception {
		byte[] buf = new byte[4];
		int[] table = {500, 300, 100, 50, 10};
		for (int i = 0; i < 5; i++) {
			Game.writeInt(table[i], buf, 0);
			// Seeded best first.
			Game.saveRecord(3, 100 + i, buf, 0);
		}
		newGame();
		for (int i = 0; i < 200; i++) {
			// Column 0 stays empty, so no row clears and the stack reaches the top.
			field[i] = (byte) (i % 10 == 0 ? 0 : 3);
		}
		Actor.totalScore = 200;
		for (int n = 0; n < 30 && Game.state == 3; n++) {
			tick(1000);
		}
		assertEquals(8, Game.state);
		// The last score is record 0 of store 101.
		Game.loadRecord(101, 0, buf, 0);
		assertEquals(200, Game.readInt(buf, 0));
		// 200 goes in third and 10 drops out.
		int[] expected = {500, 300, 200, 100, 50};
		for (int i = 0; i < 5; i++) {
			Game.loadRecord(3, 100 + i, buf, 0);
			table[i] = Game.readInt(buf, 0);
		}
		assertArrayEquals(expected, table);
		newGame();
		assertEquals(3, Game.state);
		assertArrayEquals(new byte[200], field);
	}

	@Test
	public void recordsReadBackAfterCommitAndAsZerosWhenNeverSaved() {
		byte[] buf = {1, 2, 3, 4, 5};
		// buf[0] is left alone and the rest zeroed, since record 4 was never saved.
		Game.loadRecord(7, 4, buf, 1);
		assertArrayEquals(new byte[] {1, 0, 0, 0, 0}, buf);
		Game.writeInt(123456789, buf, 0);
		Game.saveRecord(7, 4, buf, 0);
		// The load after the close reopens the store.
		Game.commitStore(7);
		Game.loadRecord(7, 4, buf = new byte[5], 0);
		assertEquals(123456789, Game.readInt(buf, 0));
		// Saving record 4 added record 2 empty, so it reads as zeros.
		Game.loadRecord(7, 2, buf, 0);
		assertArrayEquals(new byte[5], buf);
	}
}
