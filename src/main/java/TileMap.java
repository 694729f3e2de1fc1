/*
 * Loads a level from packed records into a grid of cells, with each cell's state packed into one
 * int. It also places multi-cell map objects, buckets a list of positioned entries for incremental
 * area queries, holds ten sprite lists for painting, and moves sprites against tiles and other
 * sprites. The constructor must run first: it reads /gameconfig into the static tileOffsets,
 * configIndex and tileTypes[0], which loadMap and the tile tests rely on. loadMap resets all
 * per-level state and returns the entry list, which initGrid buckets; initGrid must run before
 * removeAt or the queries, and queryArea must run before queryMoved because it seeds the last
 * position. Painting and cell invalidation do nothing until createRenderer is called, and loadMap
 * releases any renderer.
 */
import javax.microedition.lcdui.Graphics;

public final class TileMap {
	/**
	 * Prefix sums of the group sizes read by the constructor; an image index is tileOffsets[group]
	 * plus an offset within that group. The field is static, so each new TileMap overwrites it for
	 * all instances.
	 */
	private static short[] tileOffsets;
	/**
	 * Base record indexes into /config.pak: [1] is the base for tile definition sets, [2] for
	 * object sets, and [3] is the first record copied into the sprite table.
	 */
	private short[] configIndex;
	/**
	 * Slot 0 comes from the constructor; slots 1 to 7 are copies made by updateLayers, indexed by
	 * a cell's type bits.
	 */
	public Shape[] tileTypes;
	/**
	 * Buckets of entries indexed [bucketX][bucketY]; each entry is {w, x, y, h, value}, with x and
	 * y in grid cells.
	 */
	private short[][][][] cells;
	/**
	 * Bucket size in grid cells and the number of buckets per axis, rounded up.
	 */
	private byte cellWidth, cellHeight, cellCountX, cellCountY;
	/**
	 * Half-extent of the query square in cells, plus the cell that queryMoved last answered for.
	 */
	private byte searchW, searchH;
	private short lastX, lastY;
	public MapRenderer renderer = null;
	public byte layerA, layerB, layerC, layerD;
	public byte extraA, extraB;
	// Per cell: bit 31 visited, bit 30 spawned, bits 27-29 status, bits 21-26 bank index,
	// bits 18-20 type, bits 12-17 tile bits, bits 9-11 layer, bits 0-8 tile index.
	private int[][] cellFlags;
	public SpriteSet spriteSet;
	private byte[] tileCodes;
	/**
	 * Map size in cells and cell size in pixels; pixelWidth and pixelHeight are the two multiplied
	 * together.
	 */
	public short gridCountX, gridCountY;
	public byte gridWidth, gridHeight;
	public int pixelWidth;
	public int pixelHeight;
	/**
	 * Created lazily with three slots by markDirty.
	 */
	public boolean[] dirtyFlags;
	/**
	 * initFlags fills only row 3.
	 */
	public boolean[][] layerFlags;
	/**
	 * One image per object record, in the same order as the rows of spriteInfo, which hold nine
	 * decoded bytes each.
	 */
	public SpriteSet spriteIds;
	public byte[][] spriteInfo;
	/**
	 * Indexed by record number minus configIndex[3].
	 */
	public Sprite[] spriteTable;
	public Sprite[][] spriteLists;

	/**
	 * Progress moves by 5%, 10%, 50% and 20% of the span, then jumps to progressTo, which absorbs
	 * rounding. For example, with 0 to 30 the steps are 1, 3, 15 and 6 (25 in total), and the
	 * final assignment sets 30. Returns the entries decoded by readEntries.
	 */
	public short[][] loadMap(final int mapId, final int progressFrom, final int progressTo) {
		final int a = progressTo - progressFrom;
		final boolean track = a > 0;
		if (track) {
			if (progressFrom == 0) {
				GameCanvas.startLoading();
			}
			GameUtil.loadProgress += 5 * a / 100;
		}
		// Drops the renderer before the tile data changes, so that placeSprite and setCellData
		// below invalidate nothing while loading.
		relRenderer();
		initSpriteLists();
		resetState();
		spriteTable = null;
		if (track) {
			GameUtil.loadProgress += 10 * a / 100;
		}
		final byte[][] dat = GameUtil.openPack("/config.pak");
		GameUtil.closePack();
		// The records are used after closePack, from the array that openPack returned.
		spriteTable = new Sprite[dat.length - configIndex[3]];
		final byte[] map = dat[mapId];
		// Map header: bytes 4 to 9 hold unsigned 16-bit offsets to the entry block, the per-object
		// nibble block and the sprite list.
		int i = GameUtil.readShort(map, 4) & 0xffff;
		final int constPos = GameUtil.readShort(map, 6) & 0xffff;
		final int spritePos = GameUtil.readShort(map, 8) & 0xffff;
		// map[11] selects the tile set; map[12] selects the object set, where -1 means the map has
		// none.
		final byte tiles = map[11];
		clearTiles();
		final byte[] tilex = dat[configIndex[1] + tiles];
		final byte bgs = map[12];
		clearSpriteInfo();
		final byte[] bgDat = (bgs != -1) ? dat[configIndex[2] + bgs] : null;
		final byte[][] gameDat = new byte[dat.length - configIndex[3]][];
		System.arraycopy(dat, configIndex[3], gameDat, 0, gameDat.length);
		if (track) {
			GameUtil.loadProgress += 50 * a / 100;
		}
		int k = spritePos;
		// The sprite list is a count byte followed by one unsigned record number per sprite.
		final byte spriteCount = map[k++];
		// The image pack stays open for Sprite.load and every loadImage call until the closePack
		// below.
		GameUtil.openPack("/img.pak");
		for (int i2 = 0; i2 < spriteCount; ++i2) {
			final int spriteIndex = map[k++] & 0xff;
			spriteTable[spriteIndex] = Sprite.load(gameDat[spriteIndex], TileMap.tileOffsets);
		}
		final short defNum = GameUtil.readShort(tilex, 0);
		k = 2;
		spriteSet = new SpriteSet();
		// Tile definitions are triples (group, start, count). Each triple loads count consecutive
		// images, so (2, 5, 3) loads tileOffsets[2]+5 to +7. i2 counts images, so the outer loop
		// ends once defNum images are loaded.
		for (int i2 = 0; i2 < defNum; k += 3) {
			for (int j = 0; j < (tilex[k + 2] & 0xFF); ++j) {
				spriteSet.add(GameUtil.loadImage(TileMap.tileOffsets[tilex[k] & 0xFF] + (tilex[k + 1] & 0xFF) + j));
				++i2;
			}
		}
		// After the triples come defNum bytes, the tile bits for each tile index, which
		// setCellData and object removal copy into cells.
		tileCodes = new byte[defNum];
		System.arraycopy(tilex, k, tileCodes, 0, defNum);
		if (bgDat != null) {
			final byte idNum = bgDat[0];
			allocSpriteInfo(idNum);
			spriteIds = new SpriteSet();
			// Each object record is a 4-byte int: bits 28-31 group, 20-27 image offset, 17-19
			// width in cells, 14-16 height in cells, 8-13 upward pixel lift, 6-7 dirty slot and
			// 0-5 tile bits. Columns 7 and 8 are filled after the cell data.
			for (int m = 1, n = 0; n < idNum; ++n, m += 4) {
				final int abc = GameUtil.readInt(bgDat, m);
				spriteInfo[n][0] = (byte)((abc & 0xF0000000) >>> 28);
				spriteInfo[n][1] = (byte)((abc & 0xFF00000) >>> 20);
				spriteInfo[n][2] = (byte)((abc & 0xE0000) >>> 17);
				spriteInfo[n][3] = (byte)((abc & 0x1C000) >>> 14);
				spriteInfo[n][4] = (byte)((abc & 0x3F00) >>> 8);
				spriteInfo[n][5] = (byte)((abc & 0xC0) >>> 6);
				spriteInfo[n][6] = (byte)((abc & 0x3F) >>> 0);
				spriteIds.add(GameUtil.loadImage(TileMap.tileOffsets[spriteInfo[n][0]] + (spriteInfo[n][1] & 0xFF)));
			}
		}
		GameUtil.closePack();
		layerA = (byte)((map[13] & 0xF0) >>> 4);
		layerB = (byte)((map[13] & 0xF) >>> 0);
		layerC = (byte)((map[14] & 0xF0) >>> 4);
		layerD = (byte)((map[14] & 0xF) >>> 0);
		extraA = map[15];
		extraB = map[16];
		// Each 16-bit value holds a cell count in its low 9 bits and a cell size above them. For
		// example, 0x2028 gives 40 cells of 16 pixels.
		final short vd = GameUtil.readShort(map, 17);
		final short hd = GameUtil.readShort(map, 19);
		setDimensions((vd & 0x1FF), (hd & 0x1FF), (vd >>> 9), (hd >>> 9));
		// This must follow setDimensions, because updateLayers reads gridWidth and gridHeight.
		updateLayers(map[10]);
		if (track) {
			GameUtil.loadProgress += 20 * a / 100;
		}
		// setDimensions allocated cellFlags zeroed, so every cell starts unvisited and outside any
		// object.
		initFlags();
		k = 21;
		// Cell records start at byte 21 with two bytes per cell: bits 0-8 tile index, 9-11 layer
		// and 12-14 object status. When bit 15 is set, one more byte follows with the object
		// record number, so records vary in length.
		for (int cx = gridCountY - 1; cx >= 0; --cx) {
			for (int by = gridCountX - 1; by >= 0; --by) {
				final short tile = GameUtil.readShort(map, k);
				k += 2;
				setCellData(by, cx, tile & 0x1FF, (tile >> 9) & 0x7);
				if (GameUtil.hasFlag(tile, 1 << 15)) {
					// Cells run in descending order, so every cell of an object's footprint beyond
					// its anchor has already had setCellData. The object's stamp therefore stays
					// in place, and later setCellData calls skip spawned cells.
					placeSprite(by, cx, map[k++], (tile >> 12) & 0x7);
				}
			}
		}
		final short[][] ret = readEntries(map, i);
		// One byte per object record, split into two nibbles.
		if (spriteInfo != null) {
			i = constPos;
			for (int cx = 0; cx < spriteInfo.length; ++cx) {
				spriteInfo[cx][7] = (byte)((map[i] >> 4) & 0xF);
				spriteInfo[cx][8] = (byte)((map[i] >> 0) & 0xF);
				++i;
			}
		}
		if (track) {
			GameUtil.loadProgress = progressTo;
		}
		return ret;
	}

	private void updateLayers(final int mask) {
		// lx always equals l; bits 1 to 7 of the mask each keep or create a copy of tileTypes[0]
		// for that slot, and bit 0 is ignored. An existing copy is reused, and a cleared bit drops
		// it. The configure arguments are half of the cell size shifted left by 6, so a 16-pixel
		// cell gives 512.
		for (int l, lx = l = 1; l < 8; ++l, lx = l) {
			if ((mask & 1 << lx) != 0x0) {
				if (tileTypes[lx] == null) {
					(tileTypes[lx] = tileTypes[0].copy()).configure(lx, (gridWidth << 6) >> 1, (gridHeight << 6) >> 1, false);
				}
			}
			else {
				tileTypes[lx] = null;
			}
		}
	}

	private static short[][] readEntries(final byte[] a, int i) {
		// The top 4 bits of the header are a quadrant mask, and the low 28 bits are the total
		// entry count that sizes the result.
		final int num = GameUtil.readInt(a, i);
		final int ver = num >> 28;
		i += 4;
		int o = 0;
		final short[][] ret = new short[num & 0xFFFFFFF][5];
		// each of the four quadrant bits marks a block of entries offset by 256 in x and/or y
		for (int j = 0; j < 4; ++j) {
			if (GameUtil.hasFlag(ver, 0x1 << j)) {
				final int hd = (0x1 & j) == 0x1 ? 256 : 0;
				final int vd = (j >> 1 > 0) ? 256 : 0;
				// Each quadrant holds a 16-bit entry count and then groups. A group is a byte with
				// w in its low 6 bits and h in its top 2 bits, a repeat count r, and r triples of
				// (x, y, value) bytes. Quadrant 3 adds 256 to both x and y.
				int k = GameUtil.readShort(a, i);
				i += 2;
				int r;
				for (; k > 0; k -= r) {
					final short w = (short)(a[i] & 0x3F);
					final short h = (short)((a[i] >> 6) & 0x3);
					i++;
					r = a[i++] & 0xFF;
					for (int j2 = 0; j2 < r; ++j2) {
						ret[o][0] = w;
						ret[o][3] = h;
						ret[o][1] = (short)((a[i++] & 0xFF) + hd);
						ret[o][2] = (short)((a[i++] & 0xFF) + vd);
						ret[o][4] = a[i++];
						++o;
					}
				}
			}
		}
		return ret;
	}

	public final void removeAt(final int col, final int row) {
		// x and y are in grid cells and must lie inside the grid bucketed by initGrid. Only the
		// last matching entry in the bucket is taken out.
		final int i = col / cellWidth;
		final int j = row / cellHeight;
		short[][] cell = cells[i][j];
		int k = cell.length;
    	while (--k >= 0) {
			final short[] entry = cell[k];
			if (entry[1] == col && entry[2] == row) {
				cells[i][j] = GameUtil.resizeArray(cell, k, -1);
				break;
			}
		}
	}

	public final void initGrid(final short[][] a, final int cw, final int ch) {
		cellWidth = (byte)cw;
		cellHeight = (byte)ch;
		// Rounds up, so 40 cells in buckets of 16 give 3 buckets.
		cellCountX = (byte)((gridCountX + cellWidth - 1) / cellWidth);
		cellCountY = (byte)((gridCountY + cellHeight - 1) / cellHeight);
		cells = new short[cellCountX][cellCountY][0][];
		int i = a.length;
    	// Walks the input backwards and inserts each entry at slot 0, so every bucket keeps the
    	// input order.
    	while (--i >= 0) {
			final short[] entry = a[i];
			final int cx = entry[1] / cw;
			final int cy = entry[2] / ch;
			final short[][] zz = cells[cx][cy] = GameUtil.resizeArray(cells[cx][cy], 0, 1);
			zz[0] = entry;
		}
	}

	private short[][] queryRect(int left, int top, int right, int bottom) {
		short[][] ret = new short[0][];
		// Clamps to the grid; a rectangle wholly outside the grid ends up with left > right or top
		// > bottom and returns an empty array.
		if (left < 0) {
			left = 0;
		}
		if (top < 0) {
			top = 0;
		}
		if (right >= gridCountX) {
			right = gridCountX - 1;
		}
		if (bottom >= gridCountY) {
			bottom = gridCountY - 1;
		}
		if (left <= right && top <= bottom) {
			// Only buckets that touch the rectangle are scanned, and each entry is still tested
			// against the exact bounds.
			final int cx1 = left / cellWidth;
			final int cy1 = top / cellHeight;
			final int cx2 = right / cellWidth;
			final int cy2 = bottom / cellHeight;
			int cy3 = cy2 + 1;
    		while (--cy3 >= cy1) {
				int cx3 = cx2 + 1;
				while (--cx3 >= cx1) {
					short[][] data = cells[cx3][cy3];
					int i = data.length;
					while (--i >= 0) {
						final short[] entry = data[i];
						if (GameUtil.inBounds(entry[1], entry[2], left, top, right, bottom)) {
							ret = GameUtil.resizeArray(ret, ret.length, 1);
							ret[ret.length - 1] = entry;
						}
					}
				}
			}
		}
		return ret;
	}

	public final short[][] queryArea(final int a, final int a2, final int cx, final int cy) {
		searchW = (byte)cx;
		searchH = (byte)cy;
		final int i = GameUtil.divide(a, gridWidth);
		final int j = GameUtil.divide(a2, gridHeight);
		// Seeds the last position 2*size+1 cells behind the current one, so the old square cannot
		// overlap the new one and queryMoved returns the whole area. For example, with size 2 at
		// cell 10, lastX is 5, the old square ends at 7 and the new one starts at 8.
		lastX = (short)(i - (cx << 1) - 1);
		lastY = (short)(j - (cy << 1) - 1);
		return queryMoved(a, a2);
	}

	/**
	 * Returns only the entries that entered the square since the last call, and an empty array
	 * while the sprite stays in the same cell. The square is searchW by searchH cells on each side
	 * of the cell that holds x and y.
	 */
	public final short[][] queryMoved(final int x, final int y) {
		short[][] ret = new short[0][];
		final int i = GameUtil.divide(x, gridWidth);
		final int j = GameUtil.divide(y, gridHeight);
		if (i != lastX || j != lastY) {
			final int left = i - searchW;
			final int top = j - searchH;
			final int right = i + searchW;
			final int bottom = j + searchH;
			int left2 = lastX - searchW;
			int top2 = lastY - searchH;
			int right2 = lastX + searchW;
			int bottom2 = lastY + searchH;
			// clip the previous area to the current one
			if (left2 < left) {
				left2 = left;
			}
			if (right2 > right) {
				right2 = right;
			}
			if (top2 < top) {
				top2 = top;
			}
			if (bottom2 > bottom) {
				bottom2 = bottom;
			}
			if (left2 <= right2 && top2 <= bottom2) {
				// only query the strips that were not covered before
				int stripLeft;
				int stripRight;
				if (left2 == left) {
					stripLeft = right2 + 1;
					stripRight = right;
				}
				else {
					stripRight = left2 - 1;
					stripLeft = left;
				}
				int stripTop;
				int stripBottom;
				if (top2 == top) {
					stripTop = bottom2 + 1;
					stripBottom = bottom;
				}
				else {
					stripBottom = top2 - 1;
					stripTop = top;
				}
				ret = queryRect(stripLeft, top, stripRight, bottom);
				final short[][] tmp = (stripRight == right) ? queryRect(left, stripTop, stripLeft - 1, stripBottom) : queryRect(stripRight + 1, stripTop, right, stripBottom);
				final int i2 = tmp.length;
				if (i2 > 0) {
					final int i3 = ret.length;
					ret = GameUtil.resizeArray(ret, i3, i2);
					System.arraycopy(tmp, 0, ret, i3, i2);
				}
			}
			else {
				ret = queryRect(left, top, right, bottom);
			}
			// The last position moves only when the cell changes.
			lastX = (short)i;
			lastY = (short)j;
		}
		return ret;
	}

	public final boolean isOutside(final Sprite s) {
		// True when the sprite's box, shifted by its offsets, lies wholly outside the map's pixel
		// area.
		return s.x + s.offsetX >= pixelWidth || s.x + s.offsetX + s.getWidth() <= 0 || s.y + s.offsetY >= pixelHeight || s.y + s.offsetY + s.getHeight() <= 0;
	}

	public final MapRenderer createRenderer() {
		return renderer = new MapRenderer(this);
	}

	public final void relRenderer() {
		if (renderer != null) {
			renderer.release();
			renderer = null;
		}
	}

	public final void paint(final Graphics g) {
		if (renderer != null) {
			// Sprites go to the renderer list by list from list 0, then slot by slot.
			renderer.begin();
			for (int i = 0; i < spriteLists.length; ++i) {
				final Sprite[] lx = spriteLists[i];
    			for (int j = 0; j < lx.length; ++j) {
				final Sprite root = lx[j];
				renderer.addSprite(root);
            }
			}
			renderer.paint(g);
		}
	}

	private void setVisited(final int x, final int y, final boolean a0) {
		// Bit 31, which isFlagged reads back.
		cellFlags[x][y] = GameUtil.setFlag(cellFlags[x][y], a0, Integer.MIN_VALUE);
	}

	public final int getStatusBits(final int x, final int y) {
		// The decimal mask is bits 27-29.
		return (int)((cellFlags[x][y] & 939524096) >>> 27);
	}

	private void setStatusBits(final int x, final int y, final int statusBits) {
		cellFlags[x][y] = GameUtil.setBits(cellFlags[x][y], statusBits, 939524096, 27);
	}

	public final int getBankIndex(final int x, final int y) {
		// The decimal mask is bits 21-26, which hold the object record number stored at an anchor
		// cell.
		return (int)((cellFlags[x][y] & 132120576) >>> 21);
	}

	private void setBankIndex(final int x, final int y, final int bankIndex) {
		cellFlags[x][y] = GameUtil.setBits(cellFlags[x][y], bankIndex, 132120576, 21);
	}

	private boolean isSpawned(final int x, final int y) {
		return (cellFlags[x][y] & 0x40000000) != 0x0;
	}

	private void setSpawned(final int x, final int y, final boolean aSpawned) {
		cellFlags[x][y] = GameUtil.setFlag(cellFlags[x][y], aSpawned, 1073741824);
	}

	private boolean isSolid(final int x, final int y) {
		// Tests bit 19, the middle bit of the type field, so it is true for type values 2, 3, 6
		// and 7.
		return (cellFlags[x][y] & 0x80000) != 0x0;
	}

	private void setTypeBits(final int x, final int y, final int a) {
		cellFlags[x][y] = GameUtil.setBits(cellFlags[x][y], a, 1835008, 18);
	}

	private void setTileBits(final int x, final int y, final int a) {
		cellFlags[x][y] = GameUtil.setBits(cellFlags[x][y], a, 258048, 12);
	}

	public final int getLayerIndex(final int x, final int y) {
		return (int)((cellFlags[x][y] & 0xE00) >>> 9);
	}

	private void setLayerIndex(final int x, final int y, final int a) {
		cellFlags[x][y] = GameUtil.setBits(cellFlags[x][y], a, 3584, 9);
	}

	public final int getTileIndex(final int x, final int y) {
		return (int)((cellFlags[x][y] & 0x1FF) >>> 0);
	}

	private void setTileIndex(final int x, final int y, final int a) {
		cellFlags[x][y] = GameUtil.setBits(cellFlags[x][y], a, 511, 0);
	}

	private void clearTiles() {
		spriteSet = null;
		tileCodes = null;
	}

	private void resetState() {
		cellFlags = null;
		layerD = (layerC = (layerB = (layerA = 0)));
		extraB = (extraA = 0);
		dirtyFlags = null;
		layerFlags = null;
		gridCountY = (gridCountX = 0);
		gridHeight = (gridWidth = 0);
		pixelHeight = (pixelWidth = 0);
	}

	/**
	 * Reallocates cellFlags, wiping any previous level's cell state.
	 */
	private void setDimensions(final int gx, final int gy, final int cw, final int ch) {
		gridCountX = (short)gx;
		gridCountY = (short)gy;
		gridWidth = (byte)cw;
		gridHeight = (byte)ch;
		pixelWidth = gridCountX * gridWidth;
		pixelHeight = gridCountY * gridHeight;
		cellFlags = new int[gridCountX][gridCountY];
	}

	private void markDirty(final int x) {
		if (dirtyFlags == null) {
			dirtyFlags = new boolean[3];
		}
		dirtyFlags[x] = true;
	}

	private void initFlags() {
		layerFlags = new boolean[][] { null, null, null, { false, false, true, false }, null };
	}

	private void applyLayerMask(final int i) {
		for (int l = 3; l <= 3; ++l) {
			final boolean[] barr = layerFlags[l];
			// Slot 3 becomes true once an applied slot is true; since row 3 starts with slot 2
			// set, applying slot 2 sets slot 3.
			barr[i] &= true;
			barr[3] |= barr[i];
		}
	}

	public final boolean isFlagged(final int x, final int y) {
		return (cellFlags[x][y] & 0x80000000) != 0x0;
	}

	private int getTypeBits(final int x, final int y) {
		return (int)((cellFlags[x][y] & 0x1C0000) >>> 18);
	}

	public final int getTileBits(final int x, final int y) {
		return (int)((cellFlags[x][y] & 0x3F000) >>> 12);
	}

	// A negative type removes the sprite placed at the cell.
	private void placeSprite(final int gx, final int gy, final int type, final int flags) {
		// Placing marks the anchor and, if the tile bits have flags in tileTypes[0], stamps the
		// footprint clipped to the grid. At gx 38 with width 4 and 40 columns, the footprint
		// covers columns 38 and 39.
		int i = -1;
		byte[] info = null;
		if (type >= 0) {
			i = type;
			setVisited(gx, gy, true);
			setBankIndex(gx, gy, i);
			setStatusBits(gx, gy, flags);
			info = spriteInfo[i];
			final int d = info[6];
			if (tileTypes[0].flags[d] != 0x0) {
				final int bit = info[2];
				final int end = info[3];
				final int ex = Math.min(gx + bit, gridCountX) - 1;
				final int ey = Math.min(gy + end, gridCountY) - 1;
				int cy = ey + 1;
    			while (--cy >= gy) {
        			int cx = ex + 1;
        			while (--cx >= gx) {
						setSpawned(cx, cy, true);
						setTypeBits(cx, cy, flags);
						setTileBits(cx, cy, d);
					}
				}
			}
			markDirty(info[5]);
			applyLayerMask(info[5]);
		}
		else {
			// Removal looks up the record from the anchor's stored number. It then restores each
			// footprint cell's type from its layer and its tile bits from tileCodes of its tile
			// index, the values setCellData saved.
			i = getBankIndex(gx, gy);
			setVisited(gx, gy, false);
			info = spriteInfo[i];
			if (isSpawned(gx, gy)) {
				final int bit = info[2];
				final int end = info[3];
				final int ex = Math.min(gx + bit, gridCountX) - 1;
				final int ey = Math.min(gy + end, gridCountY) - 1;
				int cy = ey + 1;
    			while (--cy >= gy) {
					int cx = ex + 1;
					while (--cx >= gx) {
						setSpawned(cx, cy, false);
						setTypeBits(cx, cy, getLayerIndex(cx, cy));
						setTileBits(cx, cy, tileCodes[getTileIndex(cx, cy)]);
					}
				}
			}
		}
		// The image is centred over the footprint, with its bottom on the footprint's bottom edge
		// less the lift. For example, gx 5, 16-pixel cells, width 2 and a 24-pixel image give x =
		// 80 + 4 = 84, and gy 3, height 2, a 40-pixel image and lift 0 give y = 40. The covered
		// cells are then invalidated, clamped to the grid.
		final int w = spriteIds.getWidth(i);
		final int h = spriteIds.getHeight(i);
		final int x = gx * gridWidth + ((info[2] * gridWidth - w) >> 1);
		final int y = (gy + info[3]) * gridHeight - h - info[4];
		markRegion(Math.max(x / gridWidth, 0), Math.max(y / gridHeight, 0), Math.min((x + w - 1) / gridWidth, gridCountX - 1), Math.min((y + h - 1) / gridHeight, gridCountY - 1));
	}

	private void setCellData(final int gx, final int gy, final int tile, final int flags) {
		// Inside an object footprint the object's tile bits and type stay. The base tile and layer
		// are still stored so that removing the object can restore them.
		if (!isSpawned(gx, gy)) {
			setTileBits(gx, gy, tileCodes[tile]);
			setTypeBits(gx, gy, flags);
		}
		setTileIndex(gx, gy, tile);
		setLayerIndex(gx, gy, flags);
		markRegion(gx, gy, gx, gy);
	}

	private void markRegion(final int x1, final int y1, final int x2, final int y2) {
		if (renderer != null) {
			renderer.invalidate(x1, y1, x2, y2);
		}
	}

	private void clearSpriteInfo() {
		spriteIds = null;
		spriteInfo = null;
	}

	private void allocSpriteInfo(final int n) {
		spriteInfo = new byte[n][9];
	}

	/**
	 * Appends to the list and records the list number in the sprite.
	 */
	public final void addSprite(final int listIdx, final Sprite s) {
		final int k = spriteLists[listIdx].length;
		spriteLists[listIdx] = Sprite.resizeArray(spriteLists[listIdx], k, 1);
		s.listIndex = (byte)listIdx;
		spriteLists[listIdx][k] = s;
	}

	private void removeSpriteAt(final int listIdx, final int slot) {
		spriteLists[listIdx] = Sprite.resizeArray(spriteLists[listIdx], slot, -1);
	}

	public final void removeSprite(final int listIdx, final Sprite aSprite) {
		int i = spriteLists[listIdx].length;
		// Matches by identity, searching from the end, and removes one occurrence only.
		while (--i >= 0) {
			if (aSprite == spriteLists[listIdx][i]) {
				removeSpriteAt(listIdx, i);
				break;
			}
		}
	}

	private void initSpriteLists() {
		spriteLists = new Sprite[10][0];
	}

	// Moves the sprite by its velocity against the tiles and the sprites of the given lists.
	// Result bits: 1 blocked below, 64 blocked above, 2 blocked left, 4 blocked right.
	private int moveSprite(final Sprite s, final int[] layers, final boolean stop) {
		// Velocities and fine positions are in 1/64 pixel; the pixel values shifted left by 6 give
		// fine ones.
		int result = 0;
		if (s.velX == 0 && s.velY == 0) {
			return 0;
		}
		// The step stays within the current pixel, so no collision can change and the checks are
		// skipped.
		if (MathUtil.toPixel(s.fineX + s.velX) == s.x && MathUtil.toPixel(s.fineY + s.velY) == s.y) {
			s.advance();
			return 0;
		}
		int slope = 0;
		// While falling onto a slope, stop mode reports ground at once without moving. Otherwise
		// velY follows the slope from velX: kinds 1 and 2 are full steepness and kinds 3 and 4 are
		// half. For example, velX 64 with kind 3 gives velY -32.
		if (s.velY > 0 && (slope = snapToWall(s)) != 0) {
			if (stop) {
				return 1;
			}
			switch (slope) {
				case 1: {
					s.velY = -s.velX;
					break;
				}
				case 2: {
					s.velY = s.velX;
					break;
				}
				case 3: {
					s.velY = -s.velX >> 1;
					break;
				}
				case 4: {
					s.velY = s.velX >> 1;
					break;
				}
				default:
					break;
			}
		}
		final int vx = s.velX;
		final int vy = s.velY;
		// split the movement into steps no larger than the sprite's size
		final int steps = Math.max(Math.max(Math.abs(vx) / s.shape.getWidth(0), Math.abs(vy) / s.shape.getHeight(0)) + 64 - 1 >> 6, 1);
		final int stepX = vx / steps;
		final int stepY = vy / steps;
		int n = steps;
		while (--n >= 0) {
			final int startX = s.fineX;
			final int startY = s.fineY;
			final short px = s.x;
			final short py = s.y;
			// An axis counts as moving only if this step changes its pixel.
			int dirX = (stepX != 0 && MathUtil.toPixel(startX + stepX) != px) ? ((stepX > 0) ? 1 : -1) : 0;
			int dirY = (stepY != 0 && MathUtil.toPixel(startY + stepY) != py) ? ((stepY > 0) ? 1 : -1) : 0;
			s.moveBy(stepX, stepY);
			boolean blocked = false;
			while (true) {
				// Resolves overlaps one at a time, tiles first, then sprites in the given lists.
				// py, the pixel y before the step, decides whether one-way surfaces apply.
				final short[][] tiles = findTileHits(s, 0, py, 3, true, true);
				int ox = 0;
				int oy = 0;
				int frame = 0;
				Shape other = null;
				if (tiles.length > 0) {
					final short tx = tiles[0][0];
					final short ty = tiles[0][1];
					other = tileTypes[getTypeBits(tx, ty)];
					ox = tx * gridWidth;
					oy = ty * gridHeight;
					frame = getTileBits(tx, ty);
				}
				else {
					final byte[][] hits = findHitsAll(s, 0, py, layers, 0, 3, true, true);
					if (hits.length > 0) {
						final Sprite hit = spriteLists[hits[0][0]][hits[0][1]];
						other = hit.shape;
						ox = hit.x;
						oy = hit.y;
						frame = 0;
					}
				}
				if (other == null) {
					break;
				}
				blocked = true;
				final int overlapX;
				if (dirX == 0) {
					overlapX = 0;
				}
				else if (dirX > 0) {
					overlapX = s.x + s.shape.getRight(0) - (ox + other.getLeft(frame));
				}
				else {
					overlapX = ox + other.getRight(frame) - (s.x + s.shape.getLeft(0));
				}
				final int overlapY;
				if (dirY == 0) {
					overlapY = 0;
				}
				else if (dirY > 0) {
					overlapY = s.y + s.shape.getBottom(0) - (oy + other.getTop(frame));
				}
				else {
					overlapY = oy + other.getBottom(frame) - (s.y + s.shape.getTop(0));
				}
				if (dirX == 0) {
					// Shift binds looser than minus, so the pushed-back pixel coordinate as a
					// whole becomes fine units.
					s.setFinePosition(s.fineX, s.y - dirY * overlapY << 6);
					continue;
				}
				if (dirY == 0) {
					s.setFinePosition(s.x - dirX * overlapX << 6, s.fineY);
					continue;
				}
				// Cross-multiplied, this compares overlapX/|stepX| with overlapY/|stepY|. The axis
				// with the smaller ratio is pushed back, and the other coordinate slides along the
				// step line, clamped to the overlap. If sliding would pass the start coordinate,
				// that coordinate returns to the start and resolution ends.
				final int costX = Math.abs(stepY) * overlapX;
				final int costY = Math.abs(stepX) * overlapY;
				if (costX == costY) {
					s.setFinePosition(s.x - dirX * overlapX << 6, s.y - dirY * overlapY << 6);
					continue;
				}
				if (costX < costY) {
					final int newX = s.x - dirX * overlapX << 6;
					final int newY = GameUtil.clamp(s.fineY + stepY * (newX - s.fineX) / stepX, s.y - overlapY << 6, s.y + overlapY << 6);
					if (dirY == 0 || (dirY > 0 ? newY >= startY : newY <= startY)) {
						s.setFinePosition(newX, newY);
						continue;
					}
					s.setFinePosition(newX, startY);
				}
				else {
					final int newY = s.y - dirY * overlapY << 6;
					final int newX = GameUtil.clamp(s.fineX + stepX * (newY - s.fineY) / stepY, s.x - overlapX << 6, s.x + overlapX << 6);
					if (dirX == 0 || (dirX > 0 ? newX >= startX : newX <= startX)) {
						s.setFinePosition(newX, newY);
						continue;
					}
					s.setFinePosition(startX, newY);
				}
				break;
			}
			if (blocked) {
				final int saveX = s.fineX;
				final int saveY = s.fineY;
				final short curY = s.y;
				// Probes one pixel further on each blocked axis. A contact sets the result bit and
				// zeroes that direction, so no leftover velocity is retried on it. The position is
				// restored after each probe.
				if (dirY != 0) {
					s.moveBy(0, dirY * 64);
					if (!hasTileHit(s, 0, curY, 3, true) && !anyHit(s, 0, curY, layers, 0, 3, true)) {
						result &= ~0x41;
					}
					else {
						result |= ((dirY > 0) ? 0x1 : 0x40);
						dirY = 0;
					}
					s.setFinePosition(saveX, saveY);
				}
				if (dirX != 0) {
					s.moveBy(dirX * 64, 0);
					if (!hasTileHit(s, 0, curY, 3, true) && !anyHit(s, 0, curY, layers, 0, 3, true)) {
						result &= ~0x6;
					}
					else {
						result |= ((dirX > 0) ? 4 : 2);
						dirX = 0;
					}
					s.setFinePosition(saveX, saveY);
				}
			}
			if (stop && result != 0) {
				break;
			}
			// The part of this step that was not moved is retried recursively, and its contact
			// bits are merged in.
			s.velX = ((dirX == 0) ? 0 : (stepX - (s.fineX - startX)));
			s.velY = ((dirY == 0) ? 0 : (stepY - (s.fineY - startY)));
			result |= moveSprite(s, layers, stop);
			if (slope != 0) {
				// When the move started on a slope, this tries to drop up to one cell less a pixel
				// in stop mode. If nothing is hit, the sprite moves back up; a hit means it stays
				// on the ground below.
				if (moveSpriteWith(s, layers, true, 0, gridHeight - 1 << 6) == 0) {
					s.moveBy(0, -(gridHeight - 1) << 6);
				}
				else {
					result |= 0x1;
				}
			}
			else if (vy > 0 && (slope = snapToWall(s)) != 0) {
				result |= 0x1;
			}
			if (stop && result != 0) {
				break;
			}
		}
		if (stop && result != 0) {
			s.velX = 0;
			s.velY = 0;
		}
		else {
			// Without stop, the original velocity is kept on each axis that had no contact.
			s.velX = (result & 0x6) == 0x0 ? vx : 0;
			s.velY = (result & 0x41) == 0x0 ? vy : 0;
		}
		return result;
	}

	// Pushes the sprite up onto a slope tile under its left or right foot; returns the slope kind or 0.
	private final int snapToWall(final Sprite s) {
		// Only shapes whose frame 0 flags include any bit of 252 snap. The feet are the
		// bottom-left and bottom-right pixels, and the rows checked run from the one holding y-1
		// to the one holding y.
		if (!GameUtil.hasFlag(s.shape.flags[0], 252)) {
			return 0;
		}
		final int x = s.x + s.shape.getLeft(0);
		final int y = s.y + s.shape.getBottom(0);
		final int cx = x / gridWidth;
		final int cy = y / gridHeight;
		final int starty = (y - 1) / gridHeight;
		for (int r = starty, j = starty; r <= cy; ++r, j = r) {
			if (!GameUtil.inRect(cx, j, 0, 0, gridCountX, gridCountY)) {
				continue;
			}
			final int e = getTileBits(cx, j);
			final boolean solid = isSolid(cx, j);
			final int tileFlags = tileTypes[0].flags[e];
			if (solid) {
				if (!GameUtil.hasFlag(tileFlags, 52)) {
					continue;
				}
			}
			else if (!GameUtil.hasFlag(tileFlags, 72)) {
				continue;
			}
			// dx is the foot's offset from the cell's left edge and dy its depth below the cell
			// top. For example, dx 5 and dy 9 on a full slope lifts the sprite 4 pixels. Half
			// slopes compare with (dx+gridHeight)/2 or dx/2. For the left foot, a cell flagged by
			// isSolid must match 52, and any other cell must match 72.
			final int dx = x - cx * gridWidth;
			final int dy = y - j * gridHeight;
			if (GameUtil.hasFlag(tileFlags, 12) && dy >= dx) {
				s.setPosition(s.x, s.y - (dy - dx));
				return 2;
			}
			if (GameUtil.hasFlag(tileFlags, 80) && dy >= dx + gridHeight >> 1) {
				s.setPosition(s.x, s.y - (dy - (dx + gridHeight >> 1)));
				return 4;
			}
			if (GameUtil.hasFlag(tileFlags, 160) && dy >= dx >> 1) {
				s.setPosition(s.x, s.y - (dy - (dx >> 1)));
				return 4;
			}
		}
		// The right foot mirrors the left: dx2 is measured from the cell's right edge, the 52 and
		// 72 tests swap, and kinds 1 and 3 are returned in place of 2 and 4.
		final int x2 = x + (s.shape.getWidth(0) - 1);
		final int cx2 = x2 / gridWidth;
		for (int r2 = starty, j2 = starty; r2 <= cy; ++r2, j2 = r2) {
			if (!GameUtil.inRect(cx2, j2, 0, 0, gridCountX, gridCountY)) {
				continue;
			}
			final int e2 = getTileBits(cx2, j2);
			final int tileFlags2 = tileTypes[0].flags[e2];
			final boolean solid2 = isSolid(cx2, j2);
			if (solid2) {
				if (!GameUtil.hasFlag(tileFlags2, 72)) {
					continue;
				}
			}
			else if (!GameUtil.hasFlag(tileFlags2, 52)) {
				continue;
			}
			final int dx2 = (cx2 + 1) * gridWidth - 1 - x2;
			final int dy2 = y - j2 * gridHeight;
			if (GameUtil.hasFlag(tileFlags2, 12) && dy2 >= dx2) {
				s.setPosition(s.x, s.y - (dy2 - dx2));
				return 1;
			}
			if (GameUtil.hasFlag(tileFlags2, 80) && dy2 >= dx2 + gridHeight >> 1) {
				s.setPosition(s.x, s.y - (dy2 - (dx2 + gridHeight >> 1)));
				return 3;
			}
			if (GameUtil.hasFlag(tileFlags2, 160) && dy2 >= dx2 >> 1) {
				s.setPosition(s.x, s.y - (dy2 - (dx2 >> 1)));
				return 3;
			}
		}
		return 0;
	}

	/**
	 * Runs moveSprite, then puts back the chosen velocity components that it changed.
	 */
	public final int moveSpriteKeep(final Sprite s, final int[] array, final boolean stop, final boolean kX, final boolean kY) {
		final int vx = s.velX;
		final int vy = s.velY;
		final int moved = moveSprite(s, array, stop);
		if (kX) {
			s.velX = vx;
		}
		if (kY) {
			s.velY = vy;
		}
		return moved;
	}

	/**
	 * Moves with a temporary velocity (g, h), then restores the original velocity whatever the
	 * result.
	 */
	private int moveSpriteWith(final Sprite s, final int[] array, final boolean b, final int g, final int h) {
		final int vx = s.velX;
		final int vy = s.velY;
		s.velX = g;
		s.velY = h;
		final int moved = moveSprite(s, array, b);
		s.velX = vx;
		s.velY = vy;
		return moved;
	}

	public static boolean overlapsSprite(final Sprite s1, final int a1, final Sprite s2, final int a2, final boolean b) {
		// Frames outside either shape's frame count never collide.
		return a1 < s1.shape.frameCount && a2 < s2.shape.frameCount && Sprite.collides(s1, a1, s2, a2, b);
	}

	public final byte[] findHits(final Sprite sprite, final int frame1, final Sprite[] list, final int frame2, final int flags, final boolean filter, final boolean firstOnly) {
		byte[] result = new byte[0];
		if (frame1 >= sprite.shape.frameCount) {
			return result;
		}
		// Scans from the end and inserts each hit at slot 0, so the indexes come out ascending.
		// When filter is set, only targets whose frame flags share a bit with flags are tested.
		byte k = (byte)list.length;
    	while (--k >= 0) {
			if (sprite != list[k] && (!filter || (list[k].shape.flags[frame2] & flags) != 0x0) && overlapsSprite(sprite, frame1, list[k], frame2, filter)) {
				result = GameUtil.resizeArray(result, 0, 1);
				result[0] = k;
				if (firstOnly) {
					break;
				}
			}
		}
		return result;
	}

	private byte[] findHitsIn(final Sprite sprite, final int frame1, final int posY, final Sprite[] list, final int frame2, final int mask, final boolean foot, final boolean firstOnly) {
		byte[] ret = new byte[0];
		if (frame1 >= sprite.shape.frameCount) {
			return ret;
		}
		// In foot mode, a sprite whose own frame lacks the mask hits nothing. A target flagged 0x2
		// counts only if the sprite's bottom at posY is at or above the target's top. For example,
		// posY 100 with bottom offset 16 gives 116, so a top at 120 counts and a top at 110 does
		// not.
		if (foot && (sprite.shape.flags[frame1] & mask) == 0x0) {
			return ret;
		}
		byte k = (byte)list.length;
    	while (--k >= 0) {
			if (sprite == list[k]) {
				continue;
			}
			if ((list[k].shape.flags[frame2] & mask) == 0x0) {
				continue;
			}
			if (foot && (list[k].shape.flags[frame2] & 0x2) != 0x0) {
				if (posY + sprite.shape.getBottom(frame1) > list[k].y + list[k].shape.getTop(frame2)) {
					continue;
				}
			}
			if (overlapsSprite(sprite, frame1, list[k], frame2, foot)) {
				ret = GameUtil.resizeArray(ret, 0, 1);
				ret[0] = k;
				if (firstOnly) {
					break;
				}
			}
		}
		return ret;
	}

	private boolean anyHit(final Sprite s, final int frame1, final int posy, final int[] layers, final int frame2, final int mask, final boolean foot) {
		// Null layers means no sprite lists are checked.
		if (layers == null) {
			return false;
		}
		int i = layers.length;
    	while (--i >= 0) {
			if (findHitsIn(s, frame1, posy, spriteLists[layers[i]], frame2, mask, foot, true).length > 0) {
				return true;
			}
		}
		return false;
	}

	private byte[][] findHitsAll(final Sprite sprite, final int frame1, final int posY, final int[] layers, final int frame2, final int mask, final boolean foot, final boolean firstOnly) {
		byte[][] result = new byte[0][];
		if (layers == null) {
			return result;
		}
		int i = layers.length;
		while (--i >= 0) {
			final byte[] hits = findHitsIn(sprite, frame1, posY, spriteLists[layers[i]], frame2, mask, foot, firstOnly);
			if (hits.length > 0) {
				result = GameUtil.resizeArray(result, result.length, hits.length);
				int k = hits.length;
    			while (--k >= 0) {
					// Each hit becomes {list number, slot}; firstOnly returns after the first list
					// that has any hit.
					result[result.length - k - 1] = new byte[] { (byte)layers[i], hits[k] };
				}
				if (firstOnly) {
					return result;
				}
			}
		}
		return result;
	}

	private short[][] findTileHits(final Sprite s, final int frame1, final int posy, final int mask, final boolean foot, final boolean firstOnly) {
		short[][] a = new short[0][];
		if (frame1 >= s.shape.frameCount) {
			return a;
		}
		if (foot && (s.shape.flags[frame1] & mask) == 0x0) {
			return a;
		}
		// The sprite's box becomes a cell range clamped to the grid. Each cell is tested by its
		// tile bits' flags against mask and by the one-way rule for flag 0x2, then by shape
		// collision with the shape from the cell's type. Hits are returned as {cellX, cellY}.
		final int x1 = s.x + s.shape.getLeft(frame1);
		final int y1 = s.y + s.shape.getTop(frame1);
		final int cx1 = x1 / gridWidth;
		final int cy1 = y1 / gridHeight;
		final int cx2 = (x1 + s.shape.getWidth(frame1) - 1) / gridWidth;
		final int cy2 = (y1 + s.shape.getHeight(frame1) - 1) / gridHeight;
		final int cx3 = (cx1 < 0) ? 0 : cx1;
		final int cx4 = (cx2 >= gridCountX) ? (gridCountX - 1) : cx2;
		final int cy3 = (cy1 < 0) ? 0 : cy1;
		final int cy4 = (cy2 >= gridCountY) ? (gridCountY - 1) : cy2;
		final int x2 = cx3 * gridWidth;
		final int y2 = cy3 * gridHeight;
		int j = cy3;
		int py = y2;
    	while (j <= cy4) {
			int m = cx3;
			int px = x2;
    		while(m <= cx4) {
				final int tile = getTileBits(m, j);
				if ((tileTypes[0].flags[tile] & mask) != 0x0 && (!foot || (tileTypes[0].flags[tile] & 0x2) == 0x0 || posy + s.shape.getBottom(0) <= py + tileTypes[getTypeBits(m, j)].getTop(tile)) && Sprite.collidesShape(s, frame1, tileTypes[getTypeBits(m, j)], tile, px, py, foot)) {
					a = GameUtil.resizeArray(a, 0, 1);
					a[0] = new short[2];
					a[0][0] = (short)m;
					a[0][1] = (short)j;
					if (firstOnly) {
						return a;
					}
				}
				px += gridWidth;
				++m;
			}
			py += gridHeight;
			++j;
		}
		return a;
	}

	private boolean hasTileHit(final Sprite s, final int frame1, final int posy, final int mask, final boolean foot) {
		return findTileHits(s, frame1, posy, mask, foot, true).length > 0;
	}

	public TileMap() {
		// /gameconfig holds a count byte and that many 8-byte records (an int and four bytes) for
		// tileTypes[0]. Next come the configIndex count and bytes, then the group count and sizes;
		// sizes 3, 5 and 2 give offsets 0, 3 and 8.
		final byte[] dat = GameUtil.loadResource("/gameconfig");
		final int constCount = dat[0] & 0xFF;
		(tileTypes = new Shape[8])[0] = new Shape();
		int k = 1;
		for (int j = 0; j < constCount; ++j) {
			tileTypes[0].addEntry(GameUtil.readInt(dat, k), new byte[] { dat[k + 4], dat[k + 5], dat[k + 6], dat[k + 7] });
			k += 8;
		}
		configIndex = new short[dat[k++] & 0xFF];
		for (int n = 0; n < configIndex.length; ++n) {
			configIndex[n] = (short)(dat[k++] & 0xFF);
		}
		tileOffsets = new short[dat[k++] & 0xFF];
		int i2 = 0;
		for (int i3 = 0; i3 < tileOffsets.length; ++i3) {
			TileMap.tileOffsets[i3] = (short)i2;
			i2 += (dat[k++] & 0xFF);
		}
		// The lists exist before any map loads, so paint and addSprite can run early.
		initSpriteLists();
	}
}
