import javax.microedition.lcdui.Canvas;

public final class Actor {
	
	public short imageIndex;
	public short kind;
	public short posX, posY;
	public boolean active;

	
	
	public static short[] typeOffsets = new short[8];
	
	public static Actor allActors[];
	public static short lastLevel;
	public static int phase;
	public static boolean gameOver;
	// Number of rotation variants of each shape
	public static int[] columnCounts;
	/// Current level (index into the delay table)
	public static int level;
	public static int shapeCount;
	public static int linesCleared;
	public static int fullRow;
	public static int[] delayTable = new int[9];
	public static int linesToNextLevel;
	public static int totalScore;
	public static int displayScore;
	public static int rowBase;
	// Columns being cleared, moving outwards from the middle of the line
	private static int startCol;
	private static int endCol;
	public static int pointsToBonus;
	public static long nextTickTime;
	// current block
	public static Actor mainActor;
	// Next block
	public static Actor previewActor;
	public static Actor tileActor;
	public static Actor cursor;
	public static Actor levelDigits;
	public static Actor scoreDigits;
	public int imageFrame;
	public int nextShape;
	public int nextVariant;
	public int animState;
	public int pendingShift;
	public int speed;
	public long nextMoveTime;
	public long lastSlideTime;
	public static final int[] pointValues = {1, 1000, 0, 10, 30, 70, 150, 300};
	

	
	
	public static void updateGame() {
		// If the update is not expired, return to
		if (nextTickTime > KeyMapper.currentTime) {
			return;
		}
		// new update time
		nextTickTime = KeyMapper.currentTime + 30;
		// field cells
		byte[] cells = Game.layerCells[1];
		switch(phase) {
		case 1:
			// linesCleared counts the lines cleared since the brick landed, so pointValues[linesCleared
			// + 2] gives 0, 10, 30, 70, 150 or 300 points for 0 to 5 lines. When no full line
			// remains, this case falls through into case 0 in the same tick.
			if (-1 == (fullRow = findFullRow())) {
				// No more full lines: award points for the lines cleared
				addScore(pointValues[linesCleared + 2]);
				
				// Add bonus points if all fields are empty
				if (isBoardEmpty()) {
					addScore(pointValues[1]);
				}
				
				// Next block
				mainActor.spawnPiece();
				
				// Go true the main update phase
				phase = 0;
				// falls through to the regular update
			} else {
				// Start line absorption
				phase = 2;
				linesCleared++;
				// Every 20 cleared lines the level rises, capped at 8, which is the last index of
				// delayTable.
				if (--linesToNextLevel == 0) {
					// Reset lines count
					linesToNextLevel = 20;
					
					// Increasing speed
					if (++level == delayTable.length) {
						// Keep the level within the delay table
						level--;
						
					}
					
					Game.playSound(2);
				} else {
					Game.playSound(3);
				}
				
				{
					// These are the middle columns: width 10 gives 4 and 5, and width 9 gives 4
					// and 4. The first tick clears the middle, and each later tick clears one more
					// cell on each side.
					startCol = (fieldWidth + 1 >> 1) - 1;
					endCol = (fieldWidth + 2 >> 1) - 1;
					rowBase = fullRow * fieldWidth;
				}
				break;
			}
		case 0:
			mainActor.update();
			previewActor.stepAnimation();
			previewActor.slideToTarget();
			tileActor.advanceAnimation();
			
			if (totalScore > displayScore + 1) {
				// The shown score closes half the remaining gap each tick: going from 0 towards
				// 100 it shows 50, 75, 87, 93 and so on, then snaps once it is within 1.
				displayScore = (displayScore + totalScore) >> 1;
			} else {
				displayScore = totalScore;
			} 
			
			break;
		case 2:
			// Clearing the full line from the middle outwards
			cells[rowBase + startCol] = 0;
			cells[rowBase + endCol] = 0;
			endCol++;
			if (--startCol < 0) {
				// Changing to visual field collapse
				phase = 3;
			}
			break;
		case 3:
			// collapse the field to a line down;
			// copying every cell a row down and emptying the top row
			for (int i = rowBase - 1; i >= 0; i--) {
				// The loop runs from high indices to low, so each cell is read before the copy
				// into the row below can overwrite it.
				cells[i + fieldWidth] = cells[i];
				if (i < fieldWidth) cells[i] = 0;
			}
			
			// back to field filling test
			phase = 1;
			break;
		}
		
		KeyMapper.refresh();
	}
	
	public static void paint() {
		if (Game.state != 3) {
			Game.drawScreen();
			return;
		}
		
		Game.layerX = Game.layerInfo[0][7];
		Game.layerY = Game.layerInfo[0][8];
		Game.drawLayer(0);
		
		Game.layerX = Game.layerInfo[1][7];
		Game.layerY = Game.layerInfo[1][8];
		Game.drawLayer(1);
		
		// Clipping to the field stops rows of the brick that are still above the top edge
		// (negative gridY) from being drawn outside the field.
		Game.graphics.setClip(Game.layerX, Game.layerY, 
			Game.layerInfo[1][0], Game.layerInfo[1][1]);// as FIELD start and size
		
		// Draw a current brick
		if (phase == 0) {
			mainActor.drawWithOffset();
		}
		Game.graphics.setClip(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight); 
		
		// Draw brick in the preview panel
		previewActor.draw();
		
		// Draw the animated tile
		tileActor.renderSprite();
		
		// Draw the level number and the score value
		levelDigits.drawNumber(level + 1);
		scoreDigits.drawNumber(displayScore);
	}
	
	public static void handleEvent(int code) throws Exception {
		switch(code) {
		case 6:
			Actor.startLevel();
			break;
		case 1: 
			handleCommand(Game.eventCode);
			break;
		case 4:
			handleDirection(Game.eventCode, true);
			break;
		case 5:
			handleDirection(Game.eventCode, false);
			break;
		}
	}
	
	private static void handleCommand(int commandId) {
		switch(commandId) {
		case 100:
			startLevel();
			Game.state = 3;
			break;
		}
	}
	
	/**
	 * Translates a pressed or released key into a move or rotation of the current brick.
	 */
	private static void handleDirection(int pressedKeyCode, boolean pressed) {
		// 1: left, 2: right, 3: down, 4: rotate, and none: 0.
		int dir = 0;
		// Up and fire both rotate the brick. The digit keys are only checked when the key has no
		// game action.
		switch (KeyMapper.getGameAction(pressedKeyCode))
		{
		case Canvas.UP:
			dir = 4;
			break;

		case Canvas.LEFT:
			dir = 1;
			break;

		case Canvas.RIGHT:
			dir = 2;
			break;

		case Canvas.DOWN:
			dir = 3;
			break;

		case Canvas.FIRE:
			dir = 4;
			break;

		default:
			switch (pressedKeyCode)
			{
			case Canvas.KEY_NUM4:
				dir = 1;
				break;

			case Canvas.KEY_NUM5:
				dir = 4;
				break;

			case Canvas.KEY_NUM6:
				dir = 2;
				break;

			case Canvas.KEY_NUM8:
				dir = 3;
				break;
			default: break;
			}
			break;
		}
		
		switch(dir) {
		case 2: // right
			mainActor.requestMove(1, 0, pressed);
			break;
		case 1: // left
			mainActor.requestMove(-1, 0, pressed);
			break;
		case 3: // down
			mainActor.requestMove(0, 1, pressed);
			break;
		case 4: // rotate
		
			if (pressed) mainActor.rotate();
			break;
		}
	}
	
	/**
	 * Change the state to Game Over and save scores.
	 */
	private static void updateHighScores() {
		// Each call halves the remaining slide gap and advances the rotation steps, so ten calls
		// settle both bricks near their targets before the last frame.
		for (int i = 0; i < 10; i++)
		{
			mainActor.slideToTarget();
			mainActor.stepAnimation();
			previewActor.slideToTarget();
			previewActor.stepAnimation();
		}

		KeyMapper.refresh();

		byte[] buf = new byte[10];
		Game.writeInt(totalScore, buf, 0);
		Game.saveRecord(101, 0, buf, 0);
		Game.commitStore(101);

		Game.state = 8; // Game Over !!

		// update the high score list
		if (!gameOver)
		{
			gameOver = true;
			boolean insertedScore = false;
			int copyScore = 0;
			// Records 100 to 104 of store 3 hold the table in descending order. Once the score is
			// placed, each later slot takes the entry carried down from above, so the last entry
			// drops out. For example, 500, 300, 100, 50, 10 with a score of 200 becomes 500, 300,
			// 200, 100, 50.
			for (int i = 100; i < 105; i++)
			{
				Game.loadRecord(3, i, buf, 0);
				int oldScore = Game.readInt(buf, 0);
				if (insertedScore)
				{
					int shifted = oldScore;
					oldScore = copyScore;
					copyScore = shifted;
				}
				else 
				{
					if (totalScore > oldScore)
					{
						insertedScore = true;
						copyScore = oldScore;
						oldScore = totalScore;
					}
				}
				Game.writeInt(oldScore, buf, 0);
				Game.saveRecord(3, i, buf, 0);
			}
		}
	}
	
	
	/**
	 * Find the first completely filled row of the main field, or -1 if there is none
	 */
	private static int findFullRow() {
		byte[] cells = Game.layerCells[1];
		short maxWidth = Game.layerInfo[1][4];
		int nextLineCheckPos = maxWidth;
		int i = 0;
		int row = 0;
		while (i < cells.length)
		{
			if (nextLineCheckPos == 0) // the whole row is filled
			{
				return row;
			}
			if (cells[i] == 0)
			{
				// skip the rest of this row
				i += nextLineCheckPos;
				nextLineCheckPos = maxWidth;
				row++;
				continue;
			}
			// cell isn't empty, let check the next one
			--nextLineCheckPos;
			++i;
		}
		// A full last row ends the loop before the check at the top can run, so it is caught here.
		if (nextLineCheckPos == 0) return row;
		return -1;
	}
	
	/**
	 * Check for main field is empty
	 */
	private static boolean isBoardEmpty() {
		byte[] cells = Game.layerCells[1];

		for (int i = cells.length - 1; i >= 0; --i)
		{
			if (cells[i] != 0)
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Get brick masks into the separated buffer
	 */
	private static void copyShape(int index, int variant, byte[] dest, byte skinIndex) {
		byte[] source = Game.layerCells[2];
		short variantWidth = Game.layerInfo[2][4];
		// Shapes are stacked vertically and their variants side by side, in 5x5 blocks of layer 2.
		// Non-zero cells are later used as sprite numbers 1 to 5.
		int variantRow = index * 5;
		int variantCol = variant * 5;
		int c = 0;
		for (int i = variantRow; i < variantRow + 5; ++i)
		{
			for (int j = variantCol; j < variantCol + 5; ++j)
			{
				dest[c] = source[i * variantWidth + j];
				if (skinIndex > 0)
				{
					if (dest[c] > 0) dest[c] = skinIndex;
				}
				c++;
			}
		}
	}
	
	/**
	 * Add score points
	 */
	private static void addScore(int score) {
		totalScore += score;

		// pointsToBonus counts points down from 500. Each time it reaches 0 the tile animation starts
		// and the count restarts at 500, dropping any overshoot.
		if (0 >= (pointsToBonus -= score))
		{
			// Add animation
			pointsToBonus = 500;
			tileActor.beginTurn();
		}
	}
	
	/**
	 * Initializing the fall delay of each level
	 */
	static {
		int groupCount = 0;

		for (int i = 1; i < delayTable.length; ++i) {
			groupCount += i;
		}

		int delay = 100;
		for (int i = delayTable.length - 1; i > 0; --i)
		{
			// groupCount is 1 + 2 + ... + 8 = 36, so the 900 ms range is split into growing steps
			// of 25, 50, ... 175 ms. Levels 0 to 8 get delays of 1000, 800, 625, 475, 350, 250,
			// 175, 125 and 100 ms.
			delay += 900 * (delayTable.length - 1 - i) / groupCount;
			delayTable[i] = delay;
		}

		delayTable[0] = 1000;
		delayTable[delayTable.length - 1] = 100;
	}

	
	public final void load(int index) throws Exception {
		short fileType = Game.readShort();
		this.posX = Game.readShort();
		this.posY = Game.readShort();
		Game.currentData = Game.dataBlocks[Game.blockIndex(fileType)];
		Game.readPos = Game.blockStart;
		this.imageIndex = Game.imageSlot(Game.readImageId());
		this.kind = (short) (fileType >> 8);
		// typeIndex is this actor's position within its kind, counted from typeOffsets[kind * 2].
		int typeIndex = index - typeOffsets[this.kind << 1];
		switch(this.kind) {
			case 0: // Current brick and preview brick
				this.active = true;
				switch(typeIndex) {
				case 0:
					mainActor = this;
					break;
				case 1:
					previewActor = this;
					break;
				}
				this.cellMask = new byte[25];
				this.tempMask = new byte[25];
				this.spriteOffsetX = new short[5];
				this.spriteOffsetY = new short[5];
				this.stepDeltaX = new short[15];
				this.stepDeltaY = new short[15];
				this.cellWidth = Game.frameWidth[this.imageIndex];
				this.cellHeight = Game.frameHeight[this.imageIndex];
				offsetX = Game.layerInfo[1][7];
				offsetY = Game.layerInfo[1][8];
				fieldWidth = Game.layerInfo[1][4];
				fieldHeight = Game.layerInfo[1][5];
				if (typeIndex == 1) {
					// These steps move the position from the cell's top-left corner to its centre,
					// then back by half of a 5-cell box, which centres the box there. For example,
					// cellWidth 10 and posX 100 give 80.
					this.posX += this.cellWidth / 2;
					this.posY += this.cellHeight / 2;
					this.posX -= 5 * this.cellWidth / 2;
					previewX = this.posX;
					this.renderX = this.posX;
					this.posY -= 5 * this.cellHeight / 2;
					previewY = this.posY;
					this.renderY = this.posY;
				}		
				return;
			case 1: // Animated tile
				tileActor = this;
				this.active = true;				
				this.cellWidth = Game.frameWidth[this.imageIndex];
				this.cellHeight = Game.frameHeight[this.imageIndex];
				return;
			case 2: 
				cursor = this;
				this.active = true;
				this.cellWidth = Game.frameWidth[this.imageIndex];
				this.cellHeight = Game.frameHeight[this.imageIndex];
				if (this.speed < 1) {
					this.speed = 1;
				}
				return;
			case 3: // Digit images for the level and score values
				this.active = true;
				this.cellWidth = Game.frameWidth[this.imageIndex];
				this.cellHeight = Game.frameHeight[this.imageIndex];
				switch(typeIndex) {
				case 0:
					levelDigits = this;
					break;
				case 1:
					scoreDigits = this;
					break;
				
				}
				return;
			default:	
				return;
		}
		
	}
	
	public static void startLevel() {
		KeyMapper.repaintWidth = KeyMapper.screenWidth;
		KeyMapper.repaintHeight = KeyMapper.screenHeight;
		int spriteCols = Game.layerInfo[2][4] / 5;  
		shapeCount = Game.layerInfo[2][5] / 5;
		columnCounts = new int[shapeCount];
		byte[] cells = new byte[25];
		for (int j = 0; j < shapeCount; ++j)
		{
			int v;
			// Variants are scanned from the last one down to 1, stopping at the first non-empty
			// one. columnCounts[j] is therefore one more than that variant's index, and never less
			// than 1.
			for (v = spriteCols; --v > 0; )
			{
				boolean isEmptySpriteColumn = true;
				copyShape(j, v, cells, (byte) 1);
				for (int k = 0; k < 25; ++k)
				{
					if (cells[k] != 0)
					{
						isEmptySpriteColumn = false;
						break;
					}
				}
				if (!isEmptySpriteColumn) break;
			}
			columnCounts[j] = v + 1;
		}
		byte[] viewBuf = Game.layerCells[1];
		for (int t = 0; t < viewBuf.length; ++t)
		{
			viewBuf[t] = 0;
		}
		mainActor.nextShape = Game.random(shapeCount);
		mainActor.nextVariant = Game.random(columnCounts[mainActor.nextShape]);
		level = 0;
		totalScore = 0;
		displayScore = 0;
		mainActor.spawnPiece();
		mainActor.hasTarget = false;
		tileActor.imageFrame = 0;
		cursor.posX = (short) (tileActor.posX + (tileActor.cellWidth - cursor.cellWidth) / 2);
		cursor.posY = (short) (tileActor.posY + tileActor.cellHeight);
		cursor.speed = tileActor.cellHeight / 10;
		gameOver = false;
		pointsToBonus = 500;
		linesToNextLevel = 20;
		phase = 0;
	}
	
	public static int previewX, previewY;
	public byte spriteCount;
	public byte[] cellMask;
	private byte[] tempMask;
	public short stepIndex;
	public short cellWidth, cellHeight;
	public byte gridX, gridY;
	public short[] spriteOffsetX, spriteOffsetY;
	public short[] stepDeltaX, stepDeltaY;
	private int renderX, renderY;
	public static short offsetX, offsetY;
	public static short fieldWidth, fieldHeight;
	private boolean hasTarget = false;
	private int targetDx, targetDy;

	private void drawNumber(int value) {
		if (value < 0) return;

		if (active)
		{
			short dstX = posX;
			// Digits are drawn from right to left starting at posX, least significant digit first.
			while (value > 0)
			{
				short numberIndex = (short) (value % 10);
				value /= 10;
				Game.drawFrame(imageIndex, numberIndex, dstX, posY);
				dstX -= cellWidth;
			}
			
			// 0 is a special case
			if (dstX == posX)
			{
				Game.drawFrame(imageIndex, 0, posX, posY);
			}
		}
	}
	
	private void drawWithOffset() {
		if (active)
		{
			for (int i = 0; i < spriteCount; ++i)
			{
				Game.drawFrame(imageIndex, imageFrame, renderX + spriteOffsetX[i] + offsetX, renderY + spriteOffsetY[i] + offsetY);
			}
		}
	}
	
	private void draw() {
		for (int i = 0; i < spriteCount; i++) {
			Game.drawFrame(imageIndex, imageFrame, renderX + spriteOffsetX[i], renderY + spriteOffsetY[i]);
		}
	}
	
	private boolean collides(byte[] sourceBuf, byte testGridX, byte testGridY) {
		byte[] viewBuf = Game.layerCells[1];
		int c = 0;
		int d = 0;
		boolean collides = false;
		pendingShift = 0;
		for (int i = 0; i < 5; ++i)
		{
			for (int j = 0; j < 5; ++j)
			{
				if (sourceBuf[d] > 0)
				{
					int overlap;
					// pendingShift ends up as the largest overlap past the left wall (positive) or
					// past the right wall (negative). Overlaps with the floor or with settled
					// cells leave it at 0.
					if (i + testGridY >= fieldHeight)
					{
						collides = true;
					}
					else if (j + testGridX < 0)
					{
						overlap = -(j + testGridX);
						if  (overlap > pendingShift) pendingShift = overlap;
						collides = true;
					}
					else if (j + testGridX >= fieldWidth)
					{
						overlap = fieldWidth - (j + testGridX) - 1;
						if (overlap < pendingShift) pendingShift = overlap;
						collides = true;
					}

					// Rows above the top edge are checked only against the walls, which lets a
					// brick enter the field from above.
					if ((!collides) && (i + testGridY >= 0))
					{
						c = (i + testGridY) * fieldWidth + j + testGridX;
						if (viewBuf[c] > 0)
						{
							collides = true;
						}
					}	
				}
				++d;
			}
		}
		return collides;
	}
	
	private void spawnPiece() {
		// Take the previously chosen next shape
		copyShape(imageFrame = nextShape, animState = nextVariant, cellMask, (byte) 0);
		// Define 'Next Shape' and 'SpawnRow'
		nextShape = Game.random(shapeCount);
		nextVariant = Game.random(columnCounts[nextShape]);
		
		// 1. Screen brick coordinates
		stepIndex = -1;
		int d = 0;
		int c;

		// brick mask parameters
		spriteCount = 0;
		int brickTop, brickBottom, brickLeft, brickRight;
		brickRight = brickBottom = 0;
		brickLeft = brickTop = 100;
		
		// 1.1. Get mask parameters
		for (int i = 0; i < 5; ++i)
		{
			for (int j = 0; j < 5; ++j)
			{
				if ((c = cellMask[d]) > 0) // Is it a part of brick?
				{
					spriteOffsetX[c - 1] = (short) (cellWidth * j);
					spriteOffsetY[c - 1] = (short) (cellHeight * i);
					if (c > spriteCount) spriteCount = (byte) c;
					if (i > brickBottom) brickBottom = i;
					if (j < brickLeft) brickLeft = j;
					if (j > brickRight) brickRight = j;
				}
				++d;
			}
		}
		
		// 1.2. Set brick start position
		gridX = (byte) ((fieldWidth - (brickRight - brickLeft + 1) >> 1) - brickLeft);
		gridY = (byte) (-brickBottom - 1);
		posX = (short) (gridX * cellWidth);
		posY = (short) (gridY * cellHeight);
		
		// 1.3. Set paint (fly in)  position;
		// Start animation from the preview panel  position
		renderX = previewActor.renderX;
		renderY = previewActor.renderY;
		
		// Unused sprites repeat the first one
		for (int r = spriteCount; r < 5; ++r)
		{
			spriteOffsetX[r] = spriteOffsetX[0];
			spriteOffsetY[r] = spriteOffsetY[0];
		}
		
		// 2. Preview panel brick coordinates
		// 2.1. Set some preview brick parameters
		previewActor.imageFrame = nextShape;
		previewActor.animState = nextVariant;
		// Starting one variant back and then calling rotate() puts the preview on variant nextVariant
		// and builds its sprite offsets.
		if (0 > --previewActor.animState)
		{
			previewActor.animState = columnCounts[nextShape] - 1;
		}
		
		// 2.2. Rotate the preview brick into the next shape's variant
		previewActor.rotate();
		brickLeft = brickTop = 100;
		brickRight = brickBottom = 0;
		d = 0;
		for (int i = 0; i < 5; ++i)
		{
			for (int j = 0; j < 5; ++j)
			{
				if ((c = previewActor.cellMask[d]) > 0)
				{
					if (c > spriteCount) spriteCount = (byte) c;
					if (i > brickBottom) brickBottom = i;
					if (i < brickTop) brickTop = i;
					if (j < brickLeft) brickLeft = j;
					if (j > brickRight) brickRight = j;
				}
				++d;
			}
		}
		
		int spaceRight = 5 - brickRight - 1;
		int spaceBottom = 5 - brickBottom - 1;
		// This shifts the preview by half the difference between the free columns on each side,
		// centring the brick in its 5x5 box. With filled columns 1 to 2, the shift is (2 - 1) *
		// cellWidth / 2.
		short hw = (short) ((spaceRight - brickLeft) * previewActor.cellWidth / 2);
		short hh = (short)((spaceBottom - brickTop) * previewActor.cellHeight / 2);
		
		// 2.4. Real screen coordinates at the preview panel
		previewActor.posX = (short) (previewX + hw);
		previewActor.posY = (short) (previewY + hh);
		
		// 3. Some others
		speed = delayTable[level];
		// update() drops the brick once nextMoveTime + speed is reached, so the first drop always
		// comes 400 ms after spawning, whatever the level.
		nextMoveTime = KeyMapper.currentTime - speed + 400;
	}
	
	private void rotate() {
		int next = animState + 1;
		if (next >= columnCounts[imageFrame])
		{
			next = 0;
		}
		copyShape(imageFrame, next, tempMask, (byte) 0);
		// The preview brick is not on the field, so only the current brick is checked.
		if (this == mainActor && collides(tempMask, gridX, gridY))
		{
			// Only wall overlaps give a sideways kick. A rotation that is blocked by the floor or
			// by settled cells is refused.
			if (pendingShift == 0) return;
			int shift = pendingShift;
			// Try to move left/right to resolve collisions
			if (!collides(tempMask, (byte) (gridX + shift), gridY))
			{
				gridX += shift;
				posX += cellWidth * shift;
			}
			else
			{
				return;
			}
		}
		animState = next;
		System.arraycopy(tempMask, 0, cellMask, 0, tempMask.length);
		stepIndex = 0;
		spriteCount = 0;

		int r = 0;
		int c;
		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 5; j++) {
				if((c = cellMask[r]) > 0){
					int dx = cellWidth * j - spriteOffsetX[c - 1];
					int dy = cellHeight * i - spriteOffsetY[c - 1];
					// Each sprite jumps a quarter of the way at once. The three stepDelta entries
					// (index sprite + 5 * step) then take it to one half, three quarters and the
					// full distance. Because each entry is a difference of shifted values, they
					// always add up to dx. For dx = 20 the moves are 5 now, then 5, 5, 5; for dx =
					// -6 they are -2, then -1, -1, -2.
					int doneX = dx >> 2;
					int doneY = dy >> 2;
					spriteOffsetX[c - 1] += doneX;
					spriteOffsetY[c - 1] += doneY;
					stepDeltaX[(c - 1) + 0] = (short) ((dx >> 1) - doneX);
					stepDeltaY[(c - 1) + 0] = (short) ((dy >> 1) - doneY);
					doneX = dx >> 1;
					doneY = dy >> 1;
					stepDeltaX[(c - 1) + 5] = (short) (dx - (dx >> 2) - doneX);
					stepDeltaY[(c - 1) + 5] = (short) (dy - (dy >> 2) - doneY);
					doneX = dx - (dx >> 2);
					doneY = dy - (dy >> 2);
					stepDeltaX[(c - 1) + 10] = (short) (dx - doneX);
					stepDeltaY[(c - 1) + 10] = (short) (dy - doneY);
					if(c > spriteCount){
						spriteCount = (byte) c;
					}
				}
				r++;
			}
		}
		
		// For brick painting
		for (int r2 = spriteCount; r2 < 5; r2++) {
			spriteOffsetX[r2] = spriteOffsetX[0];
			spriteOffsetY[r2] = spriteOffsetY[0];
		}
		
		
	}
	private void update() {
		// Test the repeated push of the arrow keys
		if (hasTarget && (lastSlideTime + (targetDy == 0 ? 70 : 30) < KeyMapper.currentTime))
		{
			tryMove(false);
		}
		// Time to drop the block
		if (nextMoveTime + speed > KeyMapper.currentTime)
		{
			if (gameOver)
			{
				updateHighScores();
				return;
			}
		}
		else
		{	
			nextMoveTime = KeyMapper.currentTime;
			if (collides(cellMask, gridX, (byte)(gridY + 1)))
			{
				// Add current brick to cells array
				if (gameOver || (!placeOnField()))
				{
					updateHighScores();
					return;
				}
				// Reset the count of cleared lines
				linesCleared = 0;

				// Changing phase for the field analysis and updating
				phase = 1;

				return;
			}

			posY += cellHeight;
			++gridY;
		}

		stepAnimation();
		slideToTarget();
	}
	
	private void stepAnimation() {
		// Steps 0 to 2 apply the deltas set by rotate(). The call after the last step sets
		// stepIndex to -1, the idle value.
		if ((stepIndex != -1) && (stepIndex < 3))
		{
			for (int i = 0; i < spriteCount; ++i)
			{
				spriteOffsetX[i] += stepDeltaX[i + stepIndex * 5];
				spriteOffsetY[i] += stepDeltaY[i + stepIndex * 5];
			}
			++stepIndex;
		}
		else
		{
			stepIndex = -1;
		}
	}

	private void slideToTarget() {
		if (renderX != posX)
		{
			// Integer halving would never close a gap of 1, since (0 + 1) / 2 = 0, so that gap
			// snaps directly.
			if (Math.abs(renderX - posX) == 1)
			{
				renderX = posX;
			}
			else
			{
				renderX = (renderX + posX) / 2;
			}
		}

		if (renderY != posY)
		{
			if (Math.abs(renderY - posY) == 1)
			{
				renderY = posY;
			}
			else
			{
				renderY = (renderY + posY) / 2;
			}
		}
	}
	
	private boolean placeOnField() {
		byte[] view = Game.layerCells[1];
		int r = 0;
		boolean inside = true;
		for (int i = gridY; i < 5 + gridY; ++i)
		{
			for (int j = gridX; j < 5 + gridX; ++j)
			{
				if (cellMask[r] > 0)
				{
					// Check, maybe brick is inside the field
					if ((j < 0) || (j >= fieldWidth) || (i < 0) || (i >= fieldHeight))
					{
						inside = false;
					}
					else
					{
						// Storing the shape index + 1 keeps the value 0 free for empty cells.
						view[i * fieldWidth + j] = (byte) (imageFrame + 1);
					}
				}
				++r;
			}
		}
		return inside;
	}
	
	private void requestMove(int targetDx, int targetDy, boolean pushTime) {
		if (pushTime)
		{
			this.targetDx = targetDx;
			this.targetDy = targetDy;
			hasTarget = true;
			lastSlideTime = 0;
			tryMove(true);
		}
		else
		{
			// A release stops the repeat only if it matches the current direction, so letting go
			// of an older key does not cancel a newer one.
			if (hasTarget && (this.targetDx == targetDx) && (this.targetDy == targetDy))
			{
				hasTarget = false;
			}
		}
	}
	
	private void tryMove(boolean pushTime) {
		lastSlideTime = KeyMapper.currentTime + (pushTime && targetDy == 0 ? 200 : 0);
		
		if (!collides(cellMask, (byte) (targetDx + gridX), (byte) (targetDy + gridY)))
		{
			gridX += targetDx;
			gridY += targetDy;
			posX += targetDx * cellWidth;
			posY += targetDy * cellHeight;
			if (targetDy > 0)
			{
				// Down to bottom if it is pressed
				nextMoveTime = KeyMapper.currentTime;
				addScore(pointValues[0]);
			}
		}
		else
		{
			if (targetDy > 0)
			{
				// Stop falling if there is a collision
				nextMoveTime = 0;
			}
		}
	}
	
	private void renderSprite() {
		if (active) {
			switch (animState) {
			case 0:
				Game.drawFrame(imageIndex, imageFrame, posX, posY);
				break;
			case 1: // cursor animation playing
				int image2 = imageFrame >= Game.imageFrames[imageIndex].length - 1 ? 0 : imageFrame + 1;
				Game.graphics.setClip(0, 0, KeyMapper.screenWidth, cursor.posY + (cursor.cellHeight / 2));
				Game.drawFrame(imageIndex, imageFrame, posX, posY);
				// Above the cursor's midline the current frame is drawn and below it the next
				// frame, so the new frame is revealed as the cursor rises.
				Game.graphics.setClip(0, cursor.posY + (cursor.cellHeight / 2), KeyMapper.screenWidth, KeyMapper.screenHeight);
				Game.drawFrame(imageIndex, image2, posX, posY);
				Game.graphics.setClip(0, 0, KeyMapper.screenWidth, KeyMapper.screenHeight);
				Game.drawFrame(cursor.imageIndex, cursor.animState, cursor.posX, cursor.posY);
				break;
			}
		}
	}
	
	private void advanceAnimation() {
		switch (animState) {
		case 0:
			return;
		case 1:
			cursor.posY -= cursor.speed;
			if (posY >= cursor.posY + cursor.cellHeight) {// the cursor has risen past this tile
				cursor.posY = (short) (posY + cellHeight);
				animState = 0; // stop cursor animation
				imageFrame++;
				if (imageFrame >= Game.imageFrames[imageIndex].length) {
					imageFrame = 0;
				}
			}
			cursor.animState++;
			if (cursor.animState >= Game.imageFrames[cursor.imageIndex].length) {
				cursor.animState = 0;
			}
			break;
		}
	}
	
	private void beginTurn() {
		if (animState == 0) {
			Game.playSound(4);
			animState = 1;
		}
	}
}
