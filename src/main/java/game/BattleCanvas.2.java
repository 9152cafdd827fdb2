package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;

public class BattleCanvas extends FullCanvas implements Runnable {
   public long lastTime;
   public long frameTime;
   public StringBuffer message = null;
   public Graphics g;
   public DirectGraphics dg;
   public int frameCount = 0;
   public byte stateFlag;
   public byte[] byteData;
   public byte[] scratch;
   public StringBuffer[] texts;
   public short[] shortData;
   public static StringBuffer[] sharedTexts;
   public int phase;
   public int pending;
   public int step;
   public int[] intData;
   public int scrollX;
   public int scrollY;
   public int tileCols;
   public int tileRows;
   public int viewWidth;
   public int viewHeight;
   public int mapWidth;
   public int mapHeight;
   public int mapPixelWidth;
   public int mapPixelHeight;
   public int mapSize;
   public byte[] blockTiles;
   public byte[] tileData;
   public byte[] tileAttributes;
   public int blockRowStride;
   public int rowStride;
   public byte[] tilePixels;
   public short[] frameBuffer;
   public short[] palette;
   public short[] tileCache;
   public int cachedTile;
   public StringBuffer loadedTileSet = null;
   public StringBuffer loadedMap = null;
   public int loadStage = 100;
   public int score = 0;
   public int textBank = 4;
   public int level = 0;
   public int[] levelResources;
   public int[] altSpriteTable;
   public int lastStep = 0;
   public boolean levelLoaded = false;
   public int state;
   public int currentMode;
   public int stepLimit = 0;
   public int pendingEvent;
   public int[] actorData;
   public byte[] counters;
   public int activeBank = 0;
   public int actionDelay = 0;
   public int[] workData;
   public int cursor;
   public int[] cellCoords;
   public int[] limits;
   public int[] frameTableD;
   public int[] frameTableS;
   public int[] frameTableX;
   public int[] frameTableR;
   public int[] frameTableL;
   public int[] frameTableE;
   public int[] actionCodes;
   public int[] blockIds;
   public int[] actorData2;
   public byte[] bossData;
   public short[] anchorX;
   public short[] anchorY;
   public short[] anchorWidth;
   public short[] anchorHeight;
   public byte[] blockKind;
   public byte[] blockAttr;
   public byte[] blockLink;
   public byte[] animFrames;
   public byte[] animTimers;
   public short[] blockTimer;
   public short[] blockPhase;
   public byte[] blockExtra;
   public byte[] blockCount;
   public byte entityCount;
   public short[] entityX;
   public short[] entityY;
   public short[] cooldown;
   public short[] aggro;
   public byte[] entityType;
   public byte[] entityFlags;
   public byte[] entityExtra;
   public byte[] animState;
   public byte[] actionParams;
   public short[] menuX;
   public short[] entityState;
   public byte[] cursorData;
   public byte[] cursorState;
   public byte[] activeIds;
   public int[] stageTable;
   public int[] levelSizes;
   public byte energy = 0;
   public byte keyMode = 0;
   public long timerStart = -1L;
   public long holdStart = -1L;
   public long delayStart = -1L;
   public long deadline = -1L;
   public StringBuffer[][] labelTable;
   public byte canvasState = 1;
   public byte targetCanvasState = 1;

   public void loadPage(StringBuffer name, int offset) {
      InputStream stream = getResource(name.toString());
      skipBytes(stream, offset);
      this.mapWidth = readByte(stream);
      this.mapHeight = readByte(stream);
      this.mapSize = this.mapWidth * this.mapHeight;
      this.tileData = new byte[this.mapSize];
      readBytes(stream, this.tileData, 0, this.mapSize);
      this.loadLevel(stream, 0);
      closeStream(stream);
      // Each map cell is a 4x4 block of 8-pixel tiles, so one cell is 32 pixels; a 10x6 map is
      // 320x192 pixels.
      this.mapPixelWidth = this.mapWidth * 4 * 8;
      this.mapPixelHeight = this.mapHeight * 4 * 8;
      this.scrollX = 0;
      this.scrollY = 0;
   }

   // Loads the tile set and the map in stages; returns the progress reached (20, 40, 100).
   public int stepLoad(StringBuffer tileSetName, StringBuffer mapName, int offset) {
      // Comparing by content means a repeat request for the same pair finishes at once without
      // reloading or resetting loadStage.
      if(this.loadedTileSet != null && this.loadedMap != null && tileSetName.toString().compareTo(this.loadedTileSet.toString()) == 0 && mapName.toString().compareTo(this.loadedMap.toString()) == 0) {
         return 100;
      } else {
         // Stage 100 means idle or finished, so a new request restarts from the tile set and frees
         // the previous buffers first.
         if(this.loadStage == 100) {
            this.releaseBuffers();
            this.tilePixels = new byte[4096];
            this.tileCache = new short[64];
            this.cachedTile = -1;
            this.palette = new short[256];
            InputStream stream = getResource(tileSetName.toString());

            // The palette is 256 16-bit colours, addressed by bank (high nibble) plus pixel value
            // (low nibble).
            for(int i = 0; i < 256; ++i) {
               this.palette[i] = readShort(stream);
            }

            // The stored count is one less than the number of tiles, so a stored 0 means one tile;
            // at 32 bytes each, 128 tiles fill the 4096-byte pixel buffer.
            int tileCount = readByte(stream);
            ++tileCount;
            int byteCount = tileCount * 32;

            for(int i = 0; i < byteCount; ++i) {
               this.tilePixels[i] = readByte(stream);
            }

            closeStream(stream);
            this.loadStage = 20;
            return this.loadStage;
         } else {
            if(this.loadStage == 20) {
               InputStream stream = getResource(mapName.toString());
               skipBytes(stream, offset);
               int blocks = readByte(stream);
               // Block count is read as an unsigned byte; each block is a 4x4 grid of tile
               // indices, 16 bytes.
               if(blocks < 0) {
                  blocks += 256;
               }

               this.blockTiles = new byte[blocks * 4 * 4];

               for(int i = 0; i < blocks; ++i) {
                  readBytes(stream, this.blockTiles, i * 4 * 4, 16);
               }

               // As with the tile set, the stored attribute count is one less than the real count.
               int tileCount = unsignedByte(readByte(stream)) + 1;
               this.tileAttributes = new byte[tileCount];
               readBytes(stream, this.tileAttributes, 0, tileCount);
               closeStream(stream);
               this.loadStage = 40;
               return this.loadStage;
            } else {
               // The loaded names are recorded only once both files are read, so the early return
               // above is never taken for a half-loaded pair.
               this.loadedTileSet = tileSetName;
               this.loadedMap = mapName;
               this.initMap();
               this.loadStage = 100;
               return this.loadStage;
            }
         }
      }
   }

   public void setScrollPos(int x, int y) {
      // The view is 96x53 pixels; subtracting 48 and 43 places the target point horizontally
      // centred and 43 pixels below the top edge.
      x -= 48;
      y -= 43;
      // The map is split into a left and a right half at mapPixelWidth/2, and the view is clamped
      // inside whichever half x falls in, so it never shows both halves at once.
      if(x > this.mapPixelWidth >> 1) {
         if(x > this.mapPixelWidth - 96) {
            x = this.mapPixelWidth - 96;
         }
      } else {
         if(x > (this.mapPixelWidth >> 1) - 96) {
            x = (this.mapPixelWidth >> 1) - 96;
         }

         if(x < 0) {
            x = 0;
         }
      }

      if(y > this.mapPixelHeight - 53) {
         y = this.mapPixelHeight - 53;
      }

      if(y < 0) {
         y = 0;
      }

      this.scrollX = x;
      this.scrollY = y;
      this.redrawVisible();
   }

   public boolean scrollBy(int x, int y, int stepX, int stepY) {
      int targetX = x - 48;
      // A target just right of the midpoint would otherwise clamp into the left half; forcing it
      // one pixel past the midpoint keeps the view in the right half.
      if(x > this.mapPixelWidth >> 1 && targetX <= this.mapPixelWidth >> 1) {
         targetX = (this.mapPixelWidth >> 1) + 1;
      }

      // 26 + 17 equals the 43 offset used by setScrollPos.
      return this.scrollTowards(targetX, y - 26 - 17, stepX, stepY);
   }

   public boolean scrollTowards(int x, int y, int stepX, int stepY) {
      boolean moved = true;
      if(x > this.mapPixelWidth >> 1) {
         if(x > this.mapPixelWidth - 96) {
            x = this.mapPixelWidth - 96;
         }
      } else {
         if(x < 0) {
            x = 0;
         }

         if(x > (this.mapPixelWidth >> 1) - 96) {
            x = (this.mapPixelWidth >> 1) - 96;
         }
      }

      if(y < 0) {
         y = 0;
      }

      if(y > this.mapPixelHeight - 53) {
         y = this.mapPixelHeight - 53;
      }

      // moved reports false only when the view was already at the clamped target; smaller steps
      // still report true while approaching it.
      if(this.scrollX == x && this.scrollY == y) {
         moved = false;
      }

      int columnX;
      // Movement is limited to stepX/stepY per call; only the newly exposed edge column and row
      // are redrawn: at x+96 or y+53 when moving forward, at x or y when moving back.
      if(this.scrollX <= x) {
         if(this.scrollX + stepX < x) {
            x = this.scrollX + stepX;
         }

         columnX = x + 96;
      } else {
         if(this.scrollX - stepX > x) {
            x = this.scrollX - stepX;
         }

         columnX = x;
      }

      this.scrollX = x;
      int rowY;
      if(this.scrollY <= y) {
         if(this.scrollY + stepY < y) {
            y = this.scrollY + stepY;
         }

         rowY = y + 53;
      } else {
         if(this.scrollY - stepY > y) {
            y = this.scrollY - stepY;
         }

         rowY = y;
      }

      this.scrollY = y;
      this.drawTileColumn(columnX, this.scrollY);
      this.drawTileRow(this.scrollX, rowY, -1);
      return moved;
   }

   public void redrawVisible() {
      for(int i = 0; i < this.tileRows; ++i) {
         // Tile rows are 8 pixels apart, so this repaints the whole wrapped buffer from the
         // current scroll position.
         this.drawTileRow(this.scrollX, this.scrollY + (i << 3), -1);
      }

   }

   public void drawTileColumn(int x, int y) {
      if(x < 0) {
         x = -x;
      }

      if(y < 0) {
         y = -y;
      }

      if(x >= this.mapPixelWidth) {
         x = this.mapPixelWidth - 1;
      }

      int tileX;
      // Buffer column and row wrap modulo tileCols and tileRows, so the frame buffer is a ring of
      // tiles indexed by map tile position.
      int column = (tileX = x >> 3) % this.tileCols;
      int tileY;
      int row = (tileY = y >> 3) % this.tileRows;
      int subX = tileX & 3;
      int subY = tileY & 3;
      // tileData holds one block number per 4x4 cell; subX/subY select the tile within that
      // block's 16 entries.
      int blockIndex = (tileX >> 2) + (tileY >> 2) * this.mapWidth;
      int block = this.tileData[blockIndex];
      if(block < 0) {
         block += 256;
      }

      int tileIndex = (block << 4) + subX + (subY << 2);
      // Drawing stops at the map's bottom edge or after a full buffer height, whichever is fewer.
      int count = this.mapPixelHeight - 1 - y >> 3;
      if(count >= this.tileRows) {
         count = this.tileRows;
      }

      for(int i = 0; i < count; ++i) {
         this.drawBlock(column, row, this.blockTiles[tileIndex]);
         ++row;
         if(row == this.tileRows) {
            row = 0;
         }

         // Crossing into the next 4x4 block moves one map row down, mapWidth cells later.
         if(++subY == 4) {
            blockIndex += this.mapWidth;
            subY = 0;
            int nextBlock = this.tileData[blockIndex];
            if(nextBlock < 0) {
               nextBlock += 256;
            }

            tileIndex = (nextBlock << 4) + subX + (subY << 2);
         } else {
            tileIndex += 4;
         }
      }

   }

   public void drawTileRow(int x, int y, int limit) {
      if(x < 0) {
         x = -x;
      }

      if(y < 0) {
         y = -y;
      }

      if(y >= this.mapPixelHeight) {
         y = this.mapPixelHeight - 1;
      }

      int tileX;
      int column = (tileX = x >> 3) % this.tileCols;
      int tileY;
      int row = (tileY = y >> 3) % this.tileRows;
      int subX = tileX & 3;
      int subYOffset = (tileY & 3) << 2;
      int blockIndex = (tileX >> 2) + (tileY >> 2) * this.mapWidth;
      int block = this.tileData[blockIndex];
      if(block < 0) {
         block += 256;
      }

      int tileIndex = (block << 4) + subX + subYOffset;
      int count;
      if(limit == -1) {
         // A limit of -1 draws to the map's right edge, at most one buffer width; any other value
         // is used as the tile count.
         count = this.mapPixelWidth - 1 - x >> 3;
         if(count >= this.tileCols) {
            count = this.tileCols;
         }
      } else {
         count = limit;
      }

      for(int i = 0; i < count; ++i) {
         this.drawBlock(column, row, this.blockTiles[tileIndex]);
         ++column;
         if(column == this.tileCols) {
            column = 0;
         }

         if(++subX == 4) {
            ++blockIndex;
            subX = 0;
            int nextBlock = this.tileData[blockIndex];
            if(nextBlock < 0) {
               nextBlock += 256;
            }

            tileIndex = (nextBlock << 4) + subX + subYOffset;
         } else {
            ++tileIndex;
         }
      }

   }

   public void drawBlock(int column, int row, int tile) {
      if(tile < 0) {
         tile += 256;
      }

      // Decode the tile's 4-bit pixels through its palette bank into the 8x8 cache.
      if(this.cachedTile != tile) {
         // Each tile is 32 bytes: 64 pixels at two 4-bit pixels per byte, low nibble first. Tile 3
         // starts at byte 96.
         int source = tile << 5;
         // The high nibble of the tile's attribute picks one of sixteen 16-colour palette banks;
         // an attribute of 0x35 gives bank 0x30, so colours 48 to 63.
         int bank = unsignedByte(this.tileAttributes[tile]) & 240;

         // The loop body writes eight pixels (one tile row) from four source bytes, so the
         // header's ++i runs eight times per row and i covers 0..63.
         for(int i = 0; i < 64; ++i) {
            int color = bank | this.tilePixels[source] & 15;
            this.tileCache[i] = this.palette[color];
            ++i;
            color = bank | this.tilePixels[source] >> 4 & 15;
            this.tileCache[i] = this.palette[color];
            ++source;
            ++i;
            color = bank | this.tilePixels[source] & 15;
            this.tileCache[i] = this.palette[color];
            ++i;
            color = bank | this.tilePixels[source] >> 4 & 15;
            this.tileCache[i] = this.palette[color];
            ++source;
            ++i;
            color = bank | this.tilePixels[source] & 15;
            this.tileCache[i] = this.palette[color];
            ++i;
            color = bank | this.tilePixels[source] >> 4 & 15;
            this.tileCache[i] = this.palette[color];
            ++source;
            ++i;
            color = bank | this.tilePixels[source] & 15;
            this.tileCache[i] = this.palette[color];
            ++i;
            color = bank | this.tilePixels[source] >> 4 & 15;
            this.tileCache[i] = this.palette[color];
            ++source;
         }

         this.cachedTile = tile;
      }

      int offset = 0;
      // blockRowStride is the frame-buffer offset of one tile row (8 pixel rows); the eight copies
      // below step by rowStride, one pixel row each.
      int target = (column << 3) + row * this.blockRowStride;
      System.arraycopy(this.tileCache, offset, this.frameBuffer, target, 8);
      offset += 8;
      target += this.rowStride;
      System.arraycopy(this.tileCache, offset, this.frameBuffer, target, 8);
      offset += 8;
      target += this.rowStride;
      System.arraycopy(this.tileCache, offset, this.frameBuffer, target, 8);
      offset += 8;
      target += this.rowStride;
      System.arraycopy(this.tileCache, offset, this.frameBuffer, target, 8);
      offset += 8;
      target += this.rowStride;
      System.arraycopy(this.tileCache, offset, this.frameBuffer, target, 8);
      offset += 8;
      target += this.rowStride;
      System.arraycopy(this.tileCache, offset, this.frameBuffer, target, 8);
      offset += 8;
      target += this.rowStride;
      System.arraycopy(this.tileCache, offset, this.frameBuffer, target, 8);
      offset += 8;
      target += this.rowStride;
      System.arraycopy(this.tileCache, offset, this.frameBuffer, target, 8);
   }

   // The frame buffer wraps around, so the 96x53 view is drawn in up to four pieces.
   public void paintViewport() {
      int startX = this.scrollX % this.viewWidth;
      int startY = this.scrollY % this.viewHeight;
      int width = this.viewWidth;
      int height = this.viewHeight;
      int wrapWidth = 0;
      int columnOffset = startX;
      int rowOffset = startY * this.viewWidth;
      // The first piece runs from the scroll offset to the buffer's right and bottom edges; the
      // leftover width and height wrap to column 0 and row 0.
      int firstWidth = width - startX;
      if(firstWidth > 96) {
         firstWidth = 96;
      }

      int firstHeight = height - (startY + 1);
      if(firstHeight > 53) {
         firstHeight = 53;
      }

      this.dg.drawPixels(this.frameBuffer, false, columnOffset + rowOffset, this.viewWidth, 0, 0, firstWidth, firstHeight, 0, 444);
      if(firstWidth < 96) {
         wrapWidth = 96 - firstWidth;
         this.dg.drawPixels(this.frameBuffer, false, rowOffset, this.viewWidth, firstWidth, 0, wrapWidth, firstHeight, 0, 444);
      }

      if(firstHeight < 53) {
         int wrapHeight = 53 - firstHeight;
         this.dg.drawPixels(this.frameBuffer, false, columnOffset, this.viewWidth, 0, firstHeight, firstWidth, wrapHeight, 0, 444);
         if(firstWidth < 96) {
            this.dg.drawPixels(this.frameBuffer, false, 0, this.viewWidth, firstWidth, firstHeight, wrapWidth, wrapHeight, 0, 444);
         }
      }

   }

   public void initLevel(int level) {
      this.levelLoaded = true;
      this.actorData2 = new int[20];
      InputStream stream = getResource("D10");
      this.altSpriteTable = new int[35];
      readInts(stream, this.altSpriteTable, 0, 35);
      this.blockIds = new int[15];
      readInts(stream, this.blockIds, 0, 15);
      this.limits = new int[148];
      readInts(stream, this.limits, 0, 148);
      this.frameTableD = new int[148];
      readInts(stream, this.frameTableD, 0, 148);
      this.frameTableS = new int[28];
      readInts(stream, this.frameTableS, 0, 28);
      this.frameTableX = new int[148];
      readInts(stream, this.frameTableX, 0, 148);
      this.frameTableR = new int[260];
      readInts(stream, this.frameTableR, 0, 260);
      this.frameTableL = new int[16];
      readInts(stream, this.frameTableL, 0, 16);
      this.frameTableE = new int[6];
      readInts(stream, this.frameTableE, 0, 6);
      this.actionCodes = new int[2];
      readInts(stream, this.actionCodes, 0, 2);
      this.cursorState = new byte[68];
      readBytes(stream, this.cursorState, 0, 68);
      this.stageTable = new int[28];
      readInts(stream, this.stageTable, 0, 28);
      this.levelSizes = new int[49];
      readInts(stream, this.levelSizes, 0, 49);
      closeStream(stream);
      this.score = 0;
      this.actorData = new int[30];
      this.counters = new byte[12];
      this.workData = new int[96];
      this.cellCoords = new int[5];
      this.level = level;
      this.currentMode = 0;
      this.state = 0;
      // stageTable has four entries per level and levelSizes seven; entry 2 of a level's sizes is
      // the step limit.
      this.pendingEvent = this.stageTable[(level << 2) + 1] - 1;
      this.lastStep = 0;
      this.stepLimit = this.levelSizes[level * 7 + 2];
      this.targetCanvasState = 0;
   }

   public void release(boolean keepState) {
      this.levelLoaded = false;
      // reset runs before the arrays are cleared because it still reads actorData, counters and
      // levelSizes.
      this.reset(0, keepState);
      this.clearImages();
      this.clearText(this.textBank);
      this.actorData = null;
      this.workData = null;
      this.actorData2 = null;
      this.actionCodes = null;
      this.frameTableE = null;
      this.frameTableL = null;
      this.frameTableR = null;
      this.frameTableX = null;
      this.frameTableS = null;
      this.frameTableD = null;
      this.limits = null;
      this.levelSizes = null;
      this.stageTable = null;
      this.cellCoords = null;
      this.blockIds = null;
      this.altSpriteTable = null;
      this.aggro = null;
      this.cooldown = null;
      this.entityState = null;
      this.menuX = null;
      this.entityY = null;
      this.entityX = null;
      this.blockPhase = null;
      this.blockTimer = null;
      this.anchorHeight = null;
      this.anchorWidth = null;
      this.anchorY = null;
      this.anchorX = null;
      this.counters = null;
      this.cursorState = null;
      this.bossData = null;
      this.blockExtra = null;
      this.cursorData = null;
      this.activeIds = null;
      this.actionParams = null;
      this.animState = null;
      this.entityExtra = null;
      this.entityFlags = null;
      this.entityType = null;
      this.blockCount = null;
      this.animTimers = null;
      this.animFrames = null;
      this.blockLink = null;
      this.blockAttr = null;
      this.blockKind = null;
      this.score = 0;
      this.stepLimit = 0;
      System.gc();
      // Without keepState the canvas moves straight to state 14 rather than waiting for a later
      // transition.
      if(!keepState) {
         this.targetCanvasState = 14;
         this.canvasState = this.targetCanvasState;
      }

   }

   public void reset(int mode, boolean resetText) {
      this.activeBank = 0;
      if(mode != 0) {
         // A non-zero mode restores the values kept in the second half of actorData and counters;
         // mode 0 starts from fresh defaults.
         this.energy = this.keyMode;
         this.actorData[25] = this.actorData[26];
         this.actorData[10] = this.actorData[11];
         this.actorData[12] = this.actorData[13];
         this.counters[1] = this.counters[7];
         this.counters[4] = this.counters[9];
         this.counters[3] = this.counters[8];
         this.counters[2] = this.counters[10];
         this.counters[0] = this.counters[6];
         this.counters[5] = this.counters[11];
      } else {
         this.energy = 0;
         this.actorData[25] = 3;
         this.actorData[10] = 5;
         this.actorData[12] = this.levelSizes[this.level * 7 + 4];
         this.counters[1] = this.counters[4] = this.counters[3] = this.counters[2] = this.counters[0] = this.counters[5] = 0;
      }

      this.pending = 0;
      this.step = 0;
      this.phase = 0;
      this.pendingEvent = 0;
      if(resetText) {
         this.setText(null, this.getText(0));
      }

      this.currentMode = mode;
      this.deadline = -1L;
      this.delayStart = -1L;
      this.holdStart = -1L;
      this.timerStart = -1L;
      this.stepLimit = 0;
      this.actionDelay = 0;
      // The step limit is reloaded from the level table after being cleared.
      this.stepLimit = this.levelSizes[this.level * 7 + 2];
   }

   public void restoreState(int mode) {
      InputStream stream = getResource(new StringBuffer("D").append(this.levelResources[this.level * 5]).toString());
      skipBytes(stream, this.levelResources[this.level * 5 + 1]);
      // Skips the map header and cells: width times height bytes, the same layout loadPage reads.
      skipBytes(stream, readByte(stream) * readByte(stream));
      this.currentMode = mode;
      // Mode 0 needs no carried-over entities, so the save arrays are dropped; for other modes
      // they must already be sized to hold every flagged entity.
      if(mode == 0) {
         this.blockPhase = null;
         this.blockTimer = null;
         this.anchorHeight = null;
         this.anchorWidth = null;
         this.anchorY = null;
         this.anchorX = null;
         this.blockCount = null;
         this.blockExtra = null;
         this.animTimers = null;
         this.animFrames = null;
         this.blockLink = null;
         this.blockAttr = null;
         this.blockKind = null;
      }

      // Keep the entities flagged with bit 2 so they survive reloading the level.
      int saved = 0;
      if(mode > 0) {
         for(int i = 0; i < this.entityCount; ++i) {
            if((this.entityFlags[i] & 2) != 0) {
               this.anchorX[saved] = this.entityX[i];
               this.anchorY[saved] = this.entityY[i];
               this.anchorWidth[saved] = this.cooldown[i];
               this.anchorHeight[saved] = this.aggro[i];
               this.blockKind[saved] = this.entityType[i];
               this.blockAttr[saved] = this.entityFlags[i];
               this.blockLink[saved] = this.entityExtra[i];
               this.animFrames[saved] = this.animState[i];
               this.animTimers[saved] = this.actionParams[i];
               this.blockTimer[saved] = this.menuX[i];
               this.blockPhase[saved] = this.entityState[i];
               this.blockCount[saved] = this.cursorData[i];
               ++saved;
            }
         }
      }

      // The old entity arrays are dropped before loadLevel builds new ones so both sets are not
      // held in memory at once.
      this.entityX = null;
      this.entityY = null;
      this.cooldown = null;
      this.aggro = null;
      this.entityType = null;
      this.entityFlags = null;
      this.entityExtra = null;
      this.animState = null;
      this.actionParams = null;
      this.menuX = null;
      this.entityState = null;
      this.activeIds = null;
      this.cursorData = null;
      this.bossData = null;
      this.loadLevel(stream, mode);
      if(mode > 0) {
         int restored = 0;

         // Saved records are matched to flagged entities by order; restored advances for every
         // flagged entity, including skipped ones, to keep that order aligned.
         for(int i = 0; i < this.entityCount; ++i) {
            int wasSaved = 0;
            if((this.entityFlags[i] & 2) != 0) {
               wasSaved = 1;
               if(this.entityType[i] == 29 && this.blockCount[restored] == -1) {
                  ++restored;
                  continue;
               }

               if(this.entityType[i] != 10) {
                  // Types 10 and 24 to 29 keep the position, timers and state just loaded; only
                  // their type, flags and remaining fields come from the saved record.
                  if(24 > this.entityType[i] || this.entityType[i] > 29) {
                     this.entityX[i] = this.anchorX[restored];
                     this.entityY[i] = this.anchorY[restored];
                     this.actionParams[i] = this.animTimers[restored];
                     this.menuX[i] = this.blockTimer[restored];
                     this.entityState[i] = this.blockPhase[restored];
                     this.cooldown[i] = this.anchorWidth[restored];
                  }

                  this.aggro[i] = this.anchorHeight[restored];
                  this.entityType[i] = this.blockKind[restored];
                  this.entityFlags[i] = this.blockAttr[restored];
                  this.entityExtra[i] = this.blockLink[restored];
                  this.animState[i] = this.animFrames[restored];
                  this.cursorData[i] = this.blockCount[restored];
               }

               ++restored;
            }

            // A type-10 entity whose saved record has cursor value 1 loses flag 0x10.
            if(wasSaved == 1 && this.entityType[i] == 10 && this.blockCount[restored - 1] == 1) {
               this.entityFlags[i] &= ~0x10;
            }
         }
      }

      this.reset(mode, true);
      // The view is centred on the active bank's actor coordinates, stored 15 ints per bank.
      this.setScrollPos(this.actorData[this.activeBank * 15 + 0], this.actorData[this.activeBank * 15 + 1]);
      closeStream(stream);
   }

}
