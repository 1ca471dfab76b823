/*
 * Runs a flow-connection puzzle board on top of CellGrid. start reads the level-navigation
 * commands and level settings from AppContext, loads that level's property file, sizes the grid
 * and seeds tagged endpoint cells from its "row.N" lines. Pointer callbacks track the flow being
 * dragged in activeTag and pendingIndex, pairing cells and clearing old segments through
 * followPath or updateNeighbors. Each update walks every endpoint's pairRight chain to count and
 * mark connected flows, and saves completion once progress reaches 100%. The shared path buffer is
 * used by several methods and is only allocated by start, so start must run before them.
 */
package board;

import framework.app.ui.core.AdController;
import framework.app.ui.core.AppContext;
import game2.CellGrid;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every cast to Cell below depends on createCell returning this package's Cell.
 */
public final class LevelScreen extends CellGrid {
	/**
	 * Refreshed from getSelected() on each draw, and -1 means no cell is selected.
	 */
	private int selectedIndex = -1;//current selected cell
	
	/**
	 * Only an initial value, because start replaces it with the smaller screen side or a fixed
	 * size for the 176, 128 and 320 pixel widths.
	 */
	private int boardSize = AppContext.screenWidth;//board size in pixels
	private int size = boardSize;
	
	/**
	 * Half the count of nonzero cells in the level file, since each flow has two ends: 10 tagged
	 * cells give 5 flows. It is left unchanged when the file tags no cells.
	 */
	private int total; //total number of flows
	/**
	 * Recounted from zero on every update that passes the isChanged check.
	 */
	private int connectCount; //current number of connects
	
	/**
	 * Tag of the flow being dragged, or -1 when none. onCellReleased sets it, and onCellSelected
	 * ignores moves while it is -1.
	 */
	int activeTag = -1;
	/**
	 * Index of the cell the next dragged cell is paired to, or -1.
	 */
	private int pendingIndex = -1;
	
	/**
	 * Scratch list of cell indices, rows*columns long. After clearPath, -1 marks unused slots.
	 */
	private int[] path;
	
	private int level;
	
	/**
	 * Loaded from the saved record in start and set by saveLevel. When true, draw shows starImage.
	 */
	private boolean hasStar = false;
	
	private Image starImage;
	
	/**
	 * Set once progress reaches 100%. Both input callbacks return early while it is true.
	 */
	private boolean completed = false;
	
	//game finished
	private boolean finished;
	
	private static boolean showAd = true;
	
	public LevelScreen() {
		this.completed = false;
		this.finished = false;
	}

	/* (non-Javadoc)
	 * @see game2.CellGrid#createCell()
	 */
	public game2.Cell createCell() {
		return new Cell(this);
	}

	/* (non-Javadoc)
	 * @see game2.CellGrid#start()
	 */
	public void start() {
		// Cleared so that a restarted board accepts input again.
		this.completed = false;
		
		AppContext.setCommand("$menu");
		
		

		if (AppContext.adsEnabled())
		AdController.request();
		
		//set possible size
		if (AppContext.screenWidth < AppContext.screenHeight)
			this.boardSize = AppContext.screenWidth;//vertical
		else
			this.boardSize = AppContext.screenHeight;//horizontal
		
		// The board is square and fits the smaller screen side. For example, a 240x320 screen
		// gives a 240 pixel board.
		this.size = this.boardSize;
		
		//based on resolution
		if (AppContext.screenWidth == 176) {
			// The 176-wide layout uses a 144 px board with originX 16, that is (176-144)/2, which
			// centres it horizontally.
			this.boardSize = 144;
			this.size = this.boardSize;
			
			this.frameWidth = this.size;
			this.frameHeight = this.boardSize;
			this.originX = 16;
		} else if (AppContext.screenWidth == 128) {
			// The 128-wide layout uses a 112 px board with originX 8, that is (128-112)/2.
			this.boardSize = 112;
			this.size = this.boardSize;
			
			this.frameWidth = this.size;
			this.frameHeight = this.boardSize;
			this.originX = 8;
		} else if (AppContext.screenWidth == 320) {
			// The 320-wide layout places a 200 px board at the left edge and leaves a 120 px
			// column for the text that draw places at gSpace.
			this.boardSize = 200;
			this.size = this.boardSize;

			this.frameWidth = this.size;
			this.frameHeight = this.boardSize;
			this.originX = 0;
		}
		
		// Base-grid idle timing is reset, and merge and drop are re-enabled, each time the board
		// starts.
		setIdleTicks(0);
		resetIdle();
		
		disableMerge(false);
		
		disableDrop(false);
		
		//check for next level command
		if (AppContext.getSetting("game.cmd.next", "").length() > 0) {
			// The command is cleared before it is applied, so it moves the level only once.
			AppContext.setSetting("game.cmd.next", "");
			int level = AppContext.getSettingInt("game.level", 1);
			level++;
			
			//check maximum levels
			if (level > 30) {
				// Going past level 30 sets finished and returns before anything is loaded. update
				// then switches to the main view.
				this.finished = true;
				return;
			}
			
			AppContext.setSetting("game.level", "" + level);
		}
		
		if (AppContext.getSetting("game.cmd.prev", "").length() > 0) {
			AppContext.setSetting("game.cmd.prev", "");
			int level = AppContext.getSettingInt("game.level", 1);
			level--;
			
			//check minimum level
			if (level <= 0) {
				// Going below level 1 also ends the screen without loading a level.
				this.finished = true;
				return;
			}
			
			AppContext.setSetting("game.level", "" + level);
		}
		
		//check level
		String group = AppContext.getSetting("game.pack", "start");
		group = group + "/" + AppContext.getSettingInt("game.group", 1);
		// The level file name combines pack, group and level. For example, pack "start", group 2,
		// level 5 give "start/2_5.txt".
		String level = group + "_" + AppContext.getSettingInt("game.level", 1);
		String txt = level + ".txt";
		
		//load level from file
		AppContext.loadProperties(txt);

		//set size on board
		int size = AppContext.getSettingInt("flow.size", 8);
		
		// The local size shadows the field. Cell pixels are boardSize/size, so a 240 px board with
		// 8 cells per side gives 30 px cells.
		setGrid(size, size, this.boardSize/size);

		//create buffer
		this.path = new int[size * size];
		
		this.level = AppContext.getSettingInt("game.level", 1);
		
		group = AppContext.getSetting("game.pack", "start");
		int groupIndex = AppContext.getSettingInt("game.group", 1);
		int levelIndex = AppContext.getSettingInt("game.level", 1);
		// One record per pack and group, holding one byte per level. A nonzero byte at
		// levelIndex-1 means that level was completed before.
		byte[] save = AppContext.loadRecord(group + "_" + groupIndex);
		if (save != null && save[levelIndex - 1] != 0)
			this.hasStar = true;
		else
			this.hasStar = false;
		
		//place cells
		placeCells();
		
		this.starImage = AppContext.loadImage("/star.png");
	}

	/**
	 * Each grid row i reads property "row.(i+1)" as comma-separated tags. A missing row leaves all
	 * zeros, unparsable values become 0, and values beyond the column count are ignored.
	 */
	private void placeCells() {
		//add cells
		int total = 0;
		for (int i = 0; i < rows; i++) {
			String line = AppContext.getProperty("row." + (i + 1));

			int cells[] = new int[columns];
			//get values
			if (line != null) {
				String[] values = AppContext.split(line, ',');

				for (int ai = 0; ai < values.length && ai < cells.length; ai++) {
					try {
						cells[ai] = Integer.parseInt(values[ai]);
					} catch (Exception e) {
						cells[ai] = 0;
					}
				}
			}
			//add
			for (int ci = 0; ci < columns; ci++) {
				Cell cell = (Cell) getCellAt(ci, i);
				
				// Tag 0 leaves the cell empty. Any other value selects the cell as an endpoint of
				// that tag and counts toward total.
				if (cells[ci] == 0)
					continue;
				
				//init cell
				cell.select(cells[ci]);
				total++;
			}
		}
		
		//set total
		if (total > 0)
			this.total = total / 2;
	}
	
	public void onStop() {
		if (finished)
			return;
	}
	
	/* (non-Javadoc)
	 * @see game2.CellGrid#draw(javax.microedition.lcdui.Graphics)
	 */
	public void draw(Graphics g) {
		// The screen is cleared to black before the finished check, so a finished board shows a
		// blank screen.
		g.setColor(0x0);
		g.fillRect(0, 0, AppContext.screenWidth, AppContext.screenHeight);
		if (finished)
			return;
		
		super.draw(g);
		
		//check if we have selected
		selectedIndex = getSelected();
		if (selectedIndex >= 0) {
			g.setColor(0xFF0000);
			// Outlines the selected cell in red, inset by 1 px on each side.
			g.drawRect(getCellX(getCell(selectedIndex).getIndex()) + 1, getCellY(getCell(selectedIndex).getIndex()) + 1, cellWidth - 3, cellHeight - 3);
		}
		
		String connects = "connect: " + connectCount + "/" + total;
		String percentage = "done: " + computeProgress() + "%";
		String level = "level: " + this.level;
		
		g.setColor(255, 255, 255);
		
		// In portrait the text goes under the board at y=size. In landscape it goes in the column
		// to the right of the board.
		if (AppContext.screenHeight > AppContext.screenWidth) {
			//draw text of connections
			if (hasStar)
				g.drawImage(starImage, (int) (AppContext.screenWidth * 0.5), size, Graphics.TOP | Graphics.HCENTER);
			
			g.drawString(connects, 0, size, Graphics.TOP | Graphics.LEFT);
			
			//draw text of percentage
			g.drawString(percentage, AppContext.screenWidth, size, Graphics.TOP | Graphics.RIGHT);
			
			if (completed) {
				g.setColor(0, 255, 0);
				// Drawn only while the blink flag is on, so the message flashes.
				if (AppContext.isBlinkOn())
					g.drawString("Level " + this.level + " completed!", AppContext.screenWidth >> 1, AppContext.footerY, Graphics.BOTTOM | Graphics.HCENTER);
			} else {
				g.drawString(level, AppContext.screenWidth >> 1, AppContext.footerY, Graphics.BOTTOM | Graphics.HCENTER);
			}
		} else {
			// gSpace is the centre of the right margin. For a 320 px width and a 200 px board, 320
			// - 60 = 260.
			int gSpace = AppContext.screenWidth - ((int) ((AppContext.screenWidth - this.boardSize) * 0.5));
			
			//draw text of connections
			if (hasStar)
				g.drawImage(starImage, gSpace, size, Graphics.BOTTOM | Graphics.HCENTER);
			
			g.drawString(connects, gSpace, 0, Graphics.TOP | Graphics.HCENTER);
			
			//draw text of percentage
			g.drawString(percentage, gSpace, 20, Graphics.TOP | Graphics.HCENTER);
			
			if (completed) {
				g.setColor(0, 255, 0);
				if (AppContext.isBlinkOn())
					g.drawString("Level " + this.level + " completed!", AppContext.screenWidth >> 1, AppContext.footerY, Graphics.BOTTOM | Graphics.HCENTER);
			} else {
				g.drawString(level, gSpace, size, Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
	}

	/* (non-Javadoc)
	 * @see game2.CellGrid#onCellSelected(game2.Cell, boolean)
	 */
	public void onCellSelected(game2.Cell cell, boolean highlight) {
		//check completed
		if (completed)
			return;
		
		//check for update
		if (finished)
			return;
		
		//check if board has changed
		if (super.isChanged())
			return;
		
		// Moves count only during an active drag with highlight set. Every move that gets past the
		// checks below records this cell as the new pendingIndex.
		if (activeTag == -1 || !highlight)
			return;
		
		//check if this cell can be dragged?
		Cell c = (Cell) cell;
		// The cell belongs to the dragged flow.
		if (c.getTag() == this.activeTag) {
			// kind 1 cells are the ones update treats as the ends of a flow.
			if (c.kind == 1) { 
				//try to reconnect
				if (cell.getIndex() == pendingIndex)
					activeTag = c.getTag();
				else if (pendingIndex != -1) { //error
					// Reaching another endpoint of the same tag links it to the previous cell and
					// ends the drag.
					c.pair(pendingIndex);
					pendingIndex = -1;
					activeTag = -1;
				}
			} else {
				//follow flow
				followPath(c.getIndex());
			}
		} else {
			//different path? find connection
			if (pendingIndex != -1 && c.kind != 1) {
				// An empty cell is linked directly. A cell held by another flow first has every
				// cell of that flow's tag reset by updateNeighbors.
				if (c.isFlagClear())
					c.pair(pendingIndex);
				else {
					//other than select path, remove other flows first
					updateNeighbors(c.getTag());
					
					//re-connect
					c.pair(pendingIndex);
				}
			}
		}
		
		//otherwise the cell is the index
		pendingIndex = cell.getIndex();
	}

	/* (non-Javadoc)
	 * @see game2.CellGrid#onCellReleased(game2.Cell, boolean)
	 */
	public void onCellReleased(game2.Cell cell, boolean highlight) {
		//check completed
		if (completed)
			return;
		
		//check for update
		if (finished)
			return;
		
		//check if board has changed
		if (super.isChanged())
			return;
		
		// Only highlighted releases on non-empty cells start a drag.
		if (!highlight)
			return;
		
		//remove?
		if (cell.isFlagClear())
			return;
		
		Cell c = (Cell) cell;
		// Pressing an endpoint restarts its whole flow by resetting every cell with its tag.
		// Pressing a middle cell keeps the flow up to that cell and cuts the rest through
		// followPath.
		if (c.kind == 1) { 
			pendingIndex = c.getIndex();
			activeTag = c.getTag();
			
			//remove all other connected flows
			updateNeighbors(c.getTag());
		} else {
			pendingIndex = c.getIndex();
			activeTag = c.getTag();
			
			followPath(c.getIndex());
		}
	}
	
	/**
	 * Fills only the first getCellCount() slots, which is all of path because start sizes it to
	 * the cell count.
	 */
	private void clearPath() {
		for (int i = 0; i < getCellCount(); i++) {
			path[i] = -1;
		}
	}
	
	public void onKeyReleased(int keycode, int gameAction) {
		super.onKeyReleased(keycode, gameAction);
		
		// On UP, copies the pairRight chain that starts at cell 0 into path.
		if (gameAction == Canvas.UP) {
			Cell c = (Cell) getCell(0);
			if (c != null) {
				int p = 0;
				while (c.pairRight != -1) {
					path[p] = c.pairRight;
					
					c = (Cell) getCell(c.pairRight);
					p++;
				}
			}
		}
		
	}

	/**
	 * Counts non-empty cells that have either pair link and divides by all cells with integer
	 * math. For example, 48 linked cells out of 64 give 75, so 100 needs every cell filled and
	 * linked.
	 */
	private int computeProgress() {
		//board progress
		int percentage = 0;
		
		for (int i = 0; i < getCellCount(); i++) {
			Cell node = (Cell) getCell(i);
			if (node.isFlagClear())
				continue;
			
			if (node.pairRight != -1 || node.pairLeft != -1) {
				percentage++;
			}
		}
		
		percentage = percentage * 100 / getCellCount();
		return percentage;
	}
	
	/**
	 * path gets the cells after index along pairRight, not index itself. Endpoints among them are
	 * unpaired and the other cells are reset, which cuts the flow just past the chosen cell.
	 */
	private void followPath(int index) {
		Cell root = (Cell) getCell(index);
		if (root != null) {
			//clear the path
			clearPath();
			
			int p = 0;
			while (root.pairRight != -1) {
				path[p] = root.pairRight;
				root = (Cell) getCell(root.pairRight);
				p++;
			}
			
			//reset flow
			for (int i = 0; i < getCellCount(); i++) {
				if (path[i] == -1)
					continue;
				
				Cell node = (Cell) getCell(path[i]);
				
				//remove flow?
				if (node.kind == 1) {
					node.unpair();
				} else
					node.update();
			}
		}
	}
	
	/**
	 * Resets every cell carrying the tag. Inner cells get update() and endpoints are unpaired.
	 */
	private void updateNeighbors(int tag) {
		for (int i = 0; i < getCellCount(); i++) {
			Cell node = (Cell) getCell(i);
			
			if (node.getTag() == tag) {
				if (node.kind != 1) {
					node.update();
				} else {
					//clear pair
					node.unpair();
				}
			}
		}
	}
	
	public void update() {
		//check for update
		if (finished) {
			// The isSwitching guard stops update from requesting the view switch again on later
			// frames.
			if (!AppContext.isSwitching()) {
				AppContext.switchView(AppContext.getId("view.main"));
			}
			
			return;
		}
		
		// The base grid updates first, and the flow analysis is skipped while it reports a change
		// in progress.
		super.update();
		
		//check if board has changed
		if (super.isChanged())
			return;
		
		//clear marked flows
		for (int i = 0; i < getCellCount(); i++) {
			// Marks and highlights are rebuilt from scratch on every frame.
			Cell node = (Cell) getCell(i);
			node.marked = false;
			node.highlighted = false;
		}

		//clear connects
		connectCount = 0;

		//traverse everything
		for (int i = 0; i < getCellCount(); i++) {
			Cell c = (Cell) getCell(i);
			
			Cell p;
			
			//clear the path
			clearPath();
			
			boolean connected = false;
			
			//follow path
			if (c.kind == 1 && c.pairRight != -1) {
				p = c;
				
				int index = 0;
				while (p.pairRight != -1) {
					path[index] = p.getIndex();
					index++;
					
					p = (Cell) getCell(p.pairRight);
					if (p.kind == 1) {
						// The closing endpoint is stored here because the loop breaks before it
						// would record it.
						path[index] = p.getIndex();
						
						connected = true;
						break;
					}
				}
			}
			
			//mark flows
			if (connected) {
				for (int pi = 0; pi < getCellCount(); pi++) {
					if (path[pi] != -1) {
						Cell node = (Cell) getCell(path[pi]);
						
						node.marked = true;
					}
				}
				
				connectCount++;
			}
			
			// While dragging, the four orthogonal neighbours of the selected cell are highlighted.
			if (activeTag != -1 && c.getIndex() == getSelected()) {
				Cell node;
				if ((node = (Cell) getCellLeft(c.getIndex())) != null)
					node.highlighted = true;
				if ((node = (Cell) getCellRight(c.getIndex())) != null)
					node.highlighted = true;
				if ((node = (Cell) getCellAbove(c.getIndex())) != null)
					node.highlighted = true;
				if ((node = (Cell) getCellBelow(c.getIndex())) != null)
					node.highlighted = true;
			}
		}
		
		//check completed
		if (!completed && computeProgress() == 100) {
			//level completed
			saveLevel();
			// Set right after saving so that later frames do not save or switch views again.
			this.completed = true;
			
			// The next start reads this command and moves to the following level.
			AppContext.setSetting("game.cmd.next", "true");
			AppContext.setCommand("Next Level");
			
			// Level 30 goes back to the main view. Other levels show the ad view only when ads are
			// enabled.
			if (level == 30) {
				AppContext.showView(AppContext.getId("view.main"));
			} else {
				if (AppContext.adsEnabled()) {
					AppContext.showView(AppContext.getId("view.ad-level"));
				}
				
				showAd = !showAd;
			}
		}
	}

	/* (non-Javadoc)
	 * @see game2.CellGrid#resetCellState(int, game2.Cell)
	 */
	public void resetCellState(int tag, game2.Cell cell) {
		super.resetCellState(tag, cell);
	}

	public void onKeyPressed(int code, int gameAction) {
		super.onKeyPressed(code, gameAction);
	}
	
	/**
	 * Marks the current level's byte as 1 in the pack-and-group record. A 30-byte zeroed array is
	 * created when no record exists yet.
	 */
	private void saveLevel() {
		String group = AppContext.getSetting("game.pack", "start");
		int groupIndex = AppContext.getSettingInt("game.group", 1);
		int level = AppContext.getSettingInt("game.level", 1);
		byte[] save = AppContext.loadRecord(group + "_" + groupIndex);
		
		if (save == null) {
			save = new byte[30];
			for (int i = 0; i < save.length; i++)
				save[i] = 0;
		}
		
		//set this level completed
		save[level - 1] = 1;
		
		// hasStar is set before saving, so the star shows even if saveRecord throws, and the
		// exception is dropped.
		try {
			//set star
			this.hasStar = true;
			
			//save
			AppContext.saveRecord(group + "_" + groupIndex, save);
		} catch (Exception e) {
		}
	}
}
