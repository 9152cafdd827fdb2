package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class BattleCanvas extends FullCanvas implements Runnable {
    public long elapsedMs;
    public long frameDelay;
    public long frameStart;
    public boolean paused = false;
    public StringBuffer rightLabel = null;
    public StringBuffer message = null;
    public int labelDirty = 0;
    public int frameCounter = 0;
    public Graphics graphics;
    public DirectGraphics directGraphics;
    public int scrollOffset = 0;
    public int tickCount = 0;
    public int playRate = 1;
    public byte currentPage;
    public byte menuState = 0;
    public byte dataVersion;
    public byte[] dataBytes;
    public byte lastSoundId;
    public byte[] levelData;
    public StringBuffer labels[];
    public short[] pixelIndex;
    public int pageIndex = 0;
    public Sound sound;
    public int playingSound;
    public byte[][] frameData;
    public int focusIndex2 = -1;
    public int soundSlotCount = 0;
    public int soundType = 1;
    public static Font font;
    public static int maxTextWidth;
    public static StringBuffer labels2[];
    public static int textOffset;
    public int inputHead;
    public int inputTail;
    public int keysHeld;
    public int keysState;
    public int itemCounts[];
    public int itemLimits[];
    public int inputDir;
    public int keysPrev;
    public int keyState;
    public int lastKey;
    public int lastKeyTime;
    public int count;
    public int keyMap[];
    public int baseTable[];
    public int keyTimers[];
    public Random rnd;
    public int cameraX2;
    public int cameraY;
    public int tileCols;
    public int tileRows;
    public int viewWidth;
    public int viewHeight;
    public int mapWidth;
    public int animTick;
    public int mode;
    public int maxProgress;
    public int mapSize;
    public byte flags2[];
    public byte tileData[];
    public byte collisionData[];
    public int mapOriginX;
    public int mapOriginY;
    public int mapPixelWidth;
    public int mapPixelHeight;
    public byte compressedPalette[];
    public short[] frameBuffer;
    public short[] palette;
    public short[] glyphData;
    public int cachedPaletteIndex;
    public StringBuffer hint = null;
    public StringBuffer hintText = null;
    public int loadStage = 100;
    public int score = 0;
    public int mapScale = 4;
    public int level = 0;
    public int difficulty = 0;
    public int bonusCount;
    public int bonusTimer;
    public int enemyCount;
    public int enemyTimer;
    public int comboCount = 0;
    public int comboTimer = 0;
    public int levelSizes2[];
    public boolean moved = true;
    public boolean hitPending = false;
    public int cameraX;
    public int altSpriteTable[];
    public int lastStep = 0;
    public boolean gameOver = false;
    public boolean levelLoaded = false;
    public int state;
    public int currentMode;
    public int entityCount;
    public int selectedIndex;
    public int flags = 0;
    public int lastFlags = -1;
    public int pendingEvent;
    public int dragX;
    public int dragY;
    public int actorData[];
    public byte cellFlags[];
    public int activeBank = 0;
    public int menuDepth = 0;
    public int dialogTimer = 0;
    public int dialogTable[];
    public int dx;
    public int dy;
    public byte cursorMode;
    public int[] cellCoords;
    public int limits[];
    public int frameTableD[];
    public int frameTableS[];
    public int frameTableX[];
    public int frameTableR[];
    public int frameTableL[];
    public int frameTableE[];
    public int actionCodes[];
    public int tileTable[];
    public int actorData2[];
    public int bossTimer;
    public byte bossData[];
    public byte bossState;
    public byte bossPhase = 0;
    public short[] anchorX;
    public short[] anchorY;
    public short anchorWidth[];
    public short anchorHeight[];
    public byte blockKind[];
    public byte blockAttr[];
    public byte blockLink[];
    public byte animFrames[];
    public byte animTimers[];
    public short[] shotX;
    public short blockPhase[];
    public byte blockExtra[];
    public byte blockCount[];
    public byte entityCount2;
    public short[] entityX;
    public short entityY[];
    public short[] cooldown;
    public short[] aggro;
    public byte entityType[];
    public byte entityFlags[];
    public byte entityExtra[];
    public byte animState[];
    public byte actionParams[];
    public short menuX[];
    public short entityState[];
    public byte cursorData[];
    public byte cursorState[];
    public byte activeCount;
    public byte activeIds[];
    public int hitTable[];
    public int levelSizes[];
    public byte facing;
    public int bestTarget;
    public byte energy = 0;
    public byte keyMode = 0;
    public byte healthLevel = 0;
    public long deadlineA = -1L;

    public long deadlineB = -1L;
    public long deadlineC = -1L;
    public long deadline = -1L;
    public int bestPage = -1;
    public int focusEntity;
    public int focusIndex = -1;
    public boolean focused;
    public int menuSelect = -1;
    public int menuCancel = -1;    
    public int focusEntity2 = -1;
    public int collidedIndex = -1;
    public int menuWidth = 0;
    public int brightness = 0;
    public byte iconData[];
    public short[][] iconFrames;
    public Image images[];
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public int loadedImages = 0;
    public byte stateCode;
    public byte buttonState[];
    public StringBuffer labelTable[][];
    public int hideTicks = 0;
    public int labelPos[][];
    public byte introStage = 0;
    public int colorCodes[] = {0x60000,0x60001,0x60002};
    public long lastMessageTime;
    public Random rng;
    public byte fadeState = 1;
    public byte musicPhase = 0;
    public byte fadeTarget = 1;
    public byte lastScreenState;

    public int canContinue = 1;
    public byte transitionState = 0;
    public byte flashOn = 0;
    public byte difficulty2 = 0;
    public int eventCount = 0;
    public int shakeX = 0;
    public int lastSelection = 0;
    public byte afterActionScreen = 0;
    public int zoom = 1;
    public int zoomY = 1;
    public int airTime = 0;
    public int landTime = 0;
    public int costTable[];
    public int healthTable[];
    public Image extraImages[];
    public int slotTable[];
    public int flagTable[];
    public int enabledMask = 0;
    public int wallTimer = 0;
    public int pendingSubScreen = 0;
    public int maxStep = 3;
    public int itemBrightness[];
    public int slideOffset;
    public int slideFrames;
    public boolean overflowing;
    public int hudFrame = 0;
    public int enemyTable[];
    public byte menuFlag = 0;
    public byte chosenIndex = 0;
    public byte confirmed = 0;
    public int lastIndex = -1;
    public int fadeStep;
    private MainMidlet owner;
    public boolean exiting = false;
    public int frameSkip = 0;

    
    /**
     * Frame loop: runs until the owner's state becomes 0, then stops sound and destroys the MIDlet
     * from this thread. Frames are painted only while the canvas is shown; each frame is padded to
     * frameDelay ms by waiting on this object.
     */
    public void run() {
        Thread.currentThread();
        while (owner.state != 0) {

            if (isShown()) {
                frameStart = System.currentTimeMillis();

                // serviceRepaints blocks until paint has finished, so the time measured next
                // covers the whole frame's drawing.
                repaint();
                serviceRepaints();

                elapsedMs = System.currentTimeMillis() - frameStart;

                // A frame that took longer than frameDelay gets no wait, so slow frames are not
                // throttled further. Example: frameDelay 80, drawing took 30, so the wait is 50
                // ms.
                if (elapsedMs < frameDelay) {
                    try {
                        synchronized (this) {
                            wait(frameDelay - elapsedMs);
                        }
                        // Measured again after the wait so elapsedMs holds the full frame time,
                        // not just the drawing time.
                        elapsedMs = System.currentTimeMillis() - frameStart;
                    } catch (Exception e) {
                    }
                }

            }
            // Yields even while hidden, so the loop keeps polling owner.state without taking the
            // whole CPU.
            Thread.yield();
        }
        stopAllSound();
        owner.destroyApp(false);
        owner.notifyDestroyed();
    }
    
    public void setText(StringBuffer main, StringBuffer right) {
        message = main;
        rightLabel = right;
        labelDirty = 1;
    }    

    /**
     * Texts are reloaded only when the state code actually changes; setting the same state again
     * keeps the current texts.
     */
    public void setState(int state) {
        if (stateCode != state) {
            clearTexts();
            stateCode = (byte) state;
            loadAllText();
        }
    }

    // The page table starts with a little-endian 16-bit offset per page;
    // at that offset come the sound count and the sound ids of the page.
    public int getSoundCount() {
        if (currentPage == -1) return 0;
        // The low byte is sign-extended when read, so an offset whose low byte is 0x80 or more
        // comes out 256 too small.
        int base = dataBytes[currentPage * 2] + (dataBytes[currentPage * 2 + 1] << 8);
        return dataBytes[base];
    }

    /**
     * Loads one sound of the current page per call, so loading can be spread over frames. Returns
     * true once pageIndex reaches the page's sound count, and also when no page is set.
     */
    public boolean loadNextSound() {
        if (currentPage == -1) return true;

        int base = dataBytes[currentPage * 2] + (dataBytes[currentPage * 2 + 1] << 8);
        int totalOffset = 0;
        byte soundId = dataBytes[base + 1 + pageIndex];

        try {
            InputStream sounds = getClass().getResourceAsStream("S0");

            // pixelIndex holds two shorts per sound id: its byte offset within resource "S0" and
            // its length.
            sounds.skip(pixelIndex[soundId * 2]);
            readSound(soundId, sounds, pixelIndex[soundId * 2 + 1]);

            // pageIndex advances only on success, so a failed read is retried on the next call.
            pageIndex++;
        } catch (Exception e) {
        }

        return (pageIndex == getSoundCount());
    }

    /**
     * Ids not below dataVersion are ignored, and loading the page already current does nothing.
     * Any other current page is unloaded first.
     */
    public void loadPage(int pageId) {
        if (currentPage == pageId) return;
        if (pageId >= dataVersion) return;
        if (currentPage != -1) unloadPage(false);

        int base = dataBytes[pageId * 2] + (dataBytes[pageId * 2 + 1] << 8);

        try {

            int totalOffset = 0;
            int soundCount = dataBytes[base++];
            while (soundCount > 0) {

                byte soundId = dataBytes[base++];
                // The resource is reopened for every sound, so each skip starts from the beginning
                // of "S0".
                InputStream sounds = getClass().getResourceAsStream("S0");

                sounds.skip(pixelIndex[soundId * 2]);
                readSound(soundId, sounds, pixelIndex[soundId * 2 + 1]);


                soundCount--;
            }

        } catch (Exception e) {
        }
        // The page is marked current even if a read threw part way through, so the sounds after
        // the failure stay unloaded.
        currentPage = (byte) pageId;
    }

    /**
     * With keepPrecaching the page stays current and pageIndex restarts at 0, so loadNextSound can
     * load its sounds again one by one; otherwise no page is current afterwards.
     */
    public void unloadPage(boolean keepPrecaching) {
        if (currentPage == -1) return;
        setSoundGain(0, 0);
        setSoundGain(1, 0);
        stopSound(0);
        stopSound(1);

        int base = dataBytes[currentPage * 2] + (dataBytes[currentPage * 2 + 1] << 8);

        int soundCount = dataBytes[base++];
        while (true) {
            if (soundCount == 0) {
                if (!keepPrecaching) currentPage = -1;
                else pageIndex = 0;
                return;
            }
    
            releaseSound(dataBytes[base++]);
            soundCount--;
        }
    }

    public void initSoundSlots(int count, int soundCount) {

        // Nothing happens when either argument is zero or negative. The Sound object and the sound
        // table are created only once; later calls keep the existing table size.
        if ((count * soundCount) <= 0) return;

        if (sound == null) sound = new Sound(100, 100);
        if (frameData == null) frameData = new byte[soundCount][];
        focusIndex2 = count;
        this.soundSlotCount = soundCount;
        playingSound = -1;
    }

    public void releaseSound(int soundId) {
        frameData[soundId] = null;
        System.gc();
    }

    public void readSound(int soundId, InputStream soundStream, int length) throws Exception {
        // A sound that is already loaded is kept and its bytes are not read from the stream.
        if (frameData[soundId] == null) {
            frameData[soundId] = new byte[length];
            // A single read may return fewer than length bytes; the rest of the array then stays
            // zero.
            soundStream.read(frameData[soundId], 0, length);
        }
    }

    public void playSound(int soundId, int playType, int priority, int loop) {
        // Ids greater than soundSlotCount are rejected, but an id equal to it passes this check
        // and indexes past the table.
        if (soundId > soundSlotCount) return;
        if (frameData[soundId] == null) return;
        if (sound == null) return;

        sound.stop();
        // Priority 0 only stops the current sound. The tone data is reinitialised only when a
        // different sound id is requested.
        if (priority != 0) {
            if (playingSound != soundId) sound.init(frameData[soundId], Sound.FORMAT_TONE);
            // Gain is priority * 255, so any priority above 0 exceeds the 0 to 255 range of a
            // byte.
            sound.setGain(priority * 255);
            sound.play(loop);
            playingSound = soundId;
        }


        // The loop count is saved so setSoundGain can restart playback with the same count.
        soundType = loop;
    }


    /**
     * One Sound object is shared by all slots, so slotId is ignored. Volume 0 stops playback; any
     * other volume restarts it.
     */
    public void setSoundGain(int slotId, int volume) {
        if (sound != null) {
            if (volume == 0) {
                sound.stop();
            } else {
                sound.setGain(volume * 255);
                sound.play(soundType);
            }
        }
    }


    public void stopSound(int slotId) {
        if (sound != null) sound.stop();
    }

    public void stopAllSound() {

        setSoundGain(0, 0);
        stopSound(0);
    }

    /**
     * Maps a byte to 0..255; for example -1 becomes 255.
     */
    public static int unsignedByte(byte in) {
        return (0xff & (in + 256));
    }

    /**
     * Reads a little-endian 32-bit int. Only the top byte keeps its sign, and it supplies the sign
     * of the result. Example: bytes 01 00 00 80 give 0x80000001.
     */
    public static int readIntFrom(byte[] source, int offset) {
        int value = source[offset++];
        if (value < 0) value = 256 + value;
        int i = source[offset++];
        if (i < 0) i = 256 + i;
        value |= i << 8;
        i = source[offset++];
        if (i < 0) i = 256 + i;
        value |= i << 16;
        value |= source[offset] << 24;
        return value;
    }

    /**
     * Writes value little-endian and returns the offset just past the four bytes, so calls can be
     * chained.
     */
    public static int writeIntTo(int value, byte[] target, int offset) {
        target[offset++] = (byte) (value & 0xff);
        target[offset++] = (byte) ((value >> 8) & 0xff);
        target[offset++] = (byte) ((value >> 16) & 0xff);
        target[offset++] = (byte) ((value >> 24) & 0xff);
        return offset;
    }

    public InputStream getResource(String name) {
        return getClass().getResourceAsStream(name);
    }

    public static byte readByte(InputStream stream) {
        try {
            // At end of stream read() returns -1, which casts to the same 0xff as the error value.
            return (byte) stream.read();
        } catch (Exception ex) {
            return (byte) 0xff;
        }
    }

    public static short readShort(InputStream stream) {
        short value = 0;
        try {
            // Little-endian: the first byte read is the low byte. At end of stream the -1 fills
            // every bit.
            value = (short) stream.read();
            value |= stream.read() << 8;
        } catch (Exception e) {
        }
        return value;
    }

    public static int readInt(InputStream stream) {
        int value = 0;
        try {
            // The first byte is cast through short, which leaves 0..255 unchanged, then the next
            // three bytes fill bits 8 to 31.
            value = (short) stream.read();
            value |= stream.read() << 8;
            value |= stream.read() << 16;
            value |= stream.read() << 24;
        } catch (Exception e) {
        }
        return value;
    }

    public static void readBytes(InputStream stream, byte[] target, int offset, int count) {
        try {
            for (int i = 0; i < count; i++) {
                target[offset++] = readByte(stream);
            }
        } catch (Exception e) {
        }
    }

    public static void readShorts(InputStream stream, short[] target, int offset, int count) {
        try {
            for (int i = 0; i < count; i++) {
                target[offset++] = readShort(stream);
            }
        } catch (Exception e) {
        }
    }

    public static void readInts(InputStream stream, int[] target, int offset, int count) {
        try {
            for (int i = 0; i < count; i++) {
                target[offset++] = readInt(stream);
            }
        } catch (Exception e) {
        }
    }

    public static int skipBytes(InputStream stream, int count) {
        try {
            return (int) stream.skip(count);
        } catch (Exception ex) {
        }
        return -1;
    }

    public static void closeStream(InputStream stream) {
        try {
            stream.close();
        } catch (Exception ex) {
        }
    }
    
    /**
     * RecordStore ids start at 1, so slot n is stored as record n + 1. Empty records are added
     * until that id exists. Returns the bytes written, or -1 if space runs short or the store
     * fails.
     */
    public static int writeRecord(String name, int recordId, int length, byte[] data) {
        RecordStore rs = null;
        recordId++;

        int numRecs = 0;
        int i;
        int result = 0;
        try {
            rs = RecordStore.openRecordStore(name, true);
            numRecs = rs.getNumRecords();
            for (i = numRecs; i < recordId; i++) rs.addRecord(null, 0, 0);
            // The old record's size is counted as free, because setRecord replaces it.
            if (rs.getSizeAvailable() + rs.getRecordSize(recordId) < length) {
                rs.closeRecordStore();
                return -1;
            }

            rs.setRecord(recordId, data, 0, length);

            result = length;
            if (rs != null) rs.closeRecordStore();
        } catch (RecordStoreException ex) {
            result = -1;
        }

        return result;
    }
    public static byte[] readRecord(String name, int recordId) {
        RecordStore rs = null;
        recordId++;
        byte[] rec;
        try {
            rs = RecordStore.openRecordStore(name, false);
            // Returns null when the slot was never written; the store is left open on that path.
            if (rs.getNumRecords() < recordId) return null;

            rec = rs.getRecord(recordId);
            if (rs != null) rs.closeRecordStore();
        } catch (RecordStoreException e) {
            rec = null;
        }
        return rec;
    }

    

    
    /**
     * Draws the text nine times, offset by -1..1 on each axis, in the current colour. The centre
     * pass is then covered by the caller's final draw.
     */
    public static void drawOutlinedText(String text, Graphics g, int x, int y, int anchor) {

        for (int dx = -1; dx < 2; dx++)
            for (int dy = -1; dy < 2; dy++)
                g.drawString(text, x + dx, y + dy, anchor);

    }

    // Word-wrapped text: '@' ends a line, "&n" inserts labels2[n - 1].
    // Flag 1 draws an outline, flag 2 centres the block vertically after a
    // measuring pass, flag 4 pages the text from textOffset up to maxHeight.
    public static int drawWrappedText(StringBuffer buf, Graphics g, int x, int y, int anchor, int face, int style, int size, int lineHeight, int width, int maxHeight, int color, int flags, int outlineColor) {
        // Returns the y just below the last line drawn. With flag 4, textOffset is kept between
        // calls so the next call continues where this page stopped.
        String text = buf.toString();

        font = Font.getFont(face, style, size);
        if (g != null) g.setFont(font);
        String word = "";

        int height = lineHeight;

        if ((flags & 4) != 0) {
            text = text.substring(textOffset);
        } else textOffset = 0;


        int pos = 0, i = 0;
        StringBuffer line = new StringBuffer();
        int len = text.length();
        maxTextWidth = 0;
        int orgY = y;
        // The measuring pass starts at y 0, so its final y equals the block height; half of that
        // is taken off the original y when it recurses.
        if ((flags & 2) != 0) y = 0;
        while (i < len) {

            int newline = text.indexOf(" ", pos);

            if (newline == -1) newline = text.length() - 1;
            word = text.substring(pos, newline + 1);

            int pos2 = word.indexOf("@");
            if (pos2 != -1) {
                word = word.substring(0, pos2);
                i++;
            } else if (word.indexOf("&") != -1) {
                int id = 0, j = 1;

                while (j < word.length()) {

                    char cc = word.charAt(j);
                    if ((cc < 48) || (cc > 57)) break;
                    id *= 10;
                    id += cc - 48;
                    j++;
                }
                // Label ids start at 1; "&0" or a '&' with no digits reads labels2[-1].
                String sub = labels2[id - 1].toString();
                // The label text is spliced into the string, so len grows and wrapping runs over
                // the substituted text.
                text = text.substring(0, pos) + sub + text.substring(pos + j);

                i += j;

                len += sub.length();
                word = "";
            } else pos += word.length();

            int lineWidth2 = font.stringWidth(word + line.toString()) + line.length() * 0;


            if ((lineWidth2 > width) || (i + line.length() >= len) || (pos2 != -1)) {

                if (pos2 != -1) {
                    if (lineWidth2 < width) {
                        line.append(word);
                        pos += pos2 + 1;
                    }
                    word = "";
                }
                if ((flags & 2) == 0) {
                    // The section sign is drawn as a space, which keeps words joined during
                    // wrapping.
                    String sub = line.toString().replace('\u00A7', ' ');
                    if (g != null) {
                        int offset = 0;

                        if ((anchor & 1) != 0) offset = (sub.length() * 0) >> 1;

                        if ((flags & 1) != 0) {
                            g.setColor(outlineColor);
                            drawOutlinedText(sub, g, x - offset, y, anchor);
                        }

                        g.setColor(color);
                        g.drawString(sub, x - offset, y, anchor);
                    }
                    int stringWidth = font.stringWidth(sub) + sub.length() * 0;
                    if (stringWidth > maxTextWidth) maxTextWidth = stringWidth;
                }

                i += line.length();
                line.setLength(0);
                y += lineHeight;
                height += lineHeight;
                if ((flags & 4) != 0) if (height > maxHeight) break;

            }

            line.append(word);
        }

        if ((flags & 2) != 0) return drawWrappedText(buf, g, x, orgY - (y >> 1), anchor, face, style, size, lineHeight, width, maxHeight, color, flags & ~2, outlineColor);

        if ((flags & 4) != 0) if (i < len) textOffset += pos - word.length();
        else textOffset = 0;

        return y;
    }

    public static void drawProgressBar(int x, int y, int width, int height, int progress, int max, int color, int fillColor, Graphics g) {
        int width2 = width - 4;

        g.setColor(0xffffff);
        g.fillRect(x, y, width, height);
        g.setColor(color);
        g.drawRect(x, y, width - 1, height - 1);       

        // The fill is scaled into the width less a 2-pixel border on each side. Example: width 54,
        // progress 25, max 100 gives 12 pixels. A max of 0 throws.
        width2 = progress * width2 / max;
        g.setColor(fillColor);
        g.fillRect(x + 2, y + 2, width2, height - 4);    
    }

    public int mapKeyCode(int keyCode) {
        if (keyCode == Canvas.KEY_NUM0) return 0;
        if (keyCode == Canvas.KEY_NUM1) return 1;
        if (keyCode == Canvas.KEY_NUM2) return 2;
        if (keyCode == Canvas.KEY_NUM3) return 3;
        if (keyCode == Canvas.KEY_NUM4) return 4;
        if (keyCode == Canvas.KEY_NUM5) return 5;
        if (keyCode == Canvas.KEY_NUM6) return 6;
        if (keyCode == Canvas.KEY_NUM7) return 7;
        if (keyCode == Canvas.KEY_NUM8) return 8;
        if (keyCode == Canvas.KEY_NUM9) return 9;
        if (keyCode == Canvas.KEY_STAR) return 10;
        if (keyCode == Canvas.KEY_POUND) return 11;
        // 32768 and 32769 are mapped to codes 0x20 and 0x21. The negative codes are soft and
        // navigation keys, checked before game actions are tried.
        if (keyCode == 32768) return 0x20;
        if (keyCode == 32769) return 0x21;
        if (keyCode == -3) return 20;
        if (keyCode == -4) return 21;
        if (keyCode == -1) return 18;
        if (keyCode == -2) return 19;
        if (keyCode == -6) return 15;
        if (keyCode == -7) return 16;
        if (keyCode == -5) return 17;
        if (keyCode == -10) return 12;
        if (keyCode == -8) return 14;

        int num = getGameAction(keyCode);
        if (num == Canvas.UP) return 23;
        if (num == Canvas.DOWN) return 24;
        if (num == Canvas.LEFT) return 25;
        if (num == Canvas.RIGHT) return 26;
        if (num == Canvas.FIRE) return 27;
        if (num == Canvas.GAME_A) return 28;
        if (num == Canvas.GAME_B) return 29;
        if (num == Canvas.GAME_C) return 30;
        if (num == Canvas.GAME_D) return 31;
        // 34 is the code used for any key not listed.
        return 34;
    }

    public void keyReleased(int keyCode) {
        releaseKeys(keyMap[mapKeyCode(keyCode)]);
    }

    public void keyPressed(int keyCode) {
        lastKeyTime = frameCounter;
        // count holds how many times the same key was pressed in a row.
        if (lastKey == keyCode) count++;
        else
            count = 1;
        lastKey = keyCode;
        pressKeys(keyMap[mapKeyCode(keyCode)]);
    }

    /**
     * Press and release are queued in separate 16-entry rings so both edges survive even when they
     * happen within a single frame.
     */
    public void pressKeys(int mask) {
        keysHeld |= mask;
        itemCounts[inputTail++] |= mask;
        // The & 15 wraps the tail; more than 16 events before the queue is drained overwrite the
        // oldest entries by OR-ing masks together.
        inputTail &= 15;
    }

    public void releaseKeys(int mask) {
        keysHeld &= ~mask;
        itemLimits[inputTail++] |= mask;
        inputTail &= 15;
    }

    public void updateKeyEdges() {
        inputDir = keysHeld;
        // Keeps only the bits that went from up to down since the last update.
        keyState = (inputDir ^ keysPrev) & inputDir;
        keysPrev = inputDir;
    }

    /**
     * Applies releases before presses for a slot, so a press and release queued in the same slot
     * still leave the key down.
     */
    public void advanceKeyQueue() {
        keysState &= ~itemLimits[inputHead];
        keysState |= itemCounts[inputHead];
        itemLimits[inputHead] = 0;
        itemCounts[inputHead] = 0;
        // The head stops at the tail, so an empty queue keeps re-reading the same, already cleared
        // slot.
        if (inputHead != inputTail) inputHead = (inputHead + 1) & 15;

        inputDir = keysState;
        keyState = (inputDir ^ keysPrev) & inputDir;
        keysPrev = inputDir;
    }

    public void clearInput() {
        // frameCounter is also used as the loop index, so it ends at 16.
        frameCounter = 0;
        while (frameCounter < 16) itemLimits[frameCounter] = itemCounts[frameCounter++] = 0;

        count = 0;
        lastKeyTime = 0;
        lastKey = 0;
        keyState = 0;
        keysPrev = 0;
        inputDir = 0;
        keysState = 0;
        keysHeld = 0;
        inputTail = 0;
        // The head starts one slot behind the tail, at 15, so the first advance reaches slot 0.
        inputHead = 15;
    }

    public void initMap() {
        // fixed 13 x 8 tile viewport and its frame buffer
        tileCols = 104 / 8;
        viewWidth = tileCols * 8;
        mapOriginX = 0;
        // 48 / 8 + 1 plus the next increment gives 8 rows; viewHeight is then 64 pixels.
        tileRows = 48 / 8 + 1;
        tileRows++;
        viewHeight = tileRows * 8;
        mapOriginY = 0;
        frameBuffer = new short[viewWidth * viewHeight];

        // The map's pixel size is derived from the column count: 13 << 6 = 832 wide and 13 << 3 =
        // 104 high.
        mapPixelWidth = tileCols << 6;
        mapPixelHeight = tileCols << 3;
    }

    public void freeBuffers() {
        hint = null;
        hintText = null;
        frameBuffer = null;
        compressedPalette = null;
        System.gc();
    }

}
