package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;

public class BattleCanvas extends FullCanvas implements Runnable {
    public long frameStart;
    public long frameEnd;
    public boolean paused = false;
    public StringBuffer message = null;
    public Graphics graphics;
    public DirectGraphics directGraphics;
    public int tickCount = 0;
    public byte[] levelData;
    public StringBuffer[] messageLines;
    public Sound sound;
    public int lastKeyTime;
    public int[] values;
    public int cameraX2;
    public int cameraY;
    public int viewWidth;
    public int viewHeight;
    public int mapWidth;
    public int mapSize;
    public byte[] flags2;
    public byte[] tileData;
    public byte[] collisionData;
    public int level = 0;
    public int difficulty = 0;
    public int[] counters;
    public int currentMode;
    public int entityCount;
    public int flags = 0;
    public int[] actorData;
    public int activeBank = 0;
    public int[] dialogTable;
    public byte cursorMode;
    public int[] cellCoords; // shared output for toTileCoords
    public int[] scratch;
    public int[] extras;
    public byte[] bossData;
    public byte bossState;
    public byte bossPhase = 0;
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
    public byte entityCount2;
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
    public byte activeCount;
    public byte[] activeIds;
    public int[] frameTable;
    public int[] levelSizes;
    public byte firstSpecialIndex;
    public int bestX;
    public int bossPage = -1;
    public int collidedIndex = -1;

    public void loadLevel(InputStream in, int size) {
        // Actor records: only the one matching currentMode is read, the others are skipped
        entityCount = readByte(in);
        // Only the record whose index equals currentMode is read. Every other record is skipped as
        // 6 bytes, which matches the three shorts read in the matching branch.
        for (byte i = 0; i < entityCount; i++) {
            if (i == currentMode) {
                // Masking with ~7 rounds the spawn coordinates down to a multiple of 8, so 45
                // becomes 40.
                actorData[0] = readShort(in) & ~7;
                actorData[1] = readShort(in) & ~7;
                // alignVertical indexes actorData by activeBank, so the bank must be 0 before the
                // call for it to snap slot 1.
                activeBank = 0;
                // Passing true puts Y straight onto its row target instead of stepping 1 px.
                alignVertical(true);
                actorData[15] = actorData[0];
                actorData[16] = actorData[1];
                actorData[25] = 3;
                actorData[10] = 5;
                actorData[12] = levelSizes[level * 7 + 4];
                actorData[27] = levelSizes[level * 7 + 5];
                actorData[8] = (byte)readShort(in);
                actorData[23] = actorData[8];
                int dir = 1;
                // A stored direction of 0 gives dir = -1, and any other value gives +1. This sign
                // decides which side of the spawn point the trail below is laid out on.
                if (actorData[8] == 0) {
                    dir = -1;
                }
                actorData[14] = 6;
                actorData[29] = 0;
                actorData[19] = 0;
                // six (x, y, direction) entries spaced 2 px apart behind the spawn point
                for (int seg = 0; seg < 6; seg++) {
                    // Worked example with dir = 1 and X = 100: seg 0 gives 90 and seg 5 gives 100.
                    // Each entry repeats the actor's Y and direction.
                    dialogTable[seg * 3 + 0] = actorData[0] - (5 - seg) * 2 * dir;
                    dialogTable[seg * 3 + 1] = actorData[1];
                    dialogTable[seg * 3 + 2] = actorData[8];
                }
                // This overwrites the copy of X stored in slot 15 a few lines earlier, leaving it
                // 12 px behind the spawn point.
                actorData[15] = actorData[0] - 12 * dir;
            } else {
                skipBytes(in, 6);
            }
        }
        // Entity block
        entityCount2 = readByte(in);
        entityX = new short[entityCount2];
        entityY = new short[entityCount2];
        cooldown = new short[entityCount2];
        aggro = new short[entityCount2];
        entityType = new byte[entityCount2];
        entityFlags = new byte[entityCount2];
        entityExtra = new byte[entityCount2];
        animState = new byte[entityCount2];
        actionParams = new byte[entityCount2];
        menuX = new short[entityCount2];
        entityState = new short[entityCount2];
        activeIds = new byte[entityCount2];
        cursorData = new byte[entityCount2];
        firstSpecialIndex = -1;
        for (byte idx = 0; idx < entityCount2; idx++) {
            entityType[idx] = readByte(in);
            entityFlags[idx] = readByte(in);
            entityExtra[idx] = readByte(in);
            animState[idx] = readByte(in);
            entityX[idx] = readShort(in);
            entityY[idx] = readShort(in);
            cooldown[idx] = readShort(in);
            aggro[idx] = readShort(in);
            actionParams[idx] = readByte(in);
            menuX[idx] = readShort(in);
            entityState[idx] = readShort(in);
            // Types 24-29 start with cleared state, animation, extra and cooldown, take cursorData
            // 2, and have their Y snapped to the row grid.
            if (24 <= entityType[idx] && entityType[idx] <= 29) {
                entityState[idx] = (short)0;
                animState[idx] = (byte)0;
                entityExtra[idx] = (byte)0;
                cooldown[idx] = (short)0;
                cursorData[idx] = (byte)2;
                snapObjectX(idx);
            } else if (entityType[idx] == 2)
                entityState[idx] = (short)0;
            else if (entityType[idx] == 10)
                cursorData[idx] = (byte)-1;
            // bossPhase is only incremented here and never reset in this method, so it accumulates
            // across calls. When size is 0, it sets the length of every block array allocated
            // below.
            if ((entityFlags[idx] & 0x2) != 0 && size == 0)
                bossPhase++;
            // entityType is a byte, so this mask is nonzero exactly when bit 7 is set. Only the
            // first such index is kept.
            if ((entityType[idx] & 0xffffff80) != 0 && firstSpecialIndex == -1)
                firstSpecialIndex = (byte)idx;
        }
        if (size == 0) {
            anchorX = new short[bossPhase];
            anchorY = new short[bossPhase];
            anchorWidth = new short[bossPhase];
            anchorHeight = new short[bossPhase];
            blockKind = new byte[bossPhase];
            blockAttr = new byte[bossPhase];
            blockLink = new byte[bossPhase];
            animFrames = new byte[bossPhase];
            animTimers = new byte[bossPhase];
            blockTimer = new short[bossPhase];
            blockPhase = new short[bossPhase];
            blockExtra = new byte[bossPhase];
            blockCount = new byte[bossPhase];
        }
        bossState = readByte(in);
        // The stored byte is one more than the number of bossData bytes that follow.
        bossState--;
        bossData = new byte[bossState];
        for (int pos = 0; pos < bossState; pos++) {
            bossData[pos] = readByte(in);
        }
        bestX = -1;
    }

    // Draws an entity at its screen position, then any type-specific overlay:
    // a vertical line for types 12, 19 and 21, extra sprites for types 16, 17 and 18.
    public void drawObject(int index) {
        int type = entityType[index];
        // Each level's sprite frame base sits at frameTable[level * 4].
        int frame = animState[index] + frameTable[(level << 2) + 0];
        if ((entityExtra[index] & 16) != 0) {
            // Bit 4 of entityExtra swaps the level's base for the fixed base 196648.
            frame = animState[index] + 196648;
        }
        if (type == 22 && (entityFlags[index] & 4) != 0) {
            // bossPage is shared by all type-22 entities and survives between draws. The first
            // draw uses 196648 and the next uses 196649. From 196650 on, frame is -1 and the
            // sprite is no longer drawn.
            if (bossPage == -1) {
                bossPage = 196648;
            } else {
                bossPage++;
            }
            if (bossPage < 196650) {
                frame = bossPage;
            } else {
                frame = -1;
            }
            // A flagged type-22 entity has its Y pinned to the active actor's Y on every draw.
            entityY[index] = (short)actorData[1];
        }
        int x = entityX[index] - cameraX2;
        int y = entityY[index] - cameraY;
        if (frame != -1) {
            drawSprite(x, y, frame, graphics, directGraphics);
        }
        // The colour is 0xFF0000, set here so the line overlay below is drawn in it.
        graphics.setColor(16711680);
        if (type == 12 || type == 19 || type == 21) {
            if (entityState[index] == -1)
                graphics.drawLine(x + 4, y + 8, x + 4, actorData[activeBank * 15 + 1] - cameraY + 2);
        } else if (type == 16 && (flags & 512) != 0) {
            if ((flags & 1024) == 0 && (difficulty & 3) != 0)
                drawSprite(x + 3, y + 21, 196647, graphics, directGraphics);
        } else if (type == 18 && (flags & 512) != 0) {
            if ((flags & 1024) == 0 && menuX[index] == -1) {
                if ((difficulty & 3) != 0)
                    drawSprite(x + 8, y + 4, 196647, graphics, directGraphics);
                flags |= 4096;
            }
        } else if (type == 17) {
            // Bits 1-2 of difficulty give a value from 0 to 3, which picks one of four frames
            // starting at 196630.
            byte arrowFrame = (byte)(difficulty >> 1 & 3);
            drawSprite(x + (getFrameWidth(frame) >> 1), actorData[activeBank * 15 + 1] - cameraY - 23, 196630 + arrowFrame, graphics, directGraphics);
        }
    }

    public int touchesActor(int i) {
        // Tests whether an entity overlaps the active actor, taken at 9 px above its
        // position with 11 px of vertical reach either way.
        // Sprite entities use their frame bounds widened by the per-frame insets in cursorState.
        // Block entities (type bit 7 set) use cooldown as width and aggro as height;
        //   types 24-29 use a 26×26 box centered on their position.
        // Returns 1 if overlap, 0 otherwise.
        int reimuX = actorData[activeBank * 15 + 0];
        // The 11 px reach checked below is measured from this raised Y.
        int reimuY = actorData[activeBank * 15 + 1] - 9;
        // A set bit 7 shows up as a negative byte, so this mask catches block entities.
        if ((entityType[i] & 0xffffff80) != 0 || (24 <= entityType[i] && entityType[i] <= 29)) {
            int blockW = aggro[i];
            int blockH = cooldown[i];
            int blockX = entityX[i];
            if ((entityType[i] & 0xffffff80) == 0) {
                blockW = 26;
                blockH = 26;
                blockX = entityX[i] - 13;
            }
            // The horizontal test spans blockH (cooldown) and the vertical test spans blockW
            // (aggro). For types 24-29 both are 26, so the order does not matter there.
            if (blockX <= reimuX && blockX + blockH >= reimuX) {
                int blockY = entityY[i];
                if ((entityType[i] & 0xffffff80) == 0)
                    blockY = entityY[i] - 13;
                if (blockY <= reimuY + 11 && blockY + blockW >= reimuY - 11)
                    return 1;
                return 0;
            }
            return 0;
        }
        int frame = animState[i] + frameTable[(level << 2) + 0];
        // cursorState holds four signed insets per animation state: left, right, top, bottom.
        int off = animState[i] << 2;
        int spriteX = entityX[i] - getFrameX(frame);
        // Edges are inclusive, so an actor exactly on the widened border counts as touching.
        if (spriteX - (short)cursorState[off + 0] > reimuX || spriteX + getFrameWidth(frame) + (short)cursorState[off + 1] < reimuX)
            return 0;
        int spriteY = entityY[i] - getFrameY(frame);
        if (spriteY - (short)cursorState[off + 2] > reimuY + 11 || spriteY + getFrameHeight(frame) + (short)cursorState[off + 3] < reimuY - 11)
            return 0;
        return 1;
    }

    public int containsPoint(int i, int x, int y) {
        if ((entityType[i] & 0xffffff80) == 0) {
            int frame = animState[i] + frameTable[(level << 2) + 0];
            int off = animState[i] << 2;
            // The box is widened by the left and top insets on the near side. The width and height
            // are then widened by both insets, so the far edge is widened too.
            int relX = x - (entityX[i] - getFrameX(frame) - (short)cursorState[off + 0]);
            if (relX < 0 || relX > getFrameWidth(frame) + (short)cursorState[off + 0] + (short)cursorState[off + 1])
                return 0;
            int relY = y - (entityY[i] - getFrameY(frame) - (short)cursorState[off + 2]);
            if (relY < 0 || relY > getFrameHeight(frame) + (short)cursorState[off + 2] + (short)cursorState[off + 3])
                return 0;
            return 1;
        }
        int relX = x - entityX[i];
        // Block entities here use cooldown as width and aggro as height, and both edges are
        // inclusive.
        if (relX < 0 || relX > cooldown[i])
            return 0;
        int relY = y - entityY[i];
        if (relY < 0 || relY > aggro[i])
            return 0;
        return 1;
    }

    /** Tests AABB overlap between entity A and entity B. Returns 1/0.
     * Handles block entities (bit 7 set) and objects of types 24-29. */
    public int overlaps(int a, int b) {
        int ax, ay, aw, ah, bx, by, bw, bh;

        // Compute A bounds
        if (24 <= entityType[a] && entityType[a] <= 29) {
            // Types 24-29 use a 13×13 box whose offset depends on state. With X = 50 and state 0,
            // the box starts at 40; in any other state it starts at 44.
            int off = (entityState[a] == 0) ? 10 : 6;
            int off2 = (entityState[a] == 0) ? 1 : 4;
            aw = 13; ah = 13;
            ax = entityX[a] - off; ay = entityY[a] - off2;
        } else if ((entityType[a] & 0x80) != 0) {
            aw = cooldown[a]; ah = aggro[a];
            ax = entityX[a]; ay = entityY[a];
        } else {
            int frame = animState[a] + frameTable[level << 2];
            ax = entityX[a] - getFrameX(frame);
            ay = entityY[a] - getFrameY(frame);
            aw = getFrameWidth(frame); ah = getFrameHeight(frame);
        }

        // Compute B bounds
        if (24 <= entityType[b] && entityType[b] <= 29) {
            int off = (entityState[b] == 0) ? 10 : 6;
            int off2 = (entityState[b] == 0) ? 1 : 4;
            bw = 13; bh = 13;
            bx = entityX[b] - off; by = entityY[b] - off2;
        } else if ((entityType[b] & 0x80) != 0) {
            bw = cooldown[b]; bh = aggro[b];
            bx = entityX[b]; by = entityY[b];
        } else {
            int frame = animState[b] + frameTable[level << 2];
            bx = entityX[b] - getFrameX(frame);
            by = entityY[b] - getFrameY(frame);
            bw = getFrameWidth(frame); bh = getFrameHeight(frame);
        }

        // Boxes that merely share an edge count as overlapping.
        if (ax <= bx + bw && ax + aw >= bx
                && ay <= by + bh && ay + ah >= by)
            return 1;
        return 0;
    }

    /** Converts world pixel coords to tile table-index, sub-tile X/Y, sub-pixel X/Y.
     * Fills into int output array: [tableIdx, subX, subY, pixelOffX, pixelOffY]. */
    public void toTileCoords(int x, int y, int[] out) {
        // Tiles are 8 px, and map cells are 4×4 tiles (32 px). Worked example with x = 75, y = 20:
        // col 9, row 2, sub 1/2, index 2, pixel offset 3/4.
        int tile_col = x >> 3;
        int tile_row = y >> 3;
        int sub_x = tile_col & 3;
        int sub_y = tile_row & 3;
        int table_idx = (tile_col >> 2) + (tile_row >> 2) * mapWidth;
        int off_x = x & 7;
        int off_y = y & 7;
        out[0] = table_idx;
        out[1] = sub_x;
        out[2] = sub_y;
        out[3] = off_x;
        out[4] = off_y;
    }

    /** Converts a world position to collision flags via 4×4 subtile lookup.
     * Handles negative/overflow sub-tile coordinates by adjusting table-index.
     * Returns 4 outside the map, else collisionData[flags2[tileId*16 + subX + subY*4]] (4-bit mask). */
    public byte tileAt(int tableIdx, int subX, int subY) {
        // Only one cell of overflow is corrected, so subX and subY must lie between -4 and 7. At
        // column 0, stepping left lands on the last cell of the previous row rather than outside
        // the map.
        if (subX < 0) {
            tableIdx--;
            subX += 4;
        } else if (subX >= 4) {
            tableIdx++;
            subX -= 4;
        }
        if (subY < 0) {
            tableIdx -= mapWidth;
            subY += 4;
        } else if (subY >= 4) {
            tableIdx += mapWidth;
            subY -= 4;
        }
        if (tableIdx < 0)
            return (byte)4;
        if (tableIdx >= mapSize)
            return (byte)4;
        int tile_id = tileData[tableIdx];
        // This turns the signed byte into a tile id from 0 to 255.
        if (tile_id < 0)
            tile_id += 256;
        // Each tile id owns 16 consecutive entries, one per subtile, laid out row by row.
        int subtile_idx = (tile_id << 4) + subX + (subY << 2);
        int flag_val = flags2[subtile_idx];
        // moveActor reads bit 0 as passable horizontally and bit 1 as passable vertically.
        return (byte)(collisionData[flag_val] & 0xf);
    }

    public int spriteWidth(int i) {
        int w;
        // Types 24-29 report width 0 and never look up a frame.
        if (24 <= entityType[i] && entityType[i] <= 29)
            w = 0;
        else
            w = getFrameWidth(animState[i] + frameTable[(level << 2)+0]);
        return w;
    }

    public int moveActor() {
        // Checks the active actor's new position against tile flags and type-10 entities.
        // Returns 0 if blocked (the blocked coordinate is restored from actorData[2]/[3]),
        // 1 otherwise.
        toTileCoords(actorData[activeBank * 15 + 0], actorData[activeBank * 15 + 1], cellCoords);
        byte flags = tileAt(cellCoords[0], cellCoords[1], cellCoords[2]);
        // A clear bit only blocks if that coordinate actually changed, so a standing actor is
        // never pushed back.
        if ((flags & 1) == 0 && actorData[activeBank * 15 + 2] != actorData[activeBank * 15 + 0]) {
            actorData[activeBank * 15 + 0] = actorData[activeBank * 15 + 2];
            return 0;
        }
        if ((flags & 2) == 0 && actorData[activeBank * 15 + 3] != actorData[activeBank * 15 + 1]) {
            actorData[activeBank * 15 + 1] = actorData[activeBank * 15 + 3];
            return 0;
        }

        // Check above actor (Y-2)
        toTileCoords(actorData[activeBank * 15 + 0], actorData[activeBank * 15 + 1] - 2, cellCoords);
        // Vertical moves also probe 2 px above and 4 px below, so the actor cannot step into a row
        // that is passable only at its own point.
        if ((tileAt(cellCoords[0], cellCoords[1], cellCoords[2]) & 2) == 0 && actorData[activeBank * 15 + 3] != actorData[activeBank * 15 + 1]) {
            actorData[activeBank * 15 + 1] = actorData[activeBank * 15 + 3];
            return 0;
        }
        // Check below actor (Y+4)
        toTileCoords(actorData[activeBank * 15 + 0], actorData[activeBank * 15 + 1] + 4, cellCoords);
        if ((tileAt(cellCoords[0], cellCoords[1], cellCoords[2]) & 2) == 0 && actorData[activeBank * 15 + 3] != actorData[activeBank * 15 + 1]) {
            actorData[activeBank * 15 + 1] = actorData[activeBank * 15 + 3];
            return 0;
        }
        // Check forward direction tile
        if ((flags & 2) == 0) {
            int off;
            // Direction 2 probes cursorMode * 4 px ahead to the right; any other direction probes
            // to the left.
            if (actorData[activeBank * 15 + 8] == 2)
                off = cursorMode << 2;
            else
                off = -(cursorMode << 2);
            toTileCoords(actorData[activeBank * 15 + 0] + off, actorData[activeBank * 15 + 1], cellCoords);
            flags = tileAt(cellCoords[0], cellCoords[1], cellCoords[2]);
            // When this probe runs, flags now holds the forward tile, and the alignment checks
            // below use that value.
            if ((flags & 1) == 0) {
                actorData[activeBank * 15 + 0] = actorData[activeBank * 15 + 2];
                return 0;
            }
        }
        // Check entity collisions (type-10 entities with flag bit 0 clear)
        collidedIndex = -1;
        // Only entities already listed in activeIds are checked.
        for (int i = 0; i < activeCount; i++) {
            int ei = activeIds[i];
            if (entityType[ei] == 10 && (entityFlags[ei] & 1) == 0 && touchesActor(ei) != 0) {
                actorData[activeBank * 15 + 0] = actorData[activeBank * 15 + 2];
                collidedIndex = ei;
                return 0;
            }
        }
        // Align to the tile grid: vertically when moving horizontally on a tile that only
        // allows horizontal movement, horizontally on a tile that only allows vertical movement.
        if ((flags & 1) != 0 && (flags & 2) == 0
                && actorData[activeBank * 15 + 0] != actorData[activeBank * 15 + 2])
            alignVertical(false);
        if ((flags & 2) != 0 && (flags & 1) == 0)
            snapHorizontal();
        // Entity overlap: test two probe X positions for type-10 entities (flag bit 0 clear)
        for (int i = 0; i < activeCount; i++) {
            int ei = activeIds[i];
            if (entityType[ei] == 10 && (entityFlags[ei] & 1) == 0) {
                // Probes sit cursorMode px on either side. A hit records collidedIndex but still
                // returns 1, because the move is not undone.
                if (containsPoint(ei, actorData[activeBank * 15 + 0] + cursorMode, actorData[activeBank * 15 + 1]) != 0) {
                    collidedIndex = ei;
                    return 1;
                }
                if (containsPoint(ei, actorData[activeBank * 15 + 0] - cursorMode, actorData[activeBank * 15 + 1]) != 0) {
                    collidedIndex = ei;
                    return 1;
                }
            }
        }
        return 1;
    }

    public void snapHorizontal() {
        // Steps actorData[bank*15+0] one pixel toward an 8 px grid line.
        // Probes X-8: if that tile has flag bit 1 clear, the target is (X+8)&~7, else X&~7.
        int tcol = actorData[activeBank * 15 + 0] >> 3;
        int sub = tcol & 3;
        int block = tcol >> 2;
        toTileCoords(actorData[activeBank * 15 + 0] - 8, actorData[activeBank * 15 + 1], cellCoords);
        byte flags = tileAt(cellCoords[0], cellCoords[1], cellCoords[2]);
        int target = actorData[activeBank * 15 + 0];
        if ((flags & 2) == 0) target += 8;
        // Worked example with X = 13: if the tile 8 px to the left blocks vertically, the target
        // is 16 and X steps to 14; otherwise the target is 8 and X steps to 12.
        int aligned = target & ~7;
        if (actorData[activeBank * 15 + 0] < aligned) {
            actorData[activeBank * 15 + 0]++;
        } else if (actorData[activeBank * 15 + 0] > aligned) {
            actorData[activeBank * 15 + 0]--;
        }
    }

    public void alignVertical(boolean full) {
        // Moves actorData[bank*15+1] toward the row target (row * 8 + 2).
        // With full=true, snaps immediately to the target. With full=false, steps 1px.
        int y = actorData[activeBank * 15 + 1];
        int tileRow = y >> 3;
        // This works out to tileRow * 8 + 2. Worked example with Y = 45: row 5 gives a target of
        // 42, and one step moves Y to 44.
        int yTarget = (tileRow >> 2 << 5) + ((tileRow & 3) << 3) + 2;
        if (y != yTarget) {
            if (y < yTarget)
                y++;
            else
                y--;
        }
        // The full snap discards the 1 px step taken above.
        if (full)
            y = yTarget;
        actorData[activeBank * 15 + 1] = y;
    }

    public void snapObjectX(int i) {
        // Snaps entityY[i] to its row target, same grid formula as alignVertical.
        int tileRow = entityY[i] >> 3;
        // This moves entityY, not entityX, to the same row target formula used by alignVertical.
        entityY[i] = (short)((tileRow >> 2 << 5) + ((tileRow & 3) << 3) + 2);
    }

    /** Finds the bossData group whose header byte (bit 7 set) carries eventId in its low 7 bits,
     *  followed by a count and that many entity indices, and appends the listed entities
     *  that are currently relevant (on screen or of a special kind) to activeIds. */
    public void loadEventCandidates(int eventId) {
        int start = 0;
        byte count = 0;
        // The scan stops at the first matching header. If none matches, count stays 0 and nothing
        // is appended.
        for (int pos = 0; pos < bossState; pos++) {
            if ((bossData[pos] & 0x80) != 0 && eventId == (bossData[pos] & 0x7f)) {
                // The header is followed by a count byte and then that many entity indices.
                count = bossData[++pos];
                pos++;
                start = pos;
                break;
            }
        }
        for (int i = start; i < start + count; i++) {
            byte idx = bossData[i];                                 // associated entity ID
            byte t = entityType[idx];                               // fetch associated type
            if ((t & 128) == 0) {
                if ((entityFlags[idx] & 1) == 0) {
                    // These types are added without the on-screen test.
                    if (24 <= t && t <= 29 || t == 19 || t == 21) {
                        // activeCount is not reset here, so entries accumulate across calls.
                        // activeIds holds entityCount2 slots.
                        activeIds[activeCount++] = idx;
                    } else {
                        int frame = animState[idx] + frameTable[level << 2];
                        int x = entityX[idx] - getFrameX(frame);
                        // An entity is kept if its frame box intersects the view, edges inclusive.
                        if (x <= cameraX2 + viewWidth && x + getFrameWidth(frame) >= cameraX2) {
                            int y = entityY[idx] - getFrameY(frame);
                            if (y <= cameraY + viewHeight && y + getFrameHeight(frame) >= cameraY) {
                                activeIds[activeCount++] = idx;
                            }
                        }
                    }
                    // A type-20 entity with flag bit 7 gets bit 0 set after it is listed. Later
                    // calls then reach it through the disabled branch below.
                    if (t == 20 && (entityFlags[idx] & 128) != 0) {
                        entityFlags[idx] |= 1;
                    }
                } else if (t == 2 || t == 20) {
                    activeIds[activeCount++] = idx;
                }
            } else if ((entityFlags[idx] & 1) == 0 && ((t & 127) == 11 || (t & 0x7F) == 6)) { // type & 0x7F == 11 or 6
                activeIds[activeCount++] = idx;
            }
        }
    }
}
