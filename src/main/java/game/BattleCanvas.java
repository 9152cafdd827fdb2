/*
 * Runs a small two-character side-scrolling game on a 96x65 full-screen canvas: run repaints at a
 * fixed rate and sleeps out frameDelay, and each paint first loads sounds, images and text one
 * piece per frame behind a progress bar, then drives either the menu screens through updateScreen
 * or, on screen 0, the level loader and play through updateGame, renderScene, drawMenu,
 * showMessage and the result page. Key events are queued in 16-slot press and release rings and
 * become per-frame held and newly-pressed masks through the active keyMap. A level lives in
 * parallel per-entity arrays, a 30-int actorData block holding two 15-int actors, and a shared
 * flags bit set that the play methods read and write in turn. The tile map is decoded into a
 * wrap-around 104x64 frame buffer that scroll calls patch one tile column and row at a time and
 * paintViewport blits in up to four pieces. Data comes from class resources (SB, S0, D0, D4, D10
 * and numbered D files), and settings persist in record store S0.
 */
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
import java.io.IOException;
import com.nokia.mid.ui.DirectUtils;

public class BattleCanvas extends FullCanvas implements Runnable {
    /**
     * Milliseconds the last repaint took, measured by run before and again after its wait.
     */
    public long elapsedMs;
    /**
     * Target length of a frame in ms: paint sets 0 while loading so frames run back to back, 250
     * for the short pause after loading, and 66 at the end of each running frame.
     */
    public long frameDelay;
    public long frameStart;
    public boolean paused = false;
    /**
     * Labels drawn in the 13-pixel strip at the bottom of the screen (y 52 to 65): rightLabel
     * right-aligned ending at x 94, leftLabel starting at x 2.
     */
    public StringBuffer rightLabel = null;
    public StringBuffer leftLabel = null;
    /**
     * Set to 1 by setText so the next frame clears the label strip and draws both labels again.
     */
    public int labelDirty = 0;
    /**
     * Counts paint calls; reset to 0 on a screen change and set to -1 before a frame that should
     * start a screen afresh, because paint increments it first. clearInput uses it as its loop
     * index and leaves it at 16.
     */
    public int frameCounter = 0;
    public Graphics graphics;
    public DirectGraphics directGraphics;
    /**
     * Loading bits: 1 sounds, 2 images, 4 texts; paint runs the screens only once all three are
     * set (7), and hideNotify and showNotify clear them to force a reload.
     */
    public int loadFlags = 0;
    public int loadProgress = 0;
    /**
     * Sound level chosen in the menus and stored in the settings record; playSound multiplies it
     * by 255 for the gain, and a level of 0 makes playSound only stop the current sound.
     */
    public int soundVolume = 1;
    /**
     * Sound page whose sounds are loaded, or -1 for none.
     */
    public byte currentPage;
    public byte menuState = 0;
    public byte pageCount;
    /**
     * Sound pages from SB: first a little-endian 16-bit offset per page, then at each offset a
     * count byte followed by that many sound ids.
     */
    public byte[] pageTable;
    public byte totalSounds;
    public byte[] soundTypes;
    public StringBuffer soundNames[];
    /**
     * Two shorts per sound id: the byte offset of its data inside resource S0 and its length.
     */
    public short[] soundOffsets;
    public int nextSound = 0;
    public Sound sound;
    public int playingSound;
    /**
     * Tone data per sound id; null until readSound fills it and again after releaseSound.
     */
    public byte[][] soundData;
    public int channelCount = -1;
    public int soundSlotCount = 0;
    /**
     * Loop count passed to the last playSound, reused when setSoundGain restarts playback.
     */
    public int soundLoop = 1;
    public static Font font;
    /**
     * Width in pixels of the widest line drawn or measured by the last drawWrappedText call;
     * buildItemImage sizes item images from it.
     */
    public static int maxTextWidth;
    /**
     * Strings that drawWrappedText inserts for &1, &2 and so on; drawMenu keeps its row labels
     * here and updateScreen fills it for the level list and the variant menu.
     */
    public static StringBuffer menuLabels[];
    /**
     * Character position where the next page of paged text starts; 0 when the text has no further
     * page, which the result page reads to know it showed the last one.
     */
    public static int textOffset;
    /**
     * Read and write positions in the 16-slot press and release rings: key events write at
     * inputTail, and advanceKeyQueue consumes one slot per frame at inputHead.
     */
    public int inputHead;
    public int inputTail;
    /**
     * Keys currently down, changed directly by every press and release event; play reads it
     * through updateKeyEdges.
     */
    public int keysHeld;
    /**
     * Key state rebuilt from the rings one slot per frame, so a press and release between two
     * frames still shows as one frame with the key down.
     */
    public int keysState;
    public int pressQueue[];
    public int releaseQueue[];
    /**
     * Keys treated as held this frame; keysPressed holds only the bits that were not set in the
     * previous frame, and keysPrev remembers that previous mask.
     */
    public int frameKeys;
    public int keysPrev;
    public int keysPressed;
    public int lastKey;
    public int lastKeyTime;
    public int pressCount;
    /**
     * Maps each mapKeyCode index (0 to 34) to a key bit mask; paint points it at menuKeyTable for
     * menu screens and at levelKeyTable during play.
     */
    public int keyMap[];
    public int menuKeyTable[];
    public int secondKeyTable[];
    public Random rnd;
    /**
     * World pixel of the view's top-left corner; the visible play area is 96 by 53 pixels.
     */
    public int viewX;
    public int viewY;
    /**
     * Size of the wrap-around frame buffer in tiles and pixels, set by initMap to 13 by 8 tiles,
     * 104 by 64 pixels.
     */
    public int tileCols;
    public int tileRows;
    public int viewWidth;
    public int viewHeight;
    /**
     * Map size in blocks; a block is 4 by 4 tiles of 8 pixels, so 32 pixels square, and mapSize is
     * the block count.
     */
    public int mapWidth;
    public int mapHeight;
    public int mapPixelWidth;
    public int mapPixelHeight;
    public int mapSize;
    /**
     * Sixteen tile numbers per block definition, four rows of four.
     */
    public byte blockTiles[];
    /**
     * One block number per map cell, row by row, read as unsigned.
     */
    public byte mapBlocks[];
    /**
     * Per tile: the low nibble holds movement flags (bit 1 lets actors change x, bit 2 lets them
     * change y) and the high nibble picks the 16-colour palette bank.
     */
    public byte tileAttributes[];
    public int mapOriginX;
    public int mapOriginY;
    public int tileRowStride;
    public int pixelRowStride;
    /**
     * Tile graphics, 32 bytes per 8x8 tile with two 4-bit pixels per byte.
     */
    public byte tilePixels[];
    /**
     * 104x64 pixels in the 12-bit 444 format of DirectGraphics; tiles are written at map
     * coordinates modulo its size, so it wraps around as the view scrolls.
     */
    public short[] frameBuffer;
    public short[] palette;
    /**
     * The 64 decoded pixels of cachedTile, reused while consecutive drawBlock calls draw the same
     * tile.
     */
    public short[] tileCache;
    public int cachedTile;
    /**
     * Names of the tile set and map whose data is in the buffers; stepLoad returns 100 at once
     * when both match the requested ones.
     */
    public StringBuffer loadedTileSet = null;
    public StringBuffer loadedMap = null;
    /**
     * stepLoad stage: 100 when idle or finished, 20 after the tile set, 40 after the block
     * definitions.
     */
    public int loadStage = 100;
    /**
     * Level loading step advanced by paint, one per frame up to 21 where it waits for a key; -1
     * means the level is in play.
     */
    public int loadStep = 0;
    public int levelTextBank = 4;
    /**
     * Level index, masked to 0 to 7 by paint before loading.
     */
    public int level = 0;
    /**
     * Play frame counter, the clock for the deadline fields and for blinking and animation phases.
     */
    public int ticks = 0;
    /**
     * World point the view follows; savedTargetX and savedTargetY keep the previous one when
     * advanceStep or scrollToLinked jump elsewhere.
     */
    public int scrollTargetX;
    public int scrollTargetY;
    public int savedTargetX;
    public int savedTargetY;
    /**
     * Left and right x of the span scrollToLinked reads from the linked entity, entityX to entityX
     * plus cooldown.
     */
    public int spanLeft = 0;
    public int spanRight = 0;
    /**
     * Five ints per level read from D10 by loadResources; paint's loading steps turn them into
     * file names and offsets.
     */
    public int levelFiles[];
    /**
     * Set by planMove when the active actor walked this frame; drives scrollLead and whether the
     * follower replays its trail.
     */
    public boolean moved = true;
    public boolean resetLead = false;
    /**
     * Pixels the view leads ahead of the active actor in its facing direction, 0 to 20; resetLead
     * asks updateScroll to zero it on the next call.
     */
    public int scrollLead;
    /**
     * Key bit table used during play, loaded with each level from D10.
     */
    public int levelKeyTable[];
    /**
     * Frames since the current result or loading page started; setting it to -1 makes the next
     * frame redraw that page.
     */
    public int screenTicks = 0;
    public boolean suspended = false;
    public boolean levelLoaded = false;
    /**
     * Play sub-state read by paint each frame; handleEvent, drawMenu and showMessage set it back
     * to 0 when they finish.
     */
    public int state;
    /**
     * Index of the spawn record loadLevel reads, advanced when a checkpoint entity is passed;
     * checkpointCount is the number of spawn records in the level.
     */
    public int checkpoint;
    public int checkpointCount;
    public int selectedIndex;
    /**
     * Shared play flags set and cleared across the play methods; for example 1 marks a lone
     * passage, 2 a pending move, 4 a message to show, 0x80 a look, 0x100 a result due and 0x200 a
     * view jump.
     */
    public int flags = 0;
    /**
     * flags as of the last drawActor call, compared to spot a change of bit 0x20.
     */
    public int lastFlags = -1;
    public int resultTextId;
    /**
     * Target set by handleEvent for an attack-6 sequence; planMove hands dragY to advanceStep when
     * the sequence ends.
     */
    public int dragX;
    public int dragY;
    /**
     * Two actors of 15 ints each, actor 0 from index 0 and actor 1 from 15, so actorData[25] is
     * actor 1's slot 10; slots 11 and 13 hold checkpoint copies of slots 10 and 12.
     */
    public int actorData[];
    /**
     * Six live counters (0 to 5) and their checkpoint copies at 6 to 11, paired 0-6, 1-7, 3-8,
     * 4-9, 2-10 and 5-11 by reset and updateEntity.
     */
    public byte counters[];
    /**
     * Which actor (0 or 1) the player controls; the other one follows through moveFollower.
     */
    public int activeBank = 0;
    /**
     * Bits 0x20 and 0x40 are set by updateUnit when a unit lands a hit and halve the actor's speed
     * in planMove.
     */
    public int hitFlags = 0;
    public int dialogTimer = 0;
    /**
     * 32 trail entries of (x, y, facing) written by the moving actor and replayed by the follower;
     * each actor's slot 14 points into it and wraps at 32.
     */
    public int trail[];
    public int dx;
    public int dy;
    public byte speed;
    /**
     * Output of toTileCoords: block index, tile column and row inside the block, pixel offsets
     * inside the tile.
     */
    public int[] cellCoords;
    /**
     * Loaded from D10 and indexed by an animation key: planMove, moveFollower and updateUnit read
     * entry mode*2+1 as the frame count of that mode, while drawUnit and drawActor add entries to
     * sprite ids.
     */
    public int limits[];
    public int frameTableD[];
    public int frameTableS[];
    public int frameTableX[];
    public int frameTableR[];
    public int frameTableL[];
    public int frameTableE[];
    /**
     * Base sprite id and cycle length of the marker drawActor draws over the active actor.
     */
    public int actionCodes[];
    /**
     * Indexed facing*3; updateScroll and paint read the first entry to push the view ahead of the
     * actor.
     */
    public int directions[];
    /**
     * Text id of each context-menu row, handed to handleEvent on confirm.
     */
    public int menuEntries[];
    public int messageTextId;
    /**
     * Groups of entity indices: a header byte with bit 7 set carrying the group number, a count,
     * then the indices; listGroup searches it.
     */
    public byte groupData[];
    public byte groupDataLength;
    /**
     * Number of entities flagged 0x2 seen while loading with mode 0; sizes the saved arrays.
     */
    public byte savedCount = 0;
    /**
     * Copies of the 0x2-flagged entities taken by restoreState before a reload and written back
     * afterwards.
     */
    public short[] savedX;
    public short[] savedY;
    public short savedCooldown[];
    public short savedAggro[];
    public byte savedType[];
    public byte savedFlags[];
    public byte savedExtra[];
    public byte savedAnimState[];
    public byte savedActionParams[];
    public short[] savedLink;
    public short savedEntityState[];
    public byte blockExtra[];
    public byte savedCursorData[];
    public byte entityCount;
    /**
     * Per-entity arrays filled by loadLevel; block entities (type bit 7) use cooldown and aggro as
     * their box size, and units (types 24 to 29) use cursorData as the count planMove's hits take
     * down.
     */
    public short[] entityX;
    public short entityY[];
    public short[] cooldown;
    public short[] aggro;
    public byte entityType[];
    public byte entityFlags[];
    public byte entityExtra[];
    public byte animState[];
    public byte actionParams[];
    public short entityLink[];
    public short entityState[];
    public byte cursorData[];
    /**
     * Four signed insets per animation state widening sprite hit boxes.
     */
    public byte hitInsets[];
    /**
     * Entities picked for this frame by listGroup; only these are updated and drawn.
     */
    public byte activeCount;
    public byte activeIds[];
    /**
     * Four ints per level: sprite frame base, result text id plus one, and two image ids loaded
     * while the level loads.
     */
    public int levelInfo[];
    /**
     * Seven ints per level: entries 0 and 1 are totals for the score, 2 the starting flags, 4 and
     * 5 the starting values of actor 0's and actor 1's slot 12.
     */
    public int levelValues[];
    /**
     * Index of the first entity whose type has bit 7 set; entityLink values count waypoints from
     * here.
     */
    public byte firstWaypoint;
    /**
     * Unit the active actor attacks this frame, chosen in planMove; -1 for none.
     */
    public int bestTarget;
    /**
     * Rises by 2 per frame while actor 0 holds the attack key, capped at 100; updateEntity does
     * nothing once it reaches 100.
     */
    public byte energy = 0;
    public byte savedEnergy = 0;
    /**
     * Added to each unit's attack charge per frame in updateUnit.
     */
    public byte healthLevel = 0;
    /**
     * Tick deadlines, -1 when unset: resultDeadline delays the result page, attackDeadline and
     * hurtDeadline space out hits, scrollDeadline ends a view pause.
     */
    public long resultDeadline = -1L;

    public long attackDeadline = -1L;
    public long hurtDeadline = -1L;
    public long scrollDeadline = -1L;
    /**
     * Frame counter shared by all type 22 entities; -1 restarts it.
     */
    public int type22Frame = -1;
    public int focusEntity;
    public int focusIndex = -1;
    public boolean sceneHidden;
    /**
     * Selected context-menu row, -1 while the menu must be rebuilt; menuCancel is a row to
     * preselect on the next rebuild and menuTarget the entity the menu works on.
     */
    public int menuSelect = -1;
    public int menuCancel = -1;    
    public int menuTarget = -1;
    /**
     * Entity the active actor bumped into during this move, -1 if none; updateGame opens the menu
     * on it.
     */
    public int collidedIndex = -1;
    public int menuWidth = 0;
    public int menuEntryCount = 0;
    /**
     * Slot (0 to 7) holding each image id, or -1 when not loaded.
     */
    public byte imageSlots[];
    /**
     * Per slot, six shorts per frame: source x, source y, width with bit 15 as the flip flag,
     * height, anchor x, anchor y.
     */
    public short[][] frameTables;
    public Image images[];
    /**
     * Software clip applied by drawSprite before it sets the Graphics clip.
     */
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public int loadedImages = 0;
    /**
     * Text variant (0 to 4) whose file and offset loadTextBank reads for each bank.
     */
    public byte textVariant;
    /**
     * Slot holding each text bank, -1 when not loaded; -2 at index 0 asks for the menu text.
     */
    public byte textSlots[];
    /**
     * Strings per slot, eleven slots.
     */
    public StringBuffer labelTable[][];
    public int loadedTexts = 0;
    /**
     * Thirteen tables of text ids from D4, loaded on first use by getTable.
     */
    public int menuTables[][];
    public byte introStage = 0;
    /**
     * Sprite ids of image 6, frames 0 to 2, shown in turn by screen 1.
     */
    public int introFrames[] = {0x60000,0x60001,0x60002};
    public long lastMessageTime;
    public Random rng;
    /**
     * currentScreen is shown, nextScreen requested, paintedScreen the one paint last drew and
     * previousScreen the one before it.
     */
    public byte currentScreen = 1;
    public byte paintedScreen = 0;
    public byte nextScreen = 1;
    public byte previousScreen;

    /**
     * 0 keeps screen 2 from starting its music; set to 0 after a hide and back to 1 when screen 2
     * is left.
     */
    public int musicAllowed = 1;
    /**
     * 0 while a screen opens, 1 while it is shown, 2 while it closes.
     */
    public byte transitionState = 0;
    public byte menuBuilt = 0;
    public byte variantChoice = 0;
    public int transitionTicks = 0;
    public int textPage = 0;
    public int lastSelection = 0;
    /**
     * Screen to go to after a confirmation or result page; 18 marks a result page opened from the
     * pause menu.
     */
    public byte afterActionScreen = 0;
    public int selection = 1;
    public int previousSelection = 1;
    public int menuTop = 0;
    public int builtItems = 0;
    /**
     * x,y of each item image, two ints per item; drawnPositions holds where each was last drawn.
     */
    public int itemPositions[];
    public int drawnPositions[];
    public Image itemImages[];
    public int itemSizes[];
    public int savedSelections[];
    /**
     * Bit per item whose text id is not negative; only these can be selected.
     */
    public int enabledMask = 0;
    public int wallTimer = 0;
    public int confirmTable = 0;
    public int maxStep = 3;
    /**
     * Grey level of each item frame: 255 when selected, fading by 30 per frame down to 31.
     */
    public int itemBrightness[];
    /**
     * Vertical scroll of the items; eases toward slideTarget by half the gap each frame.
     */
    public int slideOffset;
    public int slideTarget;
    /**
     * Set when a shown item reaches below y 52, so updateMenu draws the scroll arrows.
     */
    public boolean overflowing;
    /**
     * Flags of the current screen from screenFlagTable; 1 << 10 while play is shown.
     */
    public int screenFlags = 0;
    public int screenFlagTable[];
    /**
     * Number of levels that can be chosen, stored in the settings record.
     */
    public byte levelsUnlocked = 0;
    public byte chosenLevel = 0;
    public byte confirmed = 0;
    /**
     * 1 once loadSettings ran, so later calls keep the values in memory.
     */
    public int settingsRead = -1;
    public int markerFrame;
    private MainMidlet owner;
    /**
     * Set by hideNotify so the next paint clears the screen, resets input and redraws everything.
     */
    public boolean fullRedraw = false;
    /**
     * Counts hides, so paint can tell whether a hide happened while it ran.
     */
    public int hideCount = 0;

    
    /**
     * Frame loop on its own thread, running until owner.state becomes 0. While the canvas is
     * shown, repaint plus serviceRepaints runs paint synchronously, then the thread waits on its
     * own monitor for what is left of frameDelay; with frameDelay 66 and a 20 ms paint it waits 46
     * ms. While hidden it only yields. On exit it stops sound and destroys the MIDlet.
     */
    public void run() {
        while (owner.state != 0) {

            if (isShown()) {
                frameStart = System.currentTimeMillis();

                repaint();
                serviceRepaints();

                elapsedMs = System.currentTimeMillis() - frameStart;

                if (elapsedMs < frameDelay) {
                    try {
                        synchronized (this) {
                            wait(frameDelay - elapsedMs);
                        }
                        // Measured again after the wait, since a notify or interrupt can end it
                        // early; an exception from wait is ignored.
                        elapsedMs = System.currentTimeMillis() - frameStart;
                    } catch (Exception e) {
                    }
                }

            }
            // Gives other threads, event delivery among them, a chance to run between frames.
            Thread.yield();
        }
        stopAllSound();
        owner.destroyApp(false);
        owner.notifyDestroyed();
    }
    
    /**
     * Sets the two bottom labels; paint draws them when it sees labelDirty, so a null leaves that
     * side empty.
     */
    public void setText(StringBuffer main, StringBuffer right) {
        leftLabel = main;
        rightLabel = right;
        labelDirty = 1;
    }    

    /**
     * Switching variant drops every loaded bank and reloads all of them, because loadTextBank
     * picks the file and offset per variant.
     */
    public void setTextVariant(int state) {
        if (textVariant != state) {
            clearTexts();
            textVariant = (byte) state;
            loadAllText();
        }
    }

    // The page table starts with a little-endian 16-bit offset per page;
    // at that offset come the sound count and the sound ids of the page.
    public int getSoundCount() {
        // No loaded page means no sounds to count.
        if (currentPage == -1) return 0;
        int base = (pageTable[currentPage * 2] & 0xFF) + (pageTable[currentPage * 2 + 1] << 8);
        return pageTable[base];
    }

    /**
     * Loads one sound of the current page per call, so loading can be spread over frames. Returns
     * true once nextSound reaches the page's sound count, and also when no page is set.
     */
    public boolean loadNextSound() {
        if (currentPage == -1) return true;

        int base = (pageTable[currentPage * 2] & 0xFF) + (pageTable[currentPage * 2 + 1] << 8);
        byte soundId = pageTable[base + 1 + nextSound];
        InputStream sounds = null;

        try {
            // Each call reopens S0, because the stream only skips forward and every sound's offset
            // counts from the start of the file.
            sounds = getClass().getResourceAsStream("S0");

            // soundOffsets holds two shorts per sound id: its byte offset within resource "S0" and
            // its length.
            sounds.skip(soundOffsets[soundId * 2]);
            readSound(soundId, sounds, soundOffsets[soundId * 2 + 1]);

            // nextSound advances only on success, so a failed read is retried on the next call.
            nextSound++;
        } catch (Exception e) {
        }
        // Closed after success and failure alike; closeStream ignores a null stream.
        closeStream(sounds);

        // With three sounds on the page the third successful call returns true; a failure keeps
        // returning false.
        return (nextSound == getSoundCount());
    }

    /**
     * Ids not below pageCount are ignored, and loading the page already current does nothing.
     * Any other current page is unloaded first.
     */
    public void loadPage(int pageId) {
        if (currentPage == pageId) return;
        if (pageId >= pageCount) return;
        // Unloading first stops playback and frees the old page's sound data.
        if (currentPage != -1) unloadPage(false);

        int base = (pageTable[pageId * 2] & 0xFF) + (pageTable[pageId * 2 + 1] << 8);
        InputStream sounds = null;

        try {

                // The count byte comes first, then one id per sound; S0 is reopened for each sound
                // because its offset counts from the file start.
                int soundCount = pageTable[base++];
            while (soundCount > 0) {

                byte soundId = pageTable[base++];
                sounds = getClass().getResourceAsStream("S0");

                sounds.skip(soundOffsets[soundId * 2]);
                readSound(soundId, sounds, soundOffsets[soundId * 2 + 1]);
                closeStream(sounds);

                soundCount--;
            }

        } catch (Exception e) {
            // A failed read stops the loop; the page is still marked current with the sounds read
            // so far.
            closeStream(sounds);
        }
        currentPage = (byte) pageId;
    }

    /**
     * With keepPrecaching the page stays current and nextSound restarts at 0, so loadNextSound can
     * load its sounds again one by one; otherwise no page is current afterwards.
     */
    public void unloadPage(boolean keepPrecaching) {
        if (currentPage == -1) return;
        // Playback is silenced and stopped before the page's data is dropped.
        setSoundGain(0, 0);
        setSoundGain(1, 0);
        stopSound(0);
        stopSound(1);

        int base = (pageTable[currentPage * 2] & 0xFF) + (pageTable[currentPage * 2 + 1] << 8);

        int soundCount = pageTable[base++];
        while (true) {
            if (soundCount == 0) {
                if (!keepPrecaching) currentPage = -1;
                else nextSound = 0;
                return;
            }
    
            // Every id listed on the page is released, whether or not it was loaded.
            releaseSound(pageTable[base++]);
            soundCount--;
        }
    }

    /**
     * A product of zero or less, as when SB gave no sounds, leaves sound off, so playSound and the
     * gain calls do nothing. One Sound object is created once with a placeholder 100 Hz, 100 ms
     * tone and later re-initialised with each sound's data.
     */
    public void initSoundSlots(int count, int soundCount) {

        if ((count * soundCount) <= 0) return;

        if (sound == null) sound = new Sound(100, 100);
        if (soundData == null) soundData = new byte[soundCount][];
        channelCount = count;
        this.soundSlotCount = soundCount;
        // -1 makes the next playSound pass its data to init.
        playingSound = -1;
    }

    /**
     * Drops the data and asks for a garbage collection to free it.
     */
    public void releaseSound(int soundId) {
        soundData[soundId] = null;
        System.gc();
    }

    /**
     * A sound already in memory is kept and the stream is left unread.
     */
    public void readSound(int soundId, InputStream soundStream, int length) throws Exception {
        if (soundData[soundId] == null) {
            soundData[soundId] = new byte[length];
            readBytes(soundStream, soundData[soundId], 0, length);
        }
    }

    /**
     * Plays a loaded tone sound at gain priority*255, so the usual soundVolume of 1 gives 255;
     * priority 0 only stops the current sound. The data is passed to init only when a different
     * sound is asked for, and the loop count is remembered for setSoundGain. Ids with no data, or
     * above soundSlotCount, are ignored.
     */
    public void playSound(int soundId, int playType, int priority, int loop) {
        if (soundId > soundSlotCount) return;
        if (soundData[soundId] == null) return;
        if (sound == null) return;

        sound.stop();
        if (priority != 0) {
            if (playingSound != soundId) sound.init(soundData[soundId], Sound.FORMAT_TONE);
            sound.setGain(priority * 255);
            sound.play(loop);
            playingSound = soundId;
        }


        soundLoop = loop;
    }


    /**
     * There is a single Sound, so slotId is not used: volume 0 stops it, anything else sets gain
     * volume*255 and restarts it with the last loop count.
     */
    public void setSoundGain(int slotId, int volume) {
        if (sound != null) {
            if (volume == 0) {
                sound.stop();
            } else {
                sound.setGain(volume * 255);
                sound.play(soundLoop);
            }
        }
    }


    /**
     * slotId is not used; there is a single Sound.
     */
    public void stopSound(int slotId) {
        if (sound != null) sound.stop();
    }

    /**
     * Called when the frame loop ends.
     */
    public void stopAllSound() {

        setSoundGain(0, 0);
        stopSound(0);
    }

    /**
     * Adding 256 and masking gives 0 to 255: -1 becomes 255 and 5 stays 5.
     */
    public static int unsignedByte(byte in) {
        return (0xff & (in + 256));
    }

    /**
     * Reads four bytes little-endian; the first three are made unsigned and the top byte keeps its
     * sign, which fills bits 24 to 31. Bytes 8, 0, 0, 0 give 8, the settings marker.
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
     * Writes the four bytes low first and returns the offset just past them.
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

    /**
     * read() returns -1 at the end of the stream, which casts to the same 0xff byte returned on an
     * exception.
     */
    public static byte readByte(InputStream stream) {
        try {
            return (byte) stream.read();
        } catch (Exception ex) {
            return (byte) 0xff;
        }
    }

    /**
     * Low byte first; the compound assignment casts back to short, so bytes 0x34, 0x12 give 0x1234
     * and a high byte of 0x80 or more gives a negative value. At the end of the stream the result
     * is -1.
     */
    public static short readShort(InputStream stream) {
        short value = 0;
        try {
            value = (short) stream.read();
            value |= stream.read() << 8;
        } catch (Exception e) {
        }
        return value;
    }

    public static int readInt(InputStream stream) {
        int value = 0;
        try {
            // Little-endian: the first byte read is the low byte, the next three fill bits 8 to 31.
            value = stream.read();
            value |= stream.read() << 8;
            value |= stream.read() << 16;
            value |= stream.read() << 24;
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Always stores count bytes, because readByte absorbs failures; past the end of the stream
     * they read as -1.
     */
    public static void readBytes(InputStream stream, byte[] target, int offset, int count) {
        try {
            for (int i = 0; i < count; i++) {
                target[offset++] = readByte(stream);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stores count little-endian shorts through readShort.
     */
    public static void readShorts(InputStream stream, short[] target, int offset, int count) {
        try {
            for (int i = 0; i < count; i++) {
                target[offset++] = readShort(stream);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stores count little-endian ints through readInt.
     */
    public static void readInts(InputStream stream, int[] target, int offset, int count) {
        try {
            for (int i = 0; i < count; i++) {
                target[offset++] = readInt(stream);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns how many bytes were passed, fewer than count when the stream ends, or -1 on an
     * exception.
     */
    public static int skipBytes(InputStream stream, int count) {
        try {
            // A buffered stream skips only to the end of its buffer, so skip until all are passed.
            int skipped = 0;
            long n;
            while (skipped < count && (n = stream.skip(count - skipped)) > 0) skipped += n;
            return skipped;
        } catch (Exception ex) {
        }
        return -1;
    }

    /**
     * Any exception, including the one a null stream raises, is ignored.
     */
    public static void closeStream(InputStream stream) {
        try {
            stream.close();
        } catch (Exception ex) {
        }
    }
    
    /**
     * Writes slot recordId as record recordId + 1, since record ids start at 1. Missing records
     * are first added empty so that id exists; for slot 0 in a new store one empty record is
     * added. Returns length on success, -1 when the store lacks room or fails.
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
            // The record's current size counts as room, since setRecord replaces it.
            if (rs.getSizeAvailable() + rs.getRecordSize(recordId) < length) {
                rs.closeRecordStore();
                return -1;
            }

            rs.setRecord(recordId, data, 0, length);

            result = length;
            if (rs != null) rs.closeRecordStore();
        } catch (RecordStoreException ex) {
            result = -1;
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }

        return result;
    }
    /**
     * Reads slot recordId as record recordId + 1; a store that does not exist throws on opening
     * without create, which returns null.
     */
    public static byte[] readRecord(String name, int recordId) {
        RecordStore rs = null;
        recordId++;
        byte[] rec;
        try {
            rs = RecordStore.openRecordStore(name, false);
            // Returns null when the slot was never written.
            if (rs.getNumRecords() < recordId) {
                rs.closeRecordStore();
                return null;
            }

            rec = rs.getRecord(recordId);
            if (rs != null) rs.closeRecordStore();
        } catch (RecordStoreException e) {
            rec = null;
        }
        return rec;
    }

    

    
    /**
     * Draws the text at the nine positions within one pixel, centre included, in the current
     * colour; the caller then draws it on top in another colour, leaving a one-pixel outline.
     */
    public static void drawOutlinedText(String text, Graphics g, int x, int y, int anchor) {

        for (int dx = -1; dx < 2; dx++)
            for (int dy = -1; dy < 2; dy++)
                g.drawString(text, x + dx, y + dy, anchor);

    }

    // Word-wrapped text: '@' ends a line, "&n" inserts menuLabels[n - 1].
    // Flag 1 draws an outline, flag 2 centres the block vertically after a
    // measuring pass, flag 4 pages the text from textOffset up to maxHeight.
    public static int drawWrappedText(StringBuffer buf, Graphics g, int x, int y, int anchor, int face, int style, int size, int lineHeight, int width, int maxHeight, int color, int flags, int outlineColor) {
        // Lines are built word by word, a word being everything up to and including the next
        // space; a line is flushed when adding the next word would pass width, when the text is
        // used up, or at '@'. Lines are drawn only when g is not null, so a null g just measures.
        // Returns the y after the last line: "ab cd" that wraps into two lines from y 0 returns
        // 22.
        String text = buf.toString();

        font = Font.getFont(face, style, size);
        if (g != null) g.setFont(font);
        String word = "";

        int height = lineHeight;

        if ((flags & 4) != 0) {
            // Paging continues from textOffset; without flag 4 the offset is reset so a later
            // paged call starts from the beginning.
            text = text.substring(textOffset);
        } else textOffset = 0;


        int pos = 0, i = 0;
        StringBuffer line = new StringBuffer();
        int len = text.length();
        maxTextWidth = 0;
        int orgY = y;
        // The measuring pass of flag 2 counts from 0 and draws nothing, so y ends as the block
        // height.
        if ((flags & 2) != 0) y = 0;
        while (i < len) {

            int newline = text.indexOf(" ", pos);

            // With no space left the word runs to the end of the text.
            if (newline == -1) newline = text.length() - 1;
            word = text.substring(pos, newline + 1);

            int pos2 = word.indexOf("@");
            if (pos2 != -1) {
                word = word.substring(0, pos2);
                // i counts consumed characters; the '@' counts here and the line's characters when
                // it is flushed.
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
                // Label ids start at 1; "&0" or a '&' with no digits reads menuLabels[-1].
                String sub = menuLabels[id - 1].toString();
                // The label replaces "&" and its digits in the text itself and is then split into
                // words like the rest; i advances over the j replaced characters and len grows by
                // the label length, so len minus i still equals the characters left.
                text = text.substring(0, pos) + sub + text.substring(pos + j);

                i += j;

                len += sub.length();
                word = "";
            } else pos += word.length();

            int lineWidth2 = font.stringWidth(word + line.toString());


            // Flush when the word overflows the line, when the text is used up, or at '@'.
            if ((lineWidth2 > width) || (i + line.length() >= len) || (pos2 != -1)) {

                if (pos2 != -1) {
                    // At '@' the part before it joins the line if it fits and pos moves past the
                    // '@'; if it does not fit, pos stays and the next line starts with it.
                    if (lineWidth2 < width) {
                        line.append(word);
                        pos += pos2 + 1;
                    }
                    word = "";
                }
                if ((flags & 2) == 0) {
                    String sub = line.toString().replace('\u00A7', ' ');
                    if (g != null) {
                        if ((flags & 1) != 0) {
                            g.setColor(outlineColor);
                            drawOutlinedText(sub, g, x, y, anchor);
                        }

                        g.setColor(color);
                        g.drawString(sub, x, y, anchor);
                    }
                    int stringWidth = font.stringWidth(sub);
                    if (stringWidth > maxTextWidth) maxTextWidth = stringWidth;
                }

                i += line.length();
                line.setLength(0);
                y += lineHeight;
                height += lineHeight;
                // With paging, stop once the text height passes maxHeight.
                if ((flags & 4) != 0) if (height > maxHeight) break;

            }

            line.append(word);
        }

        // The second pass draws the block centred on the original y: for 3 lines the measured y is
        // 33, so drawing starts 16 pixels higher.
        if ((flags & 2) != 0) return drawWrappedText(buf, g, x, orgY - (y >> 1), anchor, face, style, size, lineHeight, width, maxHeight, color, flags & ~2, outlineColor);

        // With text left over, textOffset moves to the start of the word not yet shown; otherwise
        // it becomes 0, telling the caller the last page was drawn.
        if ((flags & 4) != 0) if (i < len) textOffset += pos - word.length();
        else textOffset = 0;

        return y;
    }

    /**
     * Draws a white box with a one-pixel border in color and an inner bar inset 2 pixels, filled
     * to progress/max of the inner width: a 96-wide bar at 10 of 20 fills 46 of its 92 inner
     * pixels.
     */
    public static void drawProgressBar(int x, int y, int width, int height, int progress, int max, int color, int fillColor, Graphics g) {
        int width2 = width - 4;

        g.setColor(0xffffff);
        g.fillRect(x, y, width, height);
        g.setColor(color);
        g.drawRect(x, y, width - 1, height - 1);       

        width2 = progress * width2 / max;
        g.setColor(fillColor);
        g.fillRect(x + 2, y + 2, width2, height - 4);    
    }

    /**
     * Turns a key code into an index into keyMap: digits give 0 to 9, star 10 and pound 11, a
     * fixed set of device codes give 12 to 21, 32 and 33, the game actions of other keys 23 to 31,
     * and anything else 34.
     */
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

        // Only reached for codes not matched above, so these game actions come from keys the
        // device maps to them.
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
        return 34;
    }

    /**
     * Clears the mapped bits in keysHeld and records them in the release ring.
     */
    public void keyReleased(int keyCode) {
        releaseKeys(keyMap[mapKeyCode(keyCode)]);
    }

    public void keyPressed(int keyCode) {
        lastKeyTime = frameCounter;
        // pressCount holds how many times the same key was pressed in a row.
        if (lastKey == keyCode) pressCount++;
        else
            pressCount = 1;
        lastKey = keyCode;
        pressKeys(keyMap[mapKeyCode(keyCode)]);
    }

    /**
     * Each event takes its own ring slot, so several events between two frames are consumed one
     * per frame; inputTail wraps at 16.
     */
    public void pressKeys(int mask) {
        keysHeld |= mask;
        pressQueue[inputTail++] |= mask;
        inputTail &= 15;
    }

    /**
     * Mirrors pressKeys for the release ring.
     */
    public void releaseKeys(int mask) {
        keysHeld &= ~mask;
        releaseQueue[inputTail++] |= mask;
        inputTail &= 15;
    }

    /**
     * Play reads the live keysHeld directly. keysPressed keeps only bits that turned on: previous
     * 0b0010 and now 0b0110 give 0b0100.
     */
    public void updateKeyEdges() {
        frameKeys = keysHeld;
        keysPressed = (frameKeys ^ keysPrev) & frameKeys;
        keysPrev = frameKeys;
    }

    /**
     * Applies one ring slot per frame, release before press, then clears it; the head stops at the
     * tail, so an empty ring keeps reading cleared slots.
     */
    public void advanceKeyQueue() {
        keysState &= ~releaseQueue[inputHead];
        keysState |= pressQueue[inputHead];
        releaseQueue[inputHead] = 0;
        pressQueue[inputHead] = 0;
        if (inputHead != inputTail) inputHead = (inputHead + 1) & 15;

        frameKeys = keysState;
        keysPressed = (frameKeys ^ keysPrev) & frameKeys;
        keysPrev = frameKeys;
    }

    /**
     * Head 15 and tail 0 make the first advanceKeyQueue read the cleared slot 15 and then step to
     * slot 0, where the next event is written.
     */
    public void clearInput() {
        frameCounter = 0;
        while (frameCounter < 16) releaseQueue[frameCounter] = pressQueue[frameCounter++] = 0;

        pressCount = 0;
        lastKeyTime = 0;
        lastKey = 0;
        keysPressed = 0;
        keysPrev = 0;
        frameKeys = 0;
        keysState = 0;
        keysHeld = 0;
        inputTail = 0;
        inputHead = 15;
    }

    public void initMap() {
        // fixed 13 x 8 tile viewport and its frame buffer
        tileCols = 104 / 8;
        viewWidth = tileCols * 8;
        mapOriginX = 0;
        // 48/8 + 1 + 1 gives 8 rows, so the buffer is 104 by 64 pixels, one tile wider and eleven
        // pixels taller than the 96x53 view.
        tileRows = 48 / 8 + 1;
        tileRows++;
        viewHeight = tileRows * 8;
        mapOriginY = 0;
        // Reallocated for each new tile set; freeBuffers drops it.
        frameBuffer = new short[viewWidth * viewHeight];

        // Frame-buffer strides: one tile row (8 pixel rows) is 13 << 6 = 832 entries, one pixel row
        // 13 << 3 = 104.
        tileRowStride = tileCols << 6;
        pixelRowStride = tileCols << 3;
    }

    /**
     * Clearing the names makes the next stepLoad load everything again.
     */
    public void freeBuffers() {
        loadedTileSet = null;
        loadedMap = null;
        frameBuffer = null;
        tilePixels = null;
        System.gc();
    }

   /**
    * Reads the map from the named resource at offset: width and height in blocks, then
    * width*height block numbers, then the level's spawn and entity records through loadLevel on
    * the same stream. A 10 by 4 block map is 320 by 128 pixels. The view goes back to 0,0.
    */
   public void loadMap(StringBuffer name, int offset) {
      InputStream stream = getResource(name.toString());
      skipBytes(stream, offset);
      this.mapWidth = readByte(stream);
      this.mapHeight = readByte(stream);
      this.mapSize = this.mapWidth * this.mapHeight;
      this.mapBlocks = new byte[this.mapSize];
      readBytes(stream, this.mapBlocks, 0, this.mapSize);
      this.loadLevel(stream, 0);
      closeStream(stream);
      this.mapPixelWidth = this.mapWidth * 4 * 8;
      this.mapPixelHeight = this.mapHeight * 4 * 8;
      this.viewX = 0;
      this.viewY = 0;
   }

   // Loads the tile set and the map in stages; returns the progress reached (20, 40, 100).
   public int stepLoad(StringBuffer tileSetName, StringBuffer mapName, int offset) {
      // One stage per call so loading spreads over frames: the tile set, then the block
      // definitions, then the frame buffer; paint calls it until it returns 100, which it does at
      // once when both names match.
      if(this.loadedTileSet != null && this.loadedMap != null && tileSetName.toString().compareTo(this.loadedTileSet.toString()) == 0 && mapName.toString().compareTo(this.loadedMap.toString()) == 0) {
         return 100;
      } else {
         if(this.loadStage == 100) {
            this.freeBuffers();
            // Room for 128 tiles of 32 bytes; the tile count byte stores one less than the count.
            this.tilePixels = new byte[4096];
            this.tileCache = new short[64];
            this.cachedTile = -1;
            this.palette = new short[256];
            InputStream stream = getResource(tileSetName.toString());

            // 256 palette entries, the 16 banks of 16 colours that drawBlock indexes.
            for(int i = 0; i < 256; ++i) {
               this.palette[i] = readShort(stream);
            }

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
               // Block count as an unsigned byte, then 16 tile numbers per block.
               int blocks = readByte(stream);
               if(blocks < 0) {
                  blocks += 256;
               }

               this.blockTiles = new byte[blocks * 4 * 4];

               for(int i = 0; i < blocks; ++i) {
                  readBytes(stream, this.blockTiles, i * 4 * 4, 16);
               }

               // Attribute count, also stored as one less.
               int tileCount = unsignedByte(readByte(stream)) + 1;
               this.tileAttributes = new byte[tileCount];
               readBytes(stream, this.tileAttributes, 0, tileCount);
               closeStream(stream);
               this.loadStage = 40;
               return this.loadStage;
            } else {
               // The names are stored only now, so an unfinished load is never taken for a
               // finished one.
               this.loadedTileSet = tileSetName;
               this.loadedMap = mapName;
               this.initMap();
               this.loadStage = 100;
               return this.loadStage;
            }
         }
      }
   }

   /**
    * Places the view around world point x,y, 48 pixels to its left and 43 above, and redraws the
    * whole buffer. The map is split at mapPixelWidth/2 into halves the view never spans: from the
    * left half the view stays within 0 to half-96. With a 512-pixel map, x 250 gives 202, clamped
    * to 160.
    */
   public void setScrollPos(int x, int y) {
      x -= 48;
      y -= 43;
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

      this.viewX = x;
      this.viewY = y;
      this.redrawVisible();
   }

   /**
    * Moves the view toward world point x,y by at most stepX and stepY, with the same offsets as
    * setScrollPos. When x lies in the right half but x-48 falls in the left, the target becomes
    * half+1 so scrollTowards keeps the view in the right half. Returns false once the view already
    * sits at the target.
    */
   public boolean scrollBy(int x, int y, int stepX, int stepY) {
      int targetX = x - 48;
      if(x > this.mapPixelWidth >> 1 && targetX <= this.mapPixelWidth >> 1) {
         targetX = (this.mapPixelWidth >> 1) + 1;
      }

      return this.scrollTowards(targetX, y - 26 - 17, stepX, stepY);
   }

   /**
    * Clamps the target like setScrollPos, steps the view toward it by at most stepX and stepY, and
    * draws the tile column and row the step exposed: at x+96 when moving right or at the new x
    * when moving left, at y+53 or y. One column and one row per call keep the buffer current for
    * steps up to 8 pixels; from viewX 100 toward 120 with stepX 8 the view moves to 108 and column
    * 204 is drawn.
    */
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

      // moved is false only when the view already sat at the target, which ends the scripted
      // scroll in paint.
      if(this.viewX == x && this.viewY == y) {
         moved = false;
      }

      int columnX;
      if(this.viewX <= x) {
         if(this.viewX + stepX < x) {
            x = this.viewX + stepX;
         }

         columnX = x + 96;
      } else {
         if(this.viewX - stepX > x) {
            x = this.viewX - stepX;
         }

         columnX = x;
      }

      this.viewX = x;
      int rowY;
      if(this.viewY <= y) {
         if(this.viewY + stepY < y) {
            y = this.viewY + stepY;
         }

         rowY = y + 53;
      } else {
         if(this.viewY - stepY > y) {
            y = this.viewY - stepY;
         }

         rowY = y;
      }

      this.viewY = y;
      this.drawTileColumn(columnX, this.viewY);
      this.drawTileRow(this.viewX, rowY, -1);
      return moved;
   }

   /**
    * Refills every buffer row starting from the view's top.
    */
   public void redrawVisible() {
      for(int i = 0; i < this.tileRows; ++i) {
         this.drawTileRow(this.viewX, this.viewY + (i << 3), -1);
      }

   }

   /**
    * Draws the tiles of the 8-pixel column at world x from world y downward, as many as fit in the
    * buffer or reach the map's bottom. Buffer column and row wrap modulo the buffer size in tiles;
    * walking down, the tile index steps by 4 within a block and moves to the block mapWidth
    * further on after every fourth tile.
    */
   public void drawTileColumn(int x, int y) {
      // Negative coordinates are mirrored to positive ones.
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
      int column = (tileX = x >> 3) % this.tileCols;
      int tileY;
      int row = (tileY = y >> 3) % this.tileRows;
      int subX = tileX & 3;
      int subY = tileY & 3;
      // mapBlocks holds one block number per 4x4 cell; subX/subY select the tile within that
      // block's 16 entries.
      int blockIndex = (tileX >> 2) + (tileY >> 2) * this.mapWidth;
      int block = this.mapBlocks[blockIndex];
      if(block < 0) {
         block += 256;
      }

      int tileIndex = (block << 4) + subX + (subY << 2);
      // Tiles left down to the map's bottom edge.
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

         if(++subY == 4) {
            blockIndex += this.mapWidth;
            subY = 0;
            int nextBlock = this.mapBlocks[blockIndex];
            if(nextBlock < 0) {
               nextBlock += 256;
            }

            tileIndex = (nextBlock << 4) + subX + (subY << 2);
         } else {
            tileIndex += 4;
         }
      }

   }

   /**
    * Draws tiles along the row at world y from world x rightward: limit tiles, or with -1 up to
    * the buffer width or the map's right edge. The tile index steps by 1 within a block and moves
    * to the next block after every fourth tile.
    */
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
      // Offset of the tile row inside the block's 16 entries, 4 per row.
      int subYOffset = (tileY & 3) << 2;
      int blockIndex = (tileX >> 2) + (tileY >> 2) * this.mapWidth;
      int block = this.mapBlocks[blockIndex];
      if(block < 0) {
         block += 256;
      }

      int tileIndex = (block << 4) + subX + subYOffset;
      int count;
      if(limit == -1) {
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
            int nextBlock = this.mapBlocks[blockIndex];
            if(nextBlock < 0) {
               nextBlock += 256;
            }

            tileIndex = (nextBlock << 4) + subX + subYOffset;
         } else {
            ++tileIndex;
         }
      }

   }

   /**
    * Draws one 8x8 tile into frame-buffer cell column,row.
    */
   public void drawBlock(int column, int row, int tile) {
      if(tile < 0) {
         tile += 256;
      }

      // Decode the tile's 4-bit pixels through its palette bank into the 8x8 cache.
      if(this.cachedTile != tile) {
         int source = tile << 5;
         // The attribute's high nibble is the palette bank, so attribute 0x35 with pixel value 7
         // gives palette[0x37].
         int bank = unsignedByte(this.tileAttributes[tile]) & 240;

         // Each pass decodes four bytes, eight pixels, low nibble first; the seven ++i inside plus
         // the loop's own make 8 per pass, and 8 passes fill 64.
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
      // tileRowStride is the frame-buffer offset of one tile row (8 pixel rows); the eight copies
      // below step by pixelRowStride, one pixel row each.
      int target = (column << 3) + row * this.tileRowStride;
      System.arraycopy(this.tileCache, offset, this.frameBuffer, target, 8);
      offset += 8;
      target += this.pixelRowStride;
      System.arraycopy(this.tileCache, offset, this.frameBuffer, target, 8);
      offset += 8;
      target += this.pixelRowStride;
      System.arraycopy(this.tileCache, offset, this.frameBuffer, target, 8);
      offset += 8;
      target += this.pixelRowStride;
      System.arraycopy(this.tileCache, offset, this.frameBuffer, target, 8);
      offset += 8;
      target += this.pixelRowStride;
      System.arraycopy(this.tileCache, offset, this.frameBuffer, target, 8);
      offset += 8;
      target += this.pixelRowStride;
      System.arraycopy(this.tileCache, offset, this.frameBuffer, target, 8);
      offset += 8;
      target += this.pixelRowStride;
      System.arraycopy(this.tileCache, offset, this.frameBuffer, target, 8);
      offset += 8;
      target += this.pixelRowStride;
      System.arraycopy(this.tileCache, offset, this.frameBuffer, target, 8);
   }

   // The frame buffer wraps around, so the 96x53 view is drawn in up to four pieces.
   public void paintViewport() {
      // Buffer position of the view's corner: with viewX 200, startX is 200 % 104 = 96, so the
      // first piece is 8 pixels wide and the second 88 pixels from buffer column 0.
      int startX = this.viewX % this.viewWidth;
      int startY = this.viewY % this.viewHeight;
      int width = this.viewWidth;
      int height = this.viewHeight;
      int wrapWidth = 0;
      int columnOffset = startX;
      int rowOffset = startY * this.viewWidth;
      int firstWidth = width - startX;
      if(firstWidth > 96) {
         firstWidth = 96;
      }

      // One row less than the rows down to the buffer's bottom, capped at the view height: viewY 0
      // gives 63, capped to 53.
      int firstHeight = height - (startY + 1);
      if(firstHeight > 53) {
         firstHeight = 53;
      }

      // Format 444 is the 12-bit DirectGraphics pixel type the buffer holds; the scan length is
      // the buffer width.
      this.directGraphics.drawPixels(this.frameBuffer, false, columnOffset + rowOffset, this.viewWidth, 0, 0, firstWidth, firstHeight, 0, 444);
      // The right piece comes from buffer column 0 and is drawn at screen x firstWidth.
      if(firstWidth < 96) {
         wrapWidth = 96 - firstWidth;
         this.directGraphics.drawPixels(this.frameBuffer, false, rowOffset, this.viewWidth, firstWidth, 0, wrapWidth, firstHeight, 0, 444);
      }

      // The lower pieces come from buffer row 0.
      if(firstHeight < 53) {
         int wrapHeight = 53 - firstHeight;
         this.directGraphics.drawPixels(this.frameBuffer, false, columnOffset, this.viewWidth, 0, firstHeight, firstWidth, wrapHeight, 0, 444);
         if(firstWidth < 96) {
            this.directGraphics.drawPixels(this.frameBuffer, false, 0, this.viewWidth, firstWidth, firstHeight, wrapWidth, wrapHeight, 0, 444);
         }
      }

   }

   /**
    * Loads the level tables from D10 in a fixed order, allocates the per-level arrays and sets the
    * starting play values; nextScreen 0 then takes the menus into play, where paint loads the map
    * step by step from loadStep 0. The tables read here fill exactly the first 3600 bytes of D10,
    * where loadResources finds levelFiles.
    */
   public void initLevel(int level) {
      this.levelLoaded = true;
      this.menuEntries = new int[20];
      InputStream stream = getResource("D10");
      this.levelKeyTable = new int[35];
      readInts(stream, this.levelKeyTable, 0, 35);
      this.directions = new int[15];
      readInts(stream, this.directions, 0, 15);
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
      this.hitInsets = new byte[68];
      readBytes(stream, this.hitInsets, 0, 68);
      this.levelInfo = new int[28];
      readInts(stream, this.levelInfo, 0, 28);
      this.levelValues = new int[49];
      readInts(stream, this.levelValues, 0, 49);
      closeStream(stream);
      this.loadStep = 0;
      this.actorData = new int[30];
      this.counters = new byte[12];
      this.trail = new int[96];
      this.cellCoords = new int[5];
      this.level = level;
      this.checkpoint = 0;
      // state 0 is plain play.
      this.state = 0;
      // levelInfo has four entries per level and levelValues seven; entry 2 of a level's values is
      // the level's starting flags.
      this.resultTextId = this.levelInfo[(level << 2) + 1] - 1;
      this.screenTicks = 0;
      this.flags = this.levelValues[level * 7 + 2];
      this.nextScreen = 0;
   }

   /**
    * Frees the level: resets the play values, drops images and the level's text bank, and nulls
    * every per-level array so the memory can be reclaimed. With keepState false the screen jumps
    * straight to 14, skipping the closing transition; with true the caller picks the next screen.
    */
   public void release(boolean keepState) {
      this.levelLoaded = false;
      // reset runs before the arrays are cleared because it still reads actorData, counters and
      // levelValues.
      this.reset(0, keepState);
      this.clearImages();
      this.clearText(this.levelTextBank);
      this.actorData = null;
      this.trail = null;
      this.menuEntries = null;
      this.actionCodes = null;
      this.frameTableE = null;
      this.frameTableL = null;
      this.frameTableR = null;
      this.frameTableX = null;
      this.frameTableS = null;
      this.frameTableD = null;
      this.limits = null;
      this.levelValues = null;
      this.levelInfo = null;
      this.cellCoords = null;
      this.directions = null;
      this.levelKeyTable = null;
      this.aggro = null;
      this.cooldown = null;
      this.entityState = null;
      this.entityLink = null;
      this.entityY = null;
      this.entityX = null;
      this.savedEntityState = null;
      this.savedLink = null;
      this.savedAggro = null;
      this.savedCooldown = null;
      this.savedY = null;
      this.savedX = null;
      this.counters = null;
      this.hitInsets = null;
      this.groupData = null;
      this.blockExtra = null;
      this.cursorData = null;
      this.activeIds = null;
      this.actionParams = null;
      this.animState = null;
      this.entityExtra = null;
      this.entityFlags = null;
      this.entityType = null;
      this.savedCursorData = null;
      this.savedActionParams = null;
      this.savedAnimState = null;
      this.savedExtra = null;
      this.savedFlags = null;
      this.savedType = null;
      this.loadStep = 0;
      this.flags = 0;
      System.gc();
      if(!keepState) {
         this.nextScreen = 14;
         this.currentScreen = this.nextScreen;
      }

   }

   /**
    * Sets the play values for a start from checkpoint mode: a nonzero mode copies the checkpoint
    * copies back (energy, both actors' slot 10, actor 0's slot 12, counters 6 to 11 into 0 to 5),
    * mode 0 sets the level defaults, 5 in actor 0's slot 10 and 3 in actor 1's. It also clears the
    * ring positions and every deadline, and with resetText the right label shows text 0.
    */
   public void reset(int mode, boolean resetText) {
      this.activeBank = 0;
      if(mode != 0) {
         this.energy = this.savedEnergy;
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
         this.actorData[12] = this.levelValues[this.level * 7 + 4];
         this.counters[1] = this.counters[4] = this.counters[3] = this.counters[2] = this.counters[0] = this.counters[5] = 0;
      }

      this.inputTail = 0;
      this.keysHeld = 0;
      this.inputHead = 0;
      this.resultTextId = 0;
      if(resetText) {
         this.setText(null, this.getText(0));
      }

      this.checkpoint = mode;
      this.scrollDeadline = -1L;
      this.hurtDeadline = -1L;
      this.attackDeadline = -1L;
      this.resultDeadline = -1L;
      this.flags = 0;
      this.hitFlags = 0;
      // The starting flags are reloaded from the level table after being cleared.
      this.flags = this.levelValues[this.level * 7 + 2];
   }

   /**
    * Reloads the level's entities from its map file and puts the player at a checkpoint. Mode 0 is
    * a fresh start: the saved copies are dropped and loadLevel allocates new ones. A positive mode
    * copies each 0x2-flagged entity into the saved arrays, reloads, and writes them back onto the
    * reloaded 0x2-flagged entities in the same order, so changes such as opened or removed
    * entities survive.
    */
   public void restoreState(int mode) {
      // File D plus levelFiles[level*5] at offset levelFiles[level*5+1], the same map loadMap
      // read.
      InputStream stream = getResource(new StringBuffer("D").append(this.levelFiles[this.level * 5]).toString());
      skipBytes(stream, this.levelFiles[this.level * 5 + 1]);
      // Skips the map header and cells: width times height bytes, the same layout loadMap reads.
      skipBytes(stream, readByte(stream) * readByte(stream));
      // loadLevel reads the spawn record whose index equals checkpoint.
      this.checkpoint = mode;
      if(mode == 0) {
         this.savedEntityState = null;
         this.savedLink = null;
         this.savedAggro = null;
         this.savedCooldown = null;
         this.savedY = null;
         this.savedX = null;
         this.savedCursorData = null;
         this.blockExtra = null;
         this.savedActionParams = null;
         this.savedAnimState = null;
         this.savedExtra = null;
         this.savedFlags = null;
         this.savedType = null;
      }

      // Keep the entities flagged with bit 2 so they survive reloading the level.
      int saved = 0;
      if(mode > 0) {
         for(int i = 0; i < this.entityCount; ++i) {
            if((this.entityFlags[i] & 2) != 0) {
               this.savedX[saved] = this.entityX[i];
               this.savedY[saved] = this.entityY[i];
               this.savedCooldown[saved] = this.cooldown[i];
               this.savedAggro[saved] = this.aggro[i];
               this.savedType[saved] = this.entityType[i];
               this.savedFlags[saved] = this.entityFlags[i];
               this.savedExtra[saved] = this.entityExtra[i];
               this.savedAnimState[saved] = this.animState[i];
               this.savedActionParams[saved] = this.actionParams[i];
               this.savedLink[saved] = this.entityLink[i];
               this.savedEntityState[saved] = this.entityState[i];
               this.savedCursorData[saved] = this.cursorData[i];
               ++saved;
            }
         }
      }

      this.entityX = null;
      this.entityY = null;
      this.cooldown = null;
      this.aggro = null;
      this.entityType = null;
      this.entityFlags = null;
      this.entityExtra = null;
      this.animState = null;
      this.actionParams = null;
      this.entityLink = null;
      this.entityState = null;
      this.activeIds = null;
      this.cursorData = null;
      this.groupData = null;
      this.loadLevel(stream, mode);
      if(mode > 0) {
         int restored = 0;

         for(int i = 0; i < this.entityCount; ++i) {
            int wasSaved = 0;
            if((this.entityFlags[i] & 2) != 0) {
               wasSaved = 1;
               // A type 29 whose saved cursorData is -1 keeps its freshly loaded values.
               if(this.entityType[i] == 29 && this.savedCursorData[restored] == -1) {
                  ++restored;
                  continue;
               }

               // Type 10 entities keep everything loaded; units 24 to 29 keep their loaded
               // position, link, state and cooldown but take back their other values.
               if(this.entityType[i] != 10) {
                  if(24 > this.entityType[i] || this.entityType[i] > 29) {
                     this.entityX[i] = this.savedX[restored];
                     this.entityY[i] = this.savedY[restored];
                     this.actionParams[i] = this.savedActionParams[restored];
                     this.entityLink[i] = this.savedLink[restored];
                     this.entityState[i] = this.savedEntityState[restored];
                     this.cooldown[i] = this.savedCooldown[restored];
                  }

                  this.aggro[i] = this.savedAggro[restored];
                  this.entityType[i] = this.savedType[restored];
                  this.entityFlags[i] = this.savedFlags[restored];
                  this.entityExtra[i] = this.savedExtra[restored];
                  this.animState[i] = this.savedAnimState[restored];
                  this.cursorData[i] = this.savedCursorData[restored];
               }

               ++restored;
            }

            // A type 10 saved with cursorData 1 loses flag 0x10 on reload.
            if(wasSaved == 1 && this.entityType[i] == 10 && this.savedCursorData[restored - 1] == 1) {
               this.entityFlags[i] &= ~0x10;
            }
         }
      }

      // reset uses the checkpoint just set, then the view is centred on the active actor.
      this.reset(mode, true);
      this.setScrollPos(this.actorData[this.activeBank * 15 + 0], this.actorData[this.activeBank * 15 + 1]);
      closeStream(stream);
   }

    /**
     * Reads a level's spawn records and entity block from a stream that loadMap or restoreState
     * has positioned after the map cells; with mode 0 it also sizes the saved arrays.
     */
    public void loadLevel(InputStream in, int mode) {
        // Actor records: only the one matching checkpoint is read, the others are skipped
        checkpointCount = readByte(in);
        // Only the record whose index equals checkpoint is read. Every other record is skipped as
        // 6 bytes, which matches the three shorts read in the matching branch.
        for (byte i = 0; i < checkpointCount; i++) {
            if (i == checkpoint) {
                // Spawn x and y are rounded down to multiples of 8; y is then set to its row's top
                // plus 2 by alignVertical.
                actorData[0] = readShort(in) & ~7;
                actorData[1] = readShort(in) & ~7;
                activeBank = 0;
                alignVertical(true);
                // Actor 1 starts on actor 0's spot.
                actorData[15] = actorData[0];
                actorData[16] = actorData[1];
                actorData[25] = 3;
                actorData[10] = 5;
                actorData[12] = levelValues[level * 7 + 4];
                actorData[27] = levelValues[level * 7 + 5];
                // The third short is the facing, 0 for left.
                actorData[8] = (byte)readShort(in);
                actorData[23] = actorData[8];
                int dir = 1;
                if (actorData[8] == 0) {
                    dir = -1;
                }
                // Ring slots: actor 0 writes next at 6 while actor 1 replays from 0, so the
                // follower walks the six entries laid below.
                actorData[14] = 6;
                actorData[29] = 0;
                actorData[19] = 0;
                // six (x, y, direction) entries spaced 2 px apart behind the spawn point
                for (int seg = 0; seg < 6; seg++) {
                    trail[seg * 3 + 0] = actorData[0] - (5 - seg) * 2 * dir;
                    trail[seg * 3 + 1] = actorData[1];
                    trail[seg * 3 + 2] = actorData[8];
                }
                // With x 96 facing right the trail holds 86 to 96 and actor 1 stands at 84.
                actorData[15] = actorData[0] - 12 * dir;
            } else {
                skipBytes(in, 6);
            }
        }
        // Entity block
        entityCount = readByte(in);
        // Each entity record is 17 bytes: type, flags, extra and animation bytes, then x, y,
        // cooldown and aggro shorts, an action byte, then link and state shorts.
        entityX = new short[entityCount];
        entityY = new short[entityCount];
        cooldown = new short[entityCount];
        aggro = new short[entityCount];
        entityType = new byte[entityCount];
        entityFlags = new byte[entityCount];
        entityExtra = new byte[entityCount];
        animState = new byte[entityCount];
        actionParams = new byte[entityCount];
        entityLink = new short[entityCount];
        entityState = new short[entityCount];
        activeIds = new byte[entityCount];
        cursorData = new byte[entityCount];
        firstWaypoint = -1;
        for (byte idx = 0; idx < entityCount; idx++) {
            entityType[idx] = readByte(in);
            entityFlags[idx] = readByte(in);
            entityExtra[idx] = readByte(in);
            animState[idx] = readByte(in);
            entityX[idx] = readShort(in);
            entityY[idx] = readShort(in);
            cooldown[idx] = readShort(in);
            aggro[idx] = readShort(in);
            actionParams[idx] = readByte(in);
            entityLink[idx] = readShort(in);
            entityState[idx] = readShort(in);
            // Units start standing with cursorData 2, the count planMove's hits take down, and y
            // snapped to their row.
            if (24 <= entityType[idx] && entityType[idx] <= 29) {
                entityState[idx] = 0;
                animState[idx] = 0;
                entityExtra[idx] = 0;
                cooldown[idx] = 0;
                cursorData[idx] = 2;
                snapObjectY(idx);
            } else if (entityType[idx] == 2)
                entityState[idx] = 0;
            else if (entityType[idx] == 10)
                cursorData[idx] = -1;
            // savedCount is only incremented here and never reset in this method, so it accumulates
            // across calls. When mode is 0, it sets the length of every saved array allocated
            // below.
            if ((entityFlags[idx] & 0x2) != 0 && mode == 0)
                savedCount++;
            if ((entityType[idx] & 0xffffff80) != 0 && firstWaypoint == -1)
                firstWaypoint = (byte)idx;
        }
        if (mode == 0) {
            savedX = new short[savedCount];
            savedY = new short[savedCount];
            savedCooldown = new short[savedCount];
            savedAggro = new short[savedCount];
            savedType = new byte[savedCount];
            savedFlags = new byte[savedCount];
            savedExtra = new byte[savedCount];
            savedAnimState = new byte[savedCount];
            savedActionParams = new byte[savedCount];
            savedLink = new short[savedCount];
            savedEntityState = new short[savedCount];
            blockExtra = new byte[savedCount];
            savedCursorData = new byte[savedCount];
        }
        groupDataLength = readByte(in);
        // The stored byte is one more than the number of groupData bytes that follow.
        groupDataLength--;
        groupData = new byte[groupDataLength];
        for (int pos = 0; pos < groupDataLength; pos++) {
            groupData[pos] = readByte(in);
        }
        // No unit is targeted until planMove picks one.
        bestTarget = -1;
    }

    // Draws an entity at its screen position, then any type-specific overlay:
    // a vertical line for types 12, 19 and 21, extra sprites for types 16, 17 and 18.
    public void drawObject(int index) {
        int type = entityType[index];
        // Each level's sprite frame base sits at levelInfo[level * 4].
        int frame = animState[index] + levelInfo[(level << 2) + 0];
        // Entity extra flag 16 switches to frames counted from 196648 instead of the level's frame
        // base.
        if ((entityExtra[index] & 16) != 0) {
            frame = animState[index] + 196648;
        }
        if (type == 22 && (entityFlags[index] & 4) != 0) {
            // type22Frame is shared by all type-22 entities and survives between draws. The first
            // draw uses 196648 and the next uses 196649. From 196650 on, frame is -1 and the
            // sprite is no longer drawn.
            if (type22Frame == -1) {
                type22Frame = 196648;
            } else {
                type22Frame++;
            }
            if (type22Frame < 196650) {
                frame = type22Frame;
            } else {
                frame = -1;
            }
            // Pinned to actor 0's y.
            entityY[index] = (short)actorData[1];
        }
        int x = entityX[index] - viewX;
        int y = entityY[index] - viewY;
        if (frame != -1) {
            drawSprite(x, y, frame, graphics, directGraphics);
        }
        // Red for the line drawn below.
        graphics.setColor(16711680);
        if (type == 12 || type == 19 || type == 21) {
            if (entityState[index] == -1)
                graphics.drawLine(x + 4, y + 8, x + 4, actorData[activeBank * 15 + 1] - viewY + 2);
        } else if (type == 16 && (flags & 512) != 0) {
            if ((flags & 1024) == 0 && (ticks & 3) != 0)
                drawSprite(x + 3, y + 21, 196647, graphics, directGraphics);
        } else if (type == 18 && (flags & 512) != 0) {
            if ((flags & 1024) == 0 && entityLink[index] == -1) {
                if ((ticks & 3) != 0)
                    drawSprite(x + 8, y + 4, 196647, graphics, directGraphics);
                // Flag 0x1000 makes updateUnit put units near the view into animation 5.
                flags |= 4096;
            }
        } else if (type == 17) {
            // Bits 1-2 of ticks give a value from 0 to 3, which picks one of four frames
            // starting at 196630.
            byte arrowFrame = (byte)(ticks >> 1 & 3);
            drawSprite(x + (getFrameWidth(frame) >> 1), actorData[activeBank * 15 + 1] - viewY - 23, 196630 + arrowFrame, graphics, directGraphics);
        }
    }

    public int touchesActor(int i) {
        // Tests whether an entity overlaps the active actor, taken at 9 px above its
        // position with 11 px of vertical reach either way.
        // Sprite entities use their frame bounds widened by the per-frame insets in hitInsets.
        // Block entities (type bit 7 set) use cooldown as width and aggro as height;
        //   types 24-29 use a 26×26 box centered on their position.
        // Returns 1 if overlap, 0 otherwise.
        int reimuX = actorData[activeBank * 15 + 0];
        int reimuY = actorData[activeBank * 15 + 1] - 9;
        if ((entityType[i] & 0xffffff80) != 0 || (24 <= entityType[i] && entityType[i] <= 29)) {
            int blockW = aggro[i];
            int blockH = cooldown[i];
            int blockX = entityX[i];
            if ((entityType[i] & 0xffffff80) == 0) {
                blockW = 26;
                blockH = 26;
                blockX = entityX[i] - 13;
            }
            // The box test includes both edges: for a unit at x 100 the range is 87 to 113.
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
        int frame = animState[i] + levelInfo[(level << 2) + 0];
        // hitInsets holds four signed insets per animation state: left, right, top, bottom.
        int off = animState[i] << 2;
        // The frame's left edge is x minus its anchor; the insets widen the box on each side.
        int spriteX = entityX[i] - getFrameX(frame);
        if (spriteX - hitInsets[off + 0] > reimuX || spriteX + getFrameWidth(frame) + hitInsets[off + 1] < reimuX)
            return 0;
        int spriteY = entityY[i] - getFrameY(frame);
        if (spriteY - hitInsets[off + 2] > reimuY + 11 || spriteY + getFrameHeight(frame) + hitInsets[off + 3] < reimuY - 11)
            return 0;
        return 1;
    }

    /**
     * Tests whether world point x,y lies in entity i's box, edges included: sprite entities use
     * their frame box widened by hitInsets, block entities (type bit 7) a box cooldown wide and
     * aggro tall from their position. Returns 1 or 0.
     */
    public int containsPoint(int i, int x, int y) {
        if ((entityType[i] & 0xffffff80) == 0) {
            int frame = animState[i] + levelInfo[(level << 2) + 0];
            int off = animState[i] << 2;
            int relX = x - (entityX[i] - getFrameX(frame) - hitInsets[off + 0]);
            if (relX < 0 || relX > getFrameWidth(frame) + hitInsets[off + 0] + hitInsets[off + 1])
                return 0;
            int relY = y - (entityY[i] - getFrameY(frame) - hitInsets[off + 2]);
            if (relY < 0 || relY > getFrameHeight(frame) + hitInsets[off + 2] + hitInsets[off + 3])
                return 0;
            return 1;
        }
        int relX = x - entityX[i];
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
            // A unit's 13x13 box sits 10 left and 1 up of its position in state 0, otherwise 6
            // left and 4 up.
            int off = (entityState[a] == 0) ? 10 : 6;
            int off2 = (entityState[a] == 0) ? 1 : 4;
            aw = 13; ah = 13;
            ax = entityX[a] - off; ay = entityY[a] - off2;
        } else if ((entityType[a] & 0x80) != 0) {
            aw = cooldown[a]; ah = aggro[a];
            ax = entityX[a]; ay = entityY[a];
        } else {
            int frame = animState[a] + levelInfo[level << 2];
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
            int frame = animState[b] + levelInfo[level << 2];
            bx = entityX[b] - getFrameX(frame);
            by = entityY[b] - getFrameY(frame);
            bw = getFrameWidth(frame); bh = getFrameHeight(frame);
        }

        // Touching edges count as overlap.
        if (ax <= bx + bw && ax + aw >= bx
                && ay <= by + bh && ay + ah >= by)
            return 1;
        return 0;
    }

    /** Converts world pixel coords to tile table-index, sub-tile X/Y, sub-pixel X/Y.
     * Fills into int output array: [tableIdx, subX, subY, pixelOffX, pixelOffY]. */
    public void toTileCoords(int x, int y, int[] out) {
        // For x 100, y 70: tile column 12, row 8, sub 0 and 0, block 3 + 2*mapWidth, pixel offsets
        // 4 and 6.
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
     * Returns 4 outside the map, else tileAttributes[blockTiles[tileId*16 + subX + subY*4]] (4-bit mask). */
    public byte tileAt(int tableIdx, int subX, int subY) {
        // Sub-tile offsets one block outside, -4 to 7, shift the block index by one block sideways
        // or one map row.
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
        // Outside the map the value 4 has bits 1 and 2 clear, so it blocks movement both ways.
        if (tableIdx < 0)
            return 4;
        if (tableIdx >= mapSize)
            return 4;
        int tile_id = mapBlocks[tableIdx];
        if (tile_id < 0)
            tile_id += 256;
        int subtile_idx = (tile_id << 4) + subX + (subY << 2);
        int flag_val = blockTiles[subtile_idx];
        return (byte)(tileAttributes[flag_val] & 0xf);
    }

    /**
     * Units count as zero wide; everything else uses its current frame's width.
     */
    public int spriteWidth(int i) {
        int w;
        if (24 <= entityType[i] && entityType[i] <= 29)
            w = 0;
        else
            w = getFrameWidth(animState[i] + levelInfo[(level << 2)+0]);
        return w;
    }

    public int moveActor() {
        // Checks the active actor's new position against tile flags and type-10 entities.
        // Returns 0 if blocked (the blocked coordinate is restored from actorData[2]/[3]),
        // 1 otherwise.
        toTileCoords(actorData[activeBank * 15 + 0], actorData[activeBank * 15 + 1], cellCoords);
        byte flags = tileAt(cellCoords[0], cellCoords[1], cellCoords[2]);
        // Tile bit 1 is needed to change x and bit 2 to change y; a coordinate that changed
        // without it goes back to its value before the move, in slot 2 or 3.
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
            // Direction 2 probes speed * 4 px ahead to the right; any other direction probes
            // to the left.
            if (actorData[activeBank * 15 + 8] == 2)
                off = speed << 2;
            else
                off = -(speed << 2);
            toTileCoords(actorData[activeBank * 15 + 0] + off, actorData[activeBank * 15 + 1], cellCoords);
            flags = tileAt(cellCoords[0], cellCoords[1], cellCoords[2]);
            if ((flags & 1) == 0) {
                actorData[activeBank * 15 + 0] = actorData[activeBank * 15 + 2];
                return 0;
            }
        }
        // Check entity collisions (type-10 entities with flag bit 0 clear)
        collidedIndex = -1;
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
                // Probes sit speed px on either side. A hit records collidedIndex but still
                // returns 1, because the move is not undone.
                if (containsPoint(ei, actorData[activeBank * 15 + 0] + speed, actorData[activeBank * 15 + 1]) != 0) {
                    collidedIndex = ei;
                    return 1;
                }
                if (containsPoint(ei, actorData[activeBank * 15 + 0] - speed, actorData[activeBank * 15 + 1]) != 0) {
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
        // For x 21 (aligned 16) with bit 2 clear 8 pixels to the left, the target is 29 & ~7 = 24,
        // so x steps to 22; with bit 2 set there it steps back to 20.
        int target = actorData[activeBank * 15 + 0];
        if ((flags & 2) == 0) target += 8;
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
        // Equal to tileRow*8 + 2, the row's top plus 2: y 37 gives 34, so a full snap sets 34 and
        // a step moves to 36.
        int yTarget = (tileRow >> 2 << 5) + ((tileRow & 3) << 3) + 2;
        if (y != yTarget) {
            if (y < yTarget)
                y++;
            else
                y--;
        }
        if (full)
            y = yTarget;
        actorData[activeBank * 15 + 1] = y;
    }

    public void snapObjectY(int i) {
        // Snaps entityY[i] to its row target, same grid formula as alignVertical.
        int tileRow = entityY[i] >> 3;
        entityY[i] = (short)((tileRow >> 2 << 5) + ((tileRow & 3) << 3) + 2);
    }

    /** Finds the group in groupData whose header byte (bit 7 set) carries groupId in its low 7 bits,
     *  followed by a count and that many entity indices, and appends the listed entities
     *  that are currently relevant (on screen or of a special kind) to activeIds. */
    public void listGroup(int groupId) {
        int start = 0;
        byte count = 0;
        // When no header matches, count stays 0 and nothing is added.
        for (int pos = 0; pos < groupDataLength; pos++) {
            if ((groupData[pos] & 0x80) != 0 && groupId == (groupData[pos] & 0x7f)) {
                count = groupData[++pos];
                pos++;
                start = pos;
                break;
            }
        }
        for (int i = start; i < start + count; i++) {
            byte idx = groupData[i];                                 // associated entity ID
            byte t = entityType[idx];                               // fetch associated type
            if ((t & 128) == 0) {
                if ((entityFlags[idx] & 1) == 0) {
                    if (24 <= t && t <= 29 || t == 19 || t == 21) {
                        // activeCount is not reset here, so entries accumulate across calls.
                        // activeIds holds entityCount slots.
                        activeIds[activeCount++] = idx;
                    } else {
                        int frame = animState[idx] + levelInfo[level << 2];
                        int x = entityX[idx] - getFrameX(frame);
                        // Visibility is tested against the buffer size, 104 by 64, which is wider
                        // and taller than the 96x53 view.
                        if (x <= viewX + viewWidth && x + getFrameWidth(frame) >= viewX) {
                            int y = entityY[idx] - getFrameY(frame);
                            if (y <= viewY + viewHeight && y + getFrameHeight(frame) >= viewY) {
                                activeIds[activeCount++] = idx;
                            }
                        }
                    }
                    // A listed type 20 with flag 0x80 gets flag bit 1, after which it is listed
                    // through the branch for hidden types 2 and 20.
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

    // targetY: 4 and 3 move one screen (64) down or up, 1 keeps the offset relative to prevIdx,
    // any other value is an absolute y
    public void advanceStep(int idx, int targetY, int prevIdx) {
        // Runs once per pending move: flag 2 is consumed and 0x200 marks the view jump, during
        // which drawActor draws both actors at their saved slots 4 and 5.
        if ((flags & 2) != 0) {
            flags |= 512;
            flags &= ~2;
            setText(null, null);
            savedTargetX = scrollTargetX;
            savedTargetY = scrollTargetY;
            // Each actor owns 15 ints in actorData starting at activeBank*15: 0/1 are x/y, 2/3 the
            // x/y before this frame's move, 4/5 a saved x/y, 6 step counter, 7 mode, 8 facing, 9
            // attack, 14 the ring slot into trail.
            actorData[activeBank * 15 + 4] = actorData[activeBank * 15 + 0];
            actorData[activeBank * 15 + 5] = actorData[activeBank * 15 + 1];
            // Toggling activeBank twice saves the other actor's spot as well and ends on the
            // original actor.
            activeBank = activeBank + 1 & 1;
            actorData[activeBank * 15 + 4] = actorData[activeBank * 15 + 0];
            actorData[activeBank * 15 + 5] = actorData[activeBank * 15 + 1];
            activeBank = activeBank + 1 & 1;
            int oldX = actorData[activeBank * 15 + 0];
            int y = actorData[activeBank * 15 + 1];
            // The view is centred on the target entity, then the active actor is placed there.
            scrollTargetX = entityX[idx];
            short newX = entityX[idx];
            if (targetY == 4) {
                scrollTargetY += 64;
                y += 64;
            } else if (targetY == 3) {
                scrollTargetY -= 64;
                y -= 64;
            } else if (targetY == 1) {
                if (prevIdx != -1) {
                    scrollTargetY = y + entityY[idx] - entityY[prevIdx];
                    y = y + entityY[idx] - entityY[prevIdx];
                } else {
                    scrollTargetY = y;
                }
            } else {
                scrollTargetY = targetY;
                y = targetY;
            }
            // Unless 0x400 is already set, the jump ends 32 ticks later, when updateGame clears
            // 0x200.
            if ((flags & 1024) == 0) {
                scrollDeadline = ticks + 32;
            }
            // paintViewport shows the new spot within this same frame.
            setScrollPos(scrollTargetX, scrollTargetY);
            paintViewport();
            actorData[activeBank * 15 + 0] = newX;
            actorData[activeBank * 15 + 1] = y;
        }
    }

    /**
     * Runs only while flag 2 is set and clears it; the linked entity from entityLink gives a span [x,
     * x+cooldown], and the scroll is placed 8 inside its left edge or 24 inside its right edge
     * depending on actionParams.
     */
    public void scrollToLinked(int idx) {
        if ((flags & 2) != 0) {
            short linked = entityLink[idx];
            // Flag 0x80 starts a look: paint stops following the actor, so the view moves to
            // scrollTargetX until Back ends it in updateGame.
            flags |= 128;
            flags &= ~2;
            spanLeft = entityX[linked];
            spanRight = entityX[linked] + cooldown[linked];
            savedTargetX = scrollTargetX;
            savedTargetY = scrollTargetY;
            if (actionParams[idx] == 0) {
                scrollTargetX = spanLeft + 8;
            } else {
                scrollTargetX = spanRight - 24;
            }
            scrollTargetY = actorData[activeBank * 15 + 1];
            setFacing(idx, true);
        }
    }

    /**
     * Turns the active actor, and with both the other one too, to the facing the linked entity
     * gives in actionParams.
     */
    public void setFacing(int idx, boolean both) {
        actorData[activeBank * 15 + 8] = actionParams[idx];
        if (both) {
            actorData[(activeBank + 1 & 1) * 15 + 8] = actionParams[idx];
        }
    }

    /**
     * Takes the actors through a passage entity to the entity its entityLink names. A pending move
     * (flag 2) becomes a lone passage (flag 1), saving the actor's spot in slots 4 and 5 for the
     * return on Back. The actor keeps its offset from the passage: at x 104 through an entity at
     * 100 linked to one at 300 it arrives at 304. Afterwards the view is placed, and outside a
     * lone passage both actors are set side by side on a new trail.
     */
    public void updateEntity(int idx) {
        byte type = entityType[idx];
        // Energy at 100 blocks every passage.
        if (energy >= 100) {
            return;
        } 
        if ((flags & 2) != 0) {
            actorData[activeBank * 15 + 4] = actorData[activeBank * 15 + 0];
            actorData[activeBank * 15 + 5] = actorData[activeBank * 15 + 1];
            flags |= 1;
            flags &= ~2;
        } 
        // Outside a lone passage, units on screen or within 16 pixels of the actor's height are
        // reset: those in animation 5 stand again or start walking toward their waypoint, those at
        // animation 8 or more are hidden.
        if ((flags & 1) == 0) {
            for (int n = 0; n < activeCount; n++) {
                byte id = activeIds[n];
                if (24 > entityType[id] || entityType[id] > 29) {
                    continue;
                } 
                int abs = Math.abs(entityY[id] - actorData[(activeBank) * 15 + 1]);
                int dj = entityY[id] - viewY;
                int di = entityX[id] - viewX;
                if (!(0 <= dj && dj < 65) || (!(0 <= di && di < 96))) {
                    if (abs > 16) {
                        continue;
                    } 
                } 
                if (animState[id] == 5) {
                    if (entityLink[id] == -1) {
                        entityState[id] = 0;
                        animState[id] = 0;
                    } else {
                        entityState[id] = 1;
                        animState[id] = 1;
                        // The low 7 bits of entityLink index past firstWaypoint, and the entity
                        // faces 0 when that linked entity is to its left, 2 otherwise.
                        int i = (entityLink[id]) & 127;
                        i += firstWaypoint;
                        actionParams[id] = 2;
                        if (entityX[i] < entityX[id]) {
                            actionParams[id] = 0;
                        } 
                    } 
                    entityFlags[id] &= ~64;
                    entityExtra[id] = 0;
                    cooldown[id] = 100;
                } else if (animState[id] >= 8) {
                    entityFlags[id] |= 1;
                } 
            } 
        } 
        short target = entityLink[idx];
        int frame = animState[target] + levelInfo[level << 2];
        if ((entityFlags[target] & 128) != 0) {
            if ((flags & 1) == 0) {
                checkpoint = checkpoint + 1;
                // checkpoint is held at checkpointCount-1; only a real advance copies the live
                // counters and actor values into their saved copies.
                if (checkpoint >= checkpointCount) {
                    checkpoint = checkpointCount - 1;
                } else {
                    savedEnergy = energy;
                    actorData[26] = actorData[25];
                    actorData[11] = actorData[10];
                    actorData[13] = actorData[12];
                    counters[7] = counters[1];
                    counters[9] = counters[4];
                    counters[8] = counters[3];
                    counters[10] = counters[2];
                    counters[6] = counters[0];
                    counters[11] = counters[5];
                } 
            } 
        } 
        actorData[activeBank * 15 + 0] = entityX[target] + actorData[activeBank * 15 + 0] - entityX[idx];
        // Type 2 with flag 32 puts the lone actor 16 pixels further right.
        if (type == 2 && (entityFlags[idx] & 32) != 0) {
            if ((flags & 1) != 0) {
                actorData[activeBank * 15 + 0] += 16;
            } 
        } 
        // Except through type 9, the actor lands at the target's y plus its frame height, snapped
        // to the row.
        if (type != 9) {
            actorData[activeBank * 15 + 1] = entityY[target] + getFrameHeight(frame);
            alignVertical(true);
        } 
        // Type 5 starts the scripted scroll (state 9) with no lead.
        if (type == 5) {
            entityFlags[idx] |= 64;
            entityFlags[idx] &= ~1;
            aggro[idx] = 0;
            state = 9;
            resetLead = true;
            scrollLead = 0;
        } else if (type == 2 || type == 20) {
            // For types 2 and 20 the scroll is offset by scrollLead times the directions entry picked
            // by the actor's facing; scrollLead is cleared when the target faces the same way.
            int step = scrollLead * directions[actorData[activeBank * 15 + 8]];
            if (actionParams[target] == (actorData[activeBank * 15 + 8])) {
                resetLead = true;
                scrollLead = 0;
            } 
            setScrollPos(actorData[activeBank * 15 + 0] + step, actorData[activeBank * 15 + 1]);
            if ((flags & 1) == 0 && type != 5) {
                // Outside a lone passage the far entity is hidden.
                entityFlags[target] |= 1;
            } 
            focusEntity = target;
            // 0x4000 makes the next paint re-centre on the actor and end the transition, and
            // 0x8000 skips drawing the map and scene in that frame.
            flags |= 16384;
            flags |= 32768;
            focusIndex = -1;
        } else {
            setScrollPos(actorData[activeBank * 15 + 0], actorData[activeBank * 15 + 1]);
        } 
        // Both actors side by side: the active one at the arrival spot with ring slot 3 after
        // three fresh trail entries, the other 6 pixels behind, replaying from slot 0.
        if ((flags & 1) == 0) {
            actorData[(activeBank + 1 & 1) * 15 + 0] = actorData[activeBank * 15 + 0];
            actorData[(activeBank + 1 & 1) * 15 + 1] = actorData[activeBank * 15 + 1];
            actorData[(activeBank + 1 & 1) * 15 + 8] = actorData[activeBank * 15 + 8] = actionParams[target];
            int dir = 1;
            if (actorData[activeBank * 15 + 8] == 0) {
                dir = -1;
            } 
            actorData[activeBank * 15 + 14] = 3;
            actorData[(activeBank + 1 & 1) * 15 + 14] = 0;
            for (int k = 0; k < 3; k++) {
                trail[k * 3 + 0] = actorData[activeBank * 15 + 0] - (2 - k) * 2 * dir;
                trail[k * 3 + 1] = actorData[activeBank * 15 + 1];
                trail[k * 3 + 2] = actionParams[target];
            } 
            actorData[(activeBank + 1 & 1) * 15 + 0] = actorData[activeBank * 15 + 0] - 6 * dir;
            return;
        } 
    } 
    
    /**
     * Moves the non-active actor: with movement it replays the next trail entry, otherwise
     * it idles and may finish the pending effect on menuTarget.
     */
    public void moveFollower(int moving) {
        int other = (activeBank + 1) & 1;
        int curMode = actorData[other * 15 + 7];
        int curAttack = actorData[other * 15 + 9];
        int stepCount = actorData[other * 15 + 6];
        int dir = actorData[other * 15 + 8];
        int x = actorData[other * 15 + 0];
        int y = actorData[other * 15 + 1];
        int slot = actorData[other * 15 + 14];
        int prevMode = curMode;
        toTileCoords(x, y, cellCoords);
        byte tile = tileAt(cellCoords[0], cellCoords[1], cellCoords[2]);
        int newMode;
        int newAttack;
        // Flag 0x800 with the follower's slot 10 at 0 or less shows its down pose: mode 6, attack
        // 8, the step counted to 1 and held there.
        if ((flags & 2048) != 0 && actorData[other * 15 + 10] <= 0) {
            newMode = 6;
            newAttack = 8;
            if (prevMode != newMode) {
                stepCount = 0;
            } else if (stepCount != 1) {
                stepCount = stepCount + 1;
            } 
        } else if (moving != 0) {
            // Takes the next trail entry as its position and facing.
            x = trail[slot * 3 + 0];
            y = trail[slot * 3 + 1];
            dir = trail[slot * 3 + 2];
            if ((tile & 2) != 0 && (tile & 1) == 0) {
                newMode = 4;
            } else {
                newMode = 1;
            } 
            newAttack = 1;
            // Steps advance only on even values of ticks, so animation runs at half rate; it
            // wraps when it reaches the mode's limit from limits[mode*2+1] or when the mode
            // changes.
            if ((ticks & 1) == 0) {
                stepCount = stepCount + 1;
            } 
            if (stepCount >= limits[(newMode << 1) + 1] || prevMode != newMode) {
                stepCount = 0;
            } 
            // The ring has 32 entries.
            slot = slot + 1 & 31;
            if ((dialogTimer & 1) != 0) {
                flags &= ~32;
                actorData[19] = 0;
            } 
        } else {
            // actorData[9] is actor 0's attack value; only while it is 0 does the pending effect
            // on menuTarget grow.
            if ((dialogTimer & 1) != 0 && actorData[9] == 0 && menuTarget != -1) {
                flags &= ~32;
                dir = 0;
                if (x < entityX[menuTarget]) {
                    dir = 2;
                } 
                // Grows by 2 per call while below 13, so the effect completes after seven calls
                // (0..14) before it is applied to menuTarget.
                if (actorData[19] < 13) {
                    actorData[19] += 2;
                } else {
                    if (entityType[menuTarget] != 17) {
                        entityState[menuTarget] = 2;
                        animState[menuTarget] = 9;
                        cooldown[menuTarget] = 0;
                    } else {
                        entityFlags[menuTarget] |= 1;
                        actionParams[menuTarget] = -1;
                    } 
                    if ((entityFlags[menuTarget] & 64) != 0) {
                        entityFlags[menuTarget] &= ~64;
                        counters[3] = (byte) (counters[3] + 1);
                    } 
                    if ((entityFlags[menuTarget] & 128) != 0) {
                        flags |= 64;
                        state = 8;
                        resultTextId = 196609;
                    } 
                    if (entityType[menuTarget] == 29) {
                        counters[5] = (byte) (counters[5] + 1);
                    } 
                    menuTarget = -1;
                } 
            } 
            if ((dialogTimer & 1) == 0) {
                actorData[19] = 0;
            } 
            // Standing on a tile that only allows vertical movement gives mode 3, otherwise 0.
            if ((tile & 2) != 0 && (tile & 1) == 0) {
                newMode = 3;
            } else {
                newMode = 0;
            } 
            newAttack = 0;
            stepCount = 0;
        } 
        actorData[other * 15 + 7] = newMode;
        actorData[other * 15 + 9] = newAttack;
        actorData[other * 15 + 6] = stepCount;
        actorData[other * 15 + 8] = dir;
        actorData[other * 15 + 0] = x;
        actorData[other * 15 + 1] = y;
        actorData[other * 15 + 14] = slot;
    } 
    
    /**
     * Turns this frame's keys into a move, a mode and an attack for the active actor, applies the
     * move through moveActor, records the trail and steps the animation. frameKeys bits 1 and 2
     * walk left and right where the tile allows it, 4 and 8 climb, 16 held attacks, and a new 2048
     * press gives actor 0 attack 3. Attack 6 keeps its mode, and under flag 1 only movement keys
     * act.
     */
    public void planMove() {
        toTileCoords(actorData[activeBank * 15 + 0], actorData[activeBank * 15 + 1], cellCoords);
        byte tile = tileAt(cellCoords[0], cellCoords[1], cellCoords[2]);
        dy = 0;
        dx = 0;
        bestTarget = -1;
        int dir = actorData[activeBank * 15 + 8];
        int mode = actorData[activeBank * 15 + 7];
        int attack = actorData[activeBank * 15 + 9];
        int step = actorData[activeBank * 15 + 6];
        int x = actorData[activeBank * 15 + 0];
        int y = actorData[activeBank * 15 + 1];
        int prevMode = mode;
        // Flag 0x800 forces the down pose whatever the keys.
        if ((flags & 2048) != 0) {
            mode = 6;
            attack = 8;
        } else if (attack == 6) {
        } else if ((frameKeys & 3) != 0 && (tile & 1) != 0) {
            // Facing is 0 for left, 1 neutral, 2 for right; directions holds three ints per facing,
            // the first two being dx and dy.
            dir = 1;
            if ((frameKeys & 1) != 0) {
                dir = dir - 1;
            } else if ((frameKeys & 2) != 0) {
                dir = dir + 1;
            } 
            dx = directions[dir * 3];
            dy = directions[dir * 3 + 1];
            mode = 1;
            attack = 1;
        } else if ((frameKeys & 12) != 0) {
            if ((frameKeys & 4) != 0) {
                dy = -1;
            } else if ((frameKeys & 8) != 0) {
                dy = 1;
            } 
            mode = 4;
            attack = 1;
        } else if ((flags & 1) != 0) {
        } else if ((frameKeys & 16) != 0 || (keysPressed & 2048) != 0) {
            if (mode != 4 && mode != 3) {
                if ((keysPressed & 2048) != 0) {
                    if (activeBank == 0) {
                        mode = 2;
                        attack = 3;
                    } else {
                        mode = 0; 
                        attack = 0;
                    } 
                } else if ((frameKeys & 16) != 0) {
                    mode = 0; 
                    attack = 2;
                    if (activeBank == 0) {
                        energy += 2;
                    } 
                    if (energy > 100) {
                        energy = 100;
                    } 
                } 
                if (attack != 0) {
                    int bestDist = 32767;
                    // Picks the nearest unit in front: (sign ^ dxx) >> 31 is nonzero when dxx has
                    // the other sign, so facing right (sign 1) a unit at dxx -5 is skipped.
                    for (int k = 0; k < entityCount; k++) {
                        byte id = activeIds[k];
                        if (24 <= entityType[id] && entityType[id] <= 29) {
                            if ((entityFlags[id] & 1) == 0) {
                                int dxx = entityX[id] - x;
                                int abs = Math.abs(dxx);
                                int sign;
                                if (dir == 0) {
                                    sign = -1;
                                } else {
                                    sign = 1;
                                } 
                                if (abs >= bestDist || ((sign ^ dxx) >> 31) != 0) {
                                    continue;
                                } 
                                if (animState[id] == 5) {
                                    continue;
                                } 
                                bestDist = abs;
                                bestTarget = id;
                            } 
                        } 
                    } 
                    // A unit already down or stunned (animation 5 or more) is not a target.
                    if (bestTarget != -1) {
                        if (animState[bestTarget] >= 5) {
                            bestTarget = -1;
                        } 
                    } 
                    if (bestTarget != -1) {
                        int hit = 0;
                        // The unit's 26-pixel box must overlap the buffer's span, the actor must
                        // face it, actor 1 reaches only 24 pixels, and the heights must be within
                        // 8.
                        int edge = entityX[bestTarget] - 13;
                        if (edge <= viewX + viewWidth) {
                            edge += 26;
                            if (edge >= viewX) {
                                hit = 1;
                                if ((entityX[bestTarget] - x > 0 && dir == 0) || (entityX[bestTarget] - x < 0 && dir == 2)) {
                                    bestTarget = -1;
                                } 
                            } 
                        } 
                        int abs = Math.abs(entityY[bestTarget] - y);
                        if (hit == 0 || activeBank == 1 && bestDist > 24 || abs > 8) {
                            bestTarget = -1;
                        } 
                        if (bestTarget != -1) {
                            // Attack 3 marks the unit with aggro 1 and, when it is on screen,
                            // charging and facing another way than the actor, takes 30 off its
                            // charge.
                            if (attack == 3) {
                                aggro[bestTarget] = 1;
                                if (animState[bestTarget] <= 5
                                && cooldown[bestTarget] < 100
                                && actionParams[bestTarget] != dir
                                && (keysPressed & 2048) != 0
                                && entityType[bestTarget] != 29
                                && 3 < entityX[bestTarget] - viewX
                                && entityX[bestTarget] - viewX < 93) {
                                    cooldown[bestTarget] -= 30;
                                } 
                            } else if (attack == 2) {
                                aggro[bestTarget] = -1;
                                // A hit lands at most every 6 ticks: attackDeadline is pushed 6 ahead
                                // each time.
                                if (ticks > attackDeadline) {
                                    cursorData[bestTarget] = (byte) (cursorData[bestTarget] - 1);
                                    attackDeadline = ticks + 6;
                                    hurtDeadline = ticks + 9;
                                } 
                                // At 0 left, counter 4 counts the unit and aggro 0 makes
                                // updateUnit put it down.
                                if (cursorData[bestTarget] < 1) {
                                    counters[4] = (byte) (counters[4] + 1);

                                    aggro[bestTarget] = 0;
                                } 
                                // A hit from actor 1 knocks the unit into animation 5 with flag
                                // 64.
                                if (activeBank == 1) {
                                    if (entityType[bestTarget] != 29) {
                                        entityState[bestTarget] = 0;
                                        animState[bestTarget] = 5;
                                        entityFlags[bestTarget] |= 64;
                                        entityExtra[bestTarget] = -1;
                                    } 
                                }
                                // Hitting a type 29 sets flags 0x900: the result page follows 20
                                // ticks later, and 0x800 makes planMove and moveFollower show the
                                // down pose.
                                if (entityType[bestTarget] == 29) {
                                    entityExtra[bestTarget] = 0;
                                    cursorData[bestTarget] = -1;
                                    entityState[bestTarget] = 0;
                                    animState[bestTarget] = 8;
                                    if (resultDeadline == -1) {
                                        resultDeadline = ticks + 20;
                                    } 
                                    flags |= 2304;
                                    resultTextId = 196614;
                                    // Zeroes the slot-10 value of both actors, the same slot that
                                    // triggers mode 6 in moveFollower once flag 2048 is set.
                                    actorData[10] = actorData[25] = 0;
                                } 
                            } 
                        } 
                    } 
                } 
            } else {
                if ((tile & 2) != 0 && (tile & 1) == 0) {
                    mode = 3;
                } else {
                    mode = 0;
                } 
                attack = 0;
            } 
        } else {
            if ((tile & 2) != 0 && (tile & 1) == 0) {
                mode = 3;
            } else {
                mode = 0;
            } 
            attack = 0;
        } 
        // Slots 2 and 3 keep the spot before the move, which moveActor restores when blocked.
        actorData[activeBank * 15 + 2] = x;
        actorData[activeBank * 15 + 3] = y;
        speed = 2;
        if ((flags & 1) != 0) {
            speed = 4;
        } 
        // Speed is 2, or 4 under flag 1, halved when hitFlags has bit 32 or 64 set.
        if ((hitFlags & 96) != 0) {
            speed = (byte) (speed >> 1);
        } 
        actorData[activeBank * 15 + 0] += dx * speed;
        actorData[activeBank * 15 + 1] += dy * speed;
        int moveResult = moveActor();
        // A blocked move drops back to standing unless the down pose is forced.
        if (moveResult == 0 && (flags & 2048) == 0) {
            mode = 0;
            attack = 0;
        } 
        moved = false;
        // Under flag 1 no trail is written and the animation is not stepped.
        if ((flags & 1) == 0) {
            if (mode == 1 && moveResult != 0) {
                moved = true;
            } 
            // The trail records only moves driven by a direction key.
            if (moveResult != 0 && (frameKeys & 15) != 0) {
                trail[actorData[activeBank * 15 + 14] * 3 + 0] = actorData[activeBank * 15 + 0];
                trail[actorData[activeBank * 15 + 14] * 3 + 1] = actorData[activeBank * 15 + 1];
                trail[actorData[activeBank * 15 + 14] * 3 + 2] = dir;
                actorData[activeBank * 15 + 14] = actorData[activeBank * 15 + 14] + 1 & 31;
            } 
            // When both actors overlap, the follower's slot catches up to the entry just written,
            // to avoid replaying stale entries.
            if (actorData[activeBank * 15 + 0] == actorData[(activeBank + 1 & 1) * 15 + 0]
            && actorData[activeBank * 15 + 1] == actorData[(activeBank + 1 & 1) * 15 + 1]) {
                actorData[(activeBank + 1 & 1) * 15 + 14] = actorData[activeBank * 15 + 14] - 1 & 31;
            } 
            // Attacks 3 and 8 count their step to 1 and hold it.
            if (attack == 3) {
                if (step != 1) {
                    step = step + 1;
                } 
            } else if (attack == 8) {
                if (step != 1) {
                    step = step + 1;
                } 
            } else {
                if ((ticks & 1) == 0) {
                    step = step + 1;
                } 
                // An attack-6 sequence ends when its step reaches 2, which then may advance to
                // menuTarget.
                if (attack == 6 && step == 2) {
                    mode = 0;
                    attack = 0;
                    if ((flags & 2) != 0) {
                        if (menuTarget != -1) {
                            flags |= 1024;
                            advanceStep(menuTarget, dragY, -1);
                            entityFlags[menuTarget] |= 1;
                            dir = actionParams[menuTarget];
                        } else {
                            flags |= 1024;
                        } 
                    } 
                } 
            } 
            // The step wraps at the mode's frame count or on a mode change.
            if (step >= limits[(mode << 1) + 1] || prevMode != mode) {
                step = 0;
            } 
        } 
        actorData[activeBank * 15 + 8] = dir;
        actorData[activeBank * 15 + 7] = mode;
        actorData[activeBank * 15 + 9] = attack;
        actorData[activeBank * 15 + 6] = step;
    }

  /**
   * One frame of a unit (types 24 to 29). It works on local copies and writes them all back at the
   * end; the one early return writes its fields directly. Animation 8 and up is down, 5 is
   * stunned, and below that the unit attacks the active actor, walks toward its waypoint, or
   * stands and turns.
   */
  public void updateUnit(int index) {
    byte anim = animState[index];
    byte type = entityType[index];
    byte extra = entityExtra[index];
    byte eflags = entityFlags[index];
    short cool = cooldown[index];
    short ex = entityX[index];
    short ey = entityY[index];
    short entState = entityState[index];
    byte action = actionParams[index];
    int targetX = actorData[activeBank * 15 + 0];
    // Each call clears bits 0x60 before this unit may set them.
    hitFlags &= ~0x60;
    boolean attacking = false;
    if (anim >= 8) {
      if (anim == 8) {
        // Type 29 sets bit 0x01 once its frame counter reaches 2. It only advances on every fourth
        // tick.
        if (type != 29) {
          if (extra < 1) {
            extra++;
          }
        } else if (extra >= 2) {
          eflags |= 0x01;
        } else if ((ticks & 3) == 0) {
          extra++;
        }
      } else {
        extra = 0;
      }
      // Down units count cool to 20 frames and are then hidden; one flagged 0x80 then decides the
      // result: with cursorData 0 or less flag 0x100 and text 196615, otherwise flag 0x40 and
      // state 8.
      cool++;
      if (cool >= 20) {
        eflags |= 0x01;
        if ((eflags & 0x80) != 0) {
          if (cursorData[index] <= 0) {
            flags |= 0x100;
            resultTextId = 196615;
          } else {
            if ((eflags & 0x40) != 0) {
              eflags &= ~0x40;
              counters[3]++;
            }
            flags |= 0x40;
            state = 8;
            resultTextId = 196609;
          }
        }
      }
    } else if (anim == 5) {
      // Stunned: extra counts to 1 only in state 0.
      if (entState != 0) {
        extra = 0;
      } else if (extra < 1) {
        extra++;
      }
    } else {
      int attackDist;
      int relY = ey - viewY;
      int relX = ex - viewX;
      // While 0x1000 is set, units on screen or within 16 pixels of the actor's height are stunned
      // instead of acting.
      if ((flags & 0x1000) != 0) {
        int absDx = Math.abs(ey - actorData[activeBank * 15 + 1]);
        if ((0 <= relY && relY < 65 && 0 <= relX && relX < 96) || absDx <= 16) {
          attackDist = 2;
        } else {
          attackDist = 0;
        }
      } else {
        attackDist = 0;
      }
      if (attackDist != 2) {
        // The unit the actor attacks fights back, or goes down once its aggro reached 0.
        if (index == bestTarget) {
          if (aggro[index] == 0) {
            entityState[index] = aggro[index];
            cooldown[index] = 0;
            animState[index] = 8;
            entityExtra[index] = 0;
            return;
          }
          attacking = true;
        }
        // Otherwise it attacks only outside a lone passage, look, jump or attack-6 end, with the
        // actor within 16 pixels of height, the unit on screen at x 3 to 92, and the actor in
        // front of it or within 20 pixels.
        if ((flags & 0x01) == 0
            && (flags & 0x80) == 0
            && (flags & 0x200) == 0
            && (flags & 0x400) == 0) {
          if (!attacking) {
            if (Math.abs(ey - actorData[activeBank * 15 + 1]) <= 16) {
              int screenX = ex - viewX;
              if (3 <= screenX && screenX < 93) {
                if ((ex - targetX > 0 && action == 0)
                    || (ex - targetX < 0 && action == 2)
                    || Math.abs(ex - targetX) < 20) {
                  attacking = true;
                }
              }
            }
          }
        }
        // It turns to face the actor: left (0) when the actor is to its left.
        if (attacking) {
          action = 0;
          if (ex - targetX < 0) {
            action = 2;
          }
        }
      }
      if (attacking) {
        // A negative charge, from the actor's 30-point push, stuns it instead.
        if (cool >= 0) {
          if (cool < 100) {
            // Charge grows by 6 + healthLevel per frame: at healthLevel 0 it passes 100 after 17
            // frames (102, capped to 100).
            cool += 6 + healthLevel;
          }
          if (cool >= 100) {
            if (type != 29) {
              // A charged unit sets hitFlags 0x20 when the actor faces another way and 0x40 when
              // it faces the same way; either halves the actor's speed.
              if (actorData[activeBank * 15 + 8] != action) {
                hitFlags |= 0x20;
              } else {
                hitFlags |= 0x40;
              }
            }
            cool = 100;
            short prevState = entState;
            entState = 2;
            anim = 2;
            if ((ticks & 1) == 0) {
              extra++;
            }
            if (type != 29) {
              if (extra >= limits[(entState << 1) + 1] || prevState != entState) {
                extra = 0;
                // Using ticks as the clock, hurtDeadline stops repeated hits from removing
                // health more often than every 9 ticks. Slot 10 is health.
                if (ticks > hurtDeadline) {
                  actorData[activeBank * 15 + 10]--;
                  attackDeadline = (ticks + 6);
                  hurtDeadline = (ticks + 9);
                }
                // At zero health, resultDeadline is only scheduled if it is still unset. Flags 0x900
                // then mark the defeat.
                if (actorData[activeBank * 15 + 10] < 1) {
                  if (resultDeadline == -1L) {
                    resultDeadline = (ticks + 20);
                  }
                  flags |= 0x900;
                  resultTextId = 196613;
                }
              }
            } else {
              // A type 29 instead finishes after one full attack animation: it goes down at
              // animation 8, the result follows 20 ticks later and slot 10 of both actors is
              // zeroed.
              if (prevState != entState) {
                extra = 0;
              } else if (extra >= limits[(entState << 1) + 1]) {
                cursorData[index] = -1;
                entState = 0;
                extra = 0;
                anim = 8;
                if (resultDeadline == -1L) {
                  resultDeadline = (ticks + 20);
                }
                flags |= 0x900;
                resultTextId = 196614;
                actorData[10] = 0;
                actorData[25] = 0;
              }
            }
          } else {
            entState = 0;
            anim = 0;
            extra = 0;
          }
        } else {
          entState = 1;
          anim = 5;
          eflags |= 0x40;
        }
      } else if (attackDist != 2 && anim != 7) {
        // Walk towards the linked node, or stand and turn around periodically.
        if (entityLink[index] != -1) {
          // The low 7 bits of entityLink select a waypoint entity, counted from firstWaypoint. A
          // value of -1 means there is no path.
          int next = (entityLink[index] & 0x7f) + firstWaypoint;
          action = 2;
          if (entityX[next] - ex < 0) {
            action = 0;
          }
          // Reaching the waypoint moves on to the one its state names; a waypoint with a link
          // moves the unit to that entity's x and, by its action 4 or 3, 64 pixels down or up.
          if (overlaps(next, index) != 0) {
            entityLink[index] = entityState[next];
            short link = entityLink[next];
            if (link != -1) {
              ex = entityX[link];
              if (actionParams[next] == 4) {
                ey += 64;
              } else if (actionParams[next] == 3) {
                ey -= 64;
              }
            }
            int following = (entityLink[index] & 0x7f) + firstWaypoint;
            if (entityX[following] - ex < 0) {
              action = 0;
            } else {
              action = 2;
            }
          } else {
            // Walks 1 pixel per frame, animating at half rate.
            short prevState = entState;
            entState = 1;
            anim = 1;
            if ((ticks & 1) == 0) {
              extra++;
            }
            if (extra >= limits[(entState << 1) + 1] || prevState != entState) {
              extra = 0;
            }
            int step;
            if (action == 0) {
              step = -1;
            } else {
              step = 1;
            }
            ex += step;
          }
        } else {
          entState = 0;
          anim = 0;
          extra = 0;
          // Standing units turn around every 35 frames.
          aggro[index]++;
          if (aggro[index] == 35) {
            aggro[index] = 0;
            if (action == 0) {
              action = 2;
            } else {
              action = 0;
            }
          }
        }
      } else {
        // Stunned by flag 0x1000, or while at animation 7.
        short prevState = entState;
        entState = 0;
        anim = 5;
        eflags |= 0x40;
        if (prevState != entState) {
          extra = 0;
        }
      }
    }
    animState[index] = anim;
    entityExtra[index] = extra;
    entityFlags[index] = eflags;
    cooldown[index] = cool;
    entityX[index] = ex;
    entityY[index] = ey;
    entityState[index] = entState;
    actionParams[index] = action;
  }

  /**
   * Draws a unit of mode = type - 22 (2 to 7). Standing or fighting units get a charge gauge over
   * the head and four layered sprites from tables keyed by state*2 + mode*14; down or stunned
   * units use key 112 + state*2 + (mode-2)*6, a base sprite and an overhead effect. Sprites step
   * by 6 frames per facing when up and 4 when down.
   */
  public void drawUnit(int index, int mode) {
    int sx, sy;
    short state;
    byte anim;
    byte dir;
    byte extra;
    int key;
    int off;
    sx = entityX[index] - viewX;
    sy = entityY[index] - viewY;
    anim = animState[index];
    state = entityState[index];
    if (anim >= 5) {
      key = 112 + (state << 1) + (mode - 2) * 3 * 2;
      dir = actionParams[index];
      extra = entityExtra[index];
      off = 4;
      // A type 29 that is down shows only its first frame while extra is 0, then nothing.
      if (entityType[index] == 29 && anim == 8) {
        if (extra < 1) {
          drawSprite(sx, sy, 0x00030028 + extra, graphics, directGraphics);
        }
        return;
      }

      drawSprite(sx, sy, frameTableE[mode - 2] + dir, graphics, directGraphics);
      if (anim == 8) {
        drawSprite(sx, sy - 23, 0x00030012 + (ticks >> 1 & 3), graphics, directGraphics);
      } else if (anim == 5 && state == 0) {
        drawSprite(sx, sy - 23, 0x00030016 + (ticks >> 1 & 3), graphics, directGraphics);
      }
    } else {
      int hp;
      extra = entityExtra[index];
      key = (state << 1) + mode * 7 * 2;
      dir = actionParams[index];
      off = 6;
      drawSprite(sx, sy - 26, 0x00030003 + dir * 2, graphics, directGraphics);
      // Cooldown bar (0..100 to 0..13 px).
      hp = (cooldown[index] * 13) / 100;
      int barX = sx;
      // Facing left the bar grows from the right edge: a charge of 50 gives 6 pixels drawn from
      // x+7.
      if (dir == 0) {
        barX += 13 - hp;
      }
      drawClipped(barX, sy - 26, 0x00030004 + dir * 2, graphics, directGraphics, 0, 0, hp, 5);
    }
    drawSprite(sx, sy, limits[key] + extra + dir * off, graphics, directGraphics);
    drawSprite(sx, sy, frameTableD[key] + extra + dir * off, graphics, directGraphics);
    drawSprite(sx, sy, frameTableX[key] + extra + dir * off, graphics, directGraphics);
    int tmpKey;
    if (anim >= 5) {
      // The body table is offset by 224 for down units and 0 for others.
      tmpKey = 224 + (state << 1) + (mode - 2) * 3 * 2;
    } else {
      tmpKey = 0 + (state << 1) + mode * 7 * 2;
    }

    drawSprite(sx, sy, frameTableR[tmpKey] + extra + dir * off, graphics, directGraphics);
    // The extra frameTableL layer shows on even ticks while attacking (animation 2).
    if (anim < 5 && anim == 2 && (ticks & 1) == 0) {
      int lSprite = frameTableL[mode << 1] + (ticks & 1) + dir;
      drawSprite(sx, sy, lSprite, graphics, directGraphics);
    }
  }

  /**
   * Draws actor index (0 or 1) from its slots: the mode picks key mode*2 + index*14, the step
   * frame is added to each layer and each facing steps 15 frames. The active actor gets a marker
   * above it, and in menus or messages actor 1 can take a fixed pose facing menuTarget. Ends by
   * updating the labels when flag 0x20 changed.
   */
  public void drawActor(int index) {
    int sx, sy;
    int sprite;
    int kind;
    int baseFrame;
    int key;
    int variant;
    kind = actorData[index * 15 + 7];
    baseFrame = actorData[index * 15 + 6];
    key = (kind << 1) + index * 7 * 2;
    variant = actorData[index * 15 + 8];
    sx = actorData[index * 15 + 0];
    sy = actorData[index * 15 + 1];
    // During a view jump the actors stay drawn at the spots saved before it.
    if ((flags & 0x200) != 0) {
      sx = actorData[index * 15 + 4];
      sy = actorData[index * 15 + 5];
    }
    if (index == activeBank && (flags & 0x80) == 0 && (flags & 0x800) == 0) {
      // With flag 0x20 the marker blinks, hidden one tick in four.
      if ((flags & 0x20) != 0) {
        if ((ticks & 3) != 0) {
          drawSprite(sx - viewX, sy - viewY, 558 + variant, graphics, directGraphics);
        }
      } else {
        int cI = actionCodes[0] + ticks % actionCodes[1] + variant * 6;
        int cX = sx - viewX;
        int cY = sy - viewY;
        // Climbing (mode 4, or the active actor in mode 3) moves the marker and uses facing 1's
        // frames.
        if (kind == 4 || actorData[activeBank * 15 + 7] == 3) {
          cX = sx - 3 - viewX;
          cY = sy + 28 - 6 - 27 - viewY;
          cI = actionCodes[0] + ticks % actionCodes[1] + 6;
        }

        drawSprite(cX, cY, cI, graphics, directGraphics);
      }
    }
    // A 13-pixel green bar over the other actor with a red part as wide as that actor's slot 4.
    if ((dialogTimer & 1) != 0 && index == 1 && actorData[22] == 0) {
      int otherBank = (activeBank + 1) & 1;
      int tx = actorData[otherBank * 15 + 0];
      int ty = actorData[otherBank * 15 + 1];
      graphics.setColor(65280);
      graphics.fillRect(tx - viewX - 6, ty - viewY - 23, 13, 6);
      graphics.setColor(16711680);
      graphics.fillRect(
              tx - viewX - 6, ty - viewY - 23, actorData[otherBank * 15 + 4], 6);
    }
    if ((index == activeBank && index == 1 || (dialogTimer & 1) != 0 && index == 1)
            && ((flags & 0x94) != 0 || state == 6 || (dialogTimer & 1) != 0)
            && actorData[22] == 0) {
      int type = 0;
      // A type 9 target skips the fixed pose.
      if (((menuTarget != -1 && (flags & 0x14) != 0) || state == 6)
              && entityType[menuTarget] == 9) {
        type = 1;
      }
      if (type == 0) {
        if ((flags & 0x14) != 0 || state == 6) {
          // Face the focused entity.
          variant = 0;
          // The unit faces right (2) when it is left of the focused entity's centre. menuTarget
          // must not be -1 here.
          if (sx < entityX[menuTarget] + (spriteWidth(menuTarget) >> 1)) {
            variant = 2;
          }
        }
        int poseOffset = variant * 15;
        drawSprite(sx - viewX, sy - viewY, 50 + poseOffset, graphics, directGraphics);
        drawSprite(sx - viewX, sy - viewY, 140 + poseOffset, graphics, directGraphics);
        drawSprite(sx - viewX, sy - viewY, 230 + poseOffset, graphics, directGraphics);
        drawSprite(sx - viewX, sy - viewY, 500 + poseOffset, graphics, directGraphics);
        drawSprite(sx - viewX, sy - viewY, 365 + poseOffset, graphics, directGraphics);
        return;
      }
    }
    // Layers from limits, frameTableD, frameTableS and frameTableX, then the body layer from
    // frameTableR.
    sprite = baseFrame + variant * 15 + limits[key];
    drawSprite(sx - viewX, sy - viewY, sprite, graphics, directGraphics);
    sprite = baseFrame + variant * 15 + frameTableD[key];
    drawSprite(sx - viewX, sy - viewY, sprite, graphics, directGraphics);
    sprite = baseFrame + variant * 15 + frameTableS[key];
    drawSprite(sx - viewX, sy - viewY, sprite, graphics, directGraphics);
    sprite = baseFrame + variant * 15 + frameTableX[key];
    drawSprite(sx - viewX, sy - viewY, sprite, graphics, directGraphics);
    int bodyKey;
    // The body uses the first 112 entries while the active actor is in a non-zero mode or the
    // actor holds attack 2, the later ones otherwise.
    if (kind != 0 && index == activeBank || actorData[index * 15 + 9] == 2) {
      bodyKey = 0 + (kind << 1) + index * 7 * 2;
    } else {
      bodyKey = 112 + (kind << 1) + index * 7 * 2;
    }
    sprite = baseFrame + variant * 15 + frameTableR[bodyKey];
    drawSprite(sx - viewX, sy - viewY, sprite, graphics, directGraphics);
    if (actorData[index * 15 + 9] == 2) {
      int step = 1;
      int lFlag = 0;
      if (index == 1) {
        step = 2;
        lFlag = 1;
      } else if ((ticks & 1) == 0) {
        lFlag = 1;
      }
      if (lFlag == 1) {
        int lSprite = frameTableL[0 + (index << 1)] + (ticks & 1) + variant * step;
        drawSprite(sx - viewX, sy - viewY, lSprite, graphics, directGraphics);
      }
    }

    // Compared with lastFlags, so the labels change only in the call that first sees bit 0x20
    // change, the first of the two calls each frame.
    if (((flags ^ lastFlags) & 0x20) != 0) {
      if ((flags & 0x20) != 0 && (dialogTimer & 1) == 0) {
        StringBuffer left = getText(131087);
        StringBuffer right = getText(0);
        setText(left, right);
      } else if ((flags & 0x80) == 0) {
        StringBuffer right = getText(0);
        setText(null, right);
      }
    }
    lastFlags = flags;
  }

  /**
   * Stores row i's text id and a copy of its label, and returns the larger of width and the
   * label's width in the current font.
   */
  public int addMenuItem(int i, int idx, int width) {
    int w;
    menuEntries[i] = idx;
    menuLabels[i] = new StringBuffer().append((Object) getText(idx));
    w = font.stringWidth(getText(idx).toString());
    return w > width ? w : width;
  }

  /**
   * Shows the context menu for entity index: it rebuilds the rows while menuSelect is -1, then
   * draws a box at the top with only the selected row's label, a dot per row and a marker on the
   * selected one. Keys move the selection with wrap-around, confirm hands the row's text id to
   * handleEvent, and Back closes the menu unless it is just opening.
   */
  public void drawMenu(int index) {
    byte kind;
    byte flags;
    short st;
    if (index == -1 || (entityFlags[index] & 1) != 0) {

      state = 0;
      this.flags &= ~0x10;
      return;
    }
    kind = entityType[index];
    flags = entityFlags[index];
    st = entityState[index];

    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    graphics.setFont(font);
    if ((this.flags & 0x10) != 0) {
      this.flags &= ~0x10;
      state = 6;
    }
    // The entry list is only rebuilt while menuSelect is -1. menuEntryCount counts up from -1, so the
    // first entry gets index 0.
    if (this.menuSelect == -1) {
      menuWidth = 0;
      menuEntryCount = -1;

      if (kind == 2 || kind == 5 || kind == 10) {
        menuWidth = addMenuItem(++menuEntryCount, 0x00020001, menuWidth);
      }

      if (activeBank == 1) {
        if ((st & 1) == 0 && (flags & 0x40) != 0) {
          if (kind == 2 || kind == 10) {
            menuWidth = addMenuItem(++menuEntryCount, 0x00020000, menuWidth);
          }
        }
        if ((st & 1) != 0) {
          if ((flags & 0x10) != 0) {
            menuWidth = addMenuItem(++menuEntryCount, 0x00020003, menuWidth);
          } else if ((flags & 0x08) != 0) {
            menuWidth = addMenuItem(++menuEntryCount, 0x00020007, menuWidth);
          }
        }
        if (kind == 13 || kind == 18) {
          menuWidth = addMenuItem(++menuEntryCount, 0x00020002, menuWidth);
        }
      }

      if (kind == 9) {
        menuWidth = addMenuItem(++menuEntryCount, 0x00020009, menuWidth);
      }

      if (kind == 2 || kind == 5 || kind == 10) {

        if (activeBank == 1) {
          if (kind == 2 || kind == 10 && (flags & 0x80) == 0) {
            menuWidth = addMenuItem(++menuEntryCount, 0x00020004, menuWidth);
          }
        }
        if (activeBank == 0) {
          if (kind != 5 && actorData[activeBank * 15 + 12] > 0) {
            menuWidth = addMenuItem(++menuEntryCount, 0x00020005, menuWidth);
          }
        }

      } else if (kind == 4) {
        menuWidth = addMenuItem(++menuEntryCount, 0x00020008, menuWidth);

      } else if (kind == 23 || kind == 22) {
        menuWidth = addMenuItem(++menuEntryCount, 0x00020003, menuWidth);
      } else if ((24 <= kind && kind <= 29 || kind == 17) && activeBank == 1) {
        menuWidth = addMenuItem(++menuEntryCount, 0x00020006, menuWidth);
      }

      if (menuEntryCount + 1 > 1 || menuEntryCount + 1 == 1 && menuEntries[menuEntryCount] == 0x00020001) {
        menuWidth = addMenuItem(++menuEntryCount, 0x0002000A, menuWidth);
      }

      // menuEntryCount becomes the entry count.
      ++menuEntryCount;
    }
    int brightness = this.menuEntryCount;
    int menuWidth = this.menuWidth;

    int height = 11;
    int top = height;
    height += 4;
    int half = (height - top) >> 1;
    if ((((keysPressed & 0x0080) == 0 || menuSelect == -1)) && brightness != 0) {
      if (menuSelect == -1 || fullRedraw) {
        menuTarget = index;
        if (menuCancel != -1) {
          menuSelect = menuCancel;
          menuCancel = -1;
        } else if (!fullRedraw) {
          menuSelect = 0;
        }
        graphics.setColor(0x001B1D21);
        graphics.drawRect(48 - (menuWidth >> 1) - 1, 12, menuWidth + 1, height + 1);
        graphics.setColor(0);
        graphics.fillRect(48 - (menuWidth >> 1), 13, menuWidth, height);
        {
          drawWrappedText(
                  menuLabels[menuSelect],
                  graphics,
                  48,
                  13 + half - 1,
                  Graphics.HCENTER | Graphics.TOP,
                  Font.FACE_SYSTEM,
                  Font.STYLE_PLAIN,
                  Font.SIZE_SMALL,
                  11,
                  96,
                  0,
                  0xFFFFFF,
                  0,
                  0);
        }
      }
      drawSprite(48 - (menuWidth >> 1), 13, 0x00030009, graphics, directGraphics);
      if (brightness > 1) {
        for (int i = 0; i < brightness; i++) {
          drawSprite(
                  48 - (menuWidth >> 1) + i * 6,
                  13,
                  0x0003000B,
                  graphics,
                  directGraphics);
        }
      }
      int i = this.menuSelect;
      if ((keysPressed & 0x000A) != 0) {
        menuSelect++;
        drawClipped(
                48 - (menuWidth >> 1),
                19,
                0x0003000A,
                graphics,
                directGraphics,
                0,
                6,
                6,
                6);
      } else if ((keysPressed & 0x0005) != 0) {
        menuSelect--;
        drawClipped(
                48 - (menuWidth >> 1),
                13,
                0x0003000A,
                graphics,
                directGraphics,
                0,
                0,
                6,
                6);
      } else if ((keysPressed & 0x0030) != 0) {
        handleEvent(index, menuEntries[menuSelect]);
        keysHeld = 0;
        return;
      }
      if (menuSelect < 0) {
        menuSelect = brightness - 1;
      } else if (menuSelect >= brightness) {
        menuSelect = 0;
      }
      if (i != menuSelect && menuSelect >= 0) {
        graphics.setColor(0);
        graphics.fillRect(48 - (menuWidth >> 1), 13, menuWidth, height);
        {
          drawWrappedText(
                  menuLabels[menuSelect],
                  graphics,
                  48,
                  13 + half - 1,
                  Graphics.HCENTER | Graphics.TOP,
                  Font.FACE_SYSTEM,
                  Font.STYLE_PLAIN,
                  Font.SIZE_SMALL,
                  11,
                  96,
                  0,
                  0xFFFFFF,
                  0,
                  0);
        }
      }
      drawSprite(
              48 - (menuWidth >> 1) + menuSelect * 6,
              13,
              0x0003000C,
              graphics,
              directGraphics);
    } else {
      state = 0;
      setText(getText(131087), getText(0));
    }
    return;
  }

	public void handleEvent(int entityId, int eventType) {
		short f = entityState[entityId];
		short g = entityLink[entityId];
		byte t = entityType[entityId];
		byte o = entityFlags[entityId];
		byte h = actionParams[entityId];
		if (eventType == 131082) {
			flags |= 16;
			menuSelect = -1;
			state = 0;
			int x = actorData[activeBank*15+0];
			int slot = actorData[activeBank*15+14];
			int dir = actorData[activeBank*15+8];
			actorData[activeBank*15+0] = actorData[(activeBank+1&1)*15+0];
			actorData[activeBank*15+14] = actorData[(activeBank+1&1)*15+14];
			actorData[activeBank*15+8] = actorData[(activeBank+1&1)*15+8];
			activeBank = activeBank + 1 & 1;
			actorData[activeBank*15+0] = x;
			actorData[activeBank*15+14] = slot;
			actorData[activeBank*15+8] = dir;
		} else if (eventType == 131072) {
			f |= 1;
			if (t == 2) entityState[g] |= 1;
			int t2;
			if ((o & 16) != 0) t2 = 131085;
			else if ((o & 8) != 0) t2 = 131084;
			else t2 = 131083;
			if (t2 != 131083) menuCancel = 1;
			messageTextId = t2;
			flags |= 4;
			state = 0;
		} else if (eventType == 131075 || eventType == 131079) {
			int t2;
			if (t == 23 || t == 22) {
				o = (byte)(o | 1);
				if ((o & 64) != 0) counters[1]++;
				t2 = o;
				o = (byte)(t2 & ~64);
				if (t == 23) counters[2]++;
			} else {
				if ((o & 16) != 0 && (o & 64) != 0) counters[1]++;
				cursorData[entityId] = 1;
				o = (byte)(o & ~16);
				t2 = o;
				o = (byte)(t2 & ~8); 
				flags |= 4;
				messageTextId = 131083;
			}
			state = 0;
		} else if (eventType == 131080) {
			o = (byte)((o | 1) & ~64);
			state = 0;
			counters[0]++;
			if (level == 0) {
				flags |= 64;
				state = 8;
				resultTextId = 196609;
			}
		} else if (eventType == 131076 || eventType == 131081) {
			flags |= 2;
			if (t == 2 || t == 9) {
				updateEntity(entityId);
			} else if (t == 10) {
				scrollToLinked(entityId);
			}
			state = 0;
			setText(null,getText(4));
		} else if (eventType == 131078) {
			if (t == 17) {
				o |= 1;
				h = -1;
			} else { 
				f = 2;
				animState[entityId] = 9;
				cooldown[entityId] = 0;
			}
			if ((o&64) != 0) counters[3]++;
			if (t == 29) counters[5]++;
			o &= ~64;
			state = 0;
		} else if (eventType == 131074) {
			if (t == 13) {
				o &= ~64;
				if (entityType[g] == 16) {
					flags |= 4098;
					// Walk the entityLink chain from g, clearing bit 1 on every linked entity until the
					// -1 end marker.
					int l2 = g;
					int l3 = entityLink[l2];
					l3 = entityLink[l3];
					entityFlags[entityState[l2]] |= 1;
					entityFlags[entityLink[l2]] &= ~1;
					while (l3 != -1) {
						entityFlags[l3] &= ~1;
						l3 = entityLink[l3];
					}
					advanceStep(g,h,entityId);
				} else if (entityType[g] == 12 || entityType[g] == 19 || entityType[g] == 21 || entityType[g] == 20) {
					focusEntity = g;
					if (h > 0) {
						flags |= 2;
						advanceStep(g,h,entityId);
					} else scrollDeadline = 32+ticks;
				}
				state = 0;
			} else if (t == 18) {
				o &= ~64;
				flags |= 2;
				advanceStep(g,h,entityId);
				state = 0;
			}
		} else if (eventType == 131077 || eventType == 131073) {
			if ((o & 8) != 0) {
				f |= 1;
				flags |= 4;
				messageTextId = 131084;
				state = 0;
				if (activeBank == 1) menuCancel = 1;
				messageTextId = 131084;
				flags |= 4;
			} else if ((o & 16) != 0) {
				f |= 4;
				o &= ~64;
				state = 0;
				flags |= 2304;
				resultTextId = 196613;
				if (resultDeadline == -1) resultDeadline = 20+ticks;
				actorData[10] = 0;
				actorData[25] = 0;
			} else {
				if (t == 2) {
					f |= 2;
					o &= ~64;
					// mapPixelWidth>>1 is the midpoint; bit 1 is set on g when the two entities lie on
					// opposite sides of it.
					if ((entityX[entityId] < (mapPixelWidth>>1) && entityX[g] > (mapPixelWidth>>1)) || (entityX[entityId] > (mapPixelWidth>>1) && entityX[g] < (mapPixelWidth>>1))) entityFlags[g] |= 1;
					if (eventType == 131077) {
						actorData[activeBank*15+7] = 5;
						actorData[activeBank*15+9] = 6;
						menuTarget = g;
						flags |= 2;
						scrollDeadline = -1;
						dragX = entityX[g]+16;
						dragY = actorData[activeBank*15+1]+entityY[g]-entityY[entityId];
						actorData[12]--;
					}
				} else if (t == 10) {
					f |= 2;
					o &= ~64;
					if (eventType == 131077) {
						actorData[activeBank*15+7] = 5;
						actorData[activeBank*15+9] = 6;
						menuTarget = -1;
						flags |= 2;
						scrollDeadline = -1;
						dragX = entityX[entityId]+3;
						
						dragY = actorData[activeBank*15+1];
						actorData[12]--;
					}
				} else if (t == 5) {
					f |= 2;
					o &= ~64;
				}
				state = 0;
			}
		}

		entityState[entityId] = f;
		entityFlags[entityId] = o;
		actionParams[entityId] = h;
	}

	//メッセージ表示---------------------------------
	public void showMessage(int id) {

		if ((flags & 4) != 0) {
			int TW;
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			TW = font.stringWidth(getText(id).toString());
			if (TW < 48) TW = 48;
			graphics.setColor(0x1B1D21);
			graphics.drawRect(48-((TW)>>1)-1, 12, TW + 1, 12);
			graphics.setColor(0x000000);
			graphics.fillRect(48-((TW)>>1), 13, TW, 11);
			drawWrappedText(getText(id), graphics, 48, 13, Graphics.HCENTER | Graphics.TOP, Font.FACE_SYSTEM,
							Font.STYLE_PLAIN, Font.SIZE_SMALL, 11, 96, 0, 0xFFFFFF, 0, 0);
			
			flags &= ~4;

			setText(getText(3),getText(4));
			lastMessageTime = System.currentTimeMillis();
		}
		if ((keysPressed & 0xb0)!=0 || (System.currentTimeMillis()-lastMessageTime >= 1000)) {
			flags |= 16;
			menuSelect = -1;
			state = 0;
			keysHeld = 0;
		}
	}

	public void updateScroll() {
		int j;
		j = actorData[activeBank*15+8]*3;
		if (moved) {
			scrollLead++;
			if (scrollTargetX <= (mapPixelWidth>>1) && scrollTargetX+20 > (mapPixelWidth>>1)) scrollLead = (mapPixelWidth>>1) - scrollTargetX;
			if (scrollTargetX > (mapPixelWidth>>1) && scrollTargetX-20 <= (mapPixelWidth>>1)) scrollLead = scrollTargetX - (mapPixelWidth>>1);
			if (scrollLead > 20) scrollLead = 20;
				
		}
		if (resetLead) {
			scrollLead = 0;
			resetLead = false;
		}
		scrollTargetX += scrollLead*directions[j];
	}

	public int getScorePercent() {
		int r = (levelValues[level*7+0]+levelValues[level*7+1]);
		return ((counters[1]+counters[4]+counters[3])*100/r)-counters[4]*(100/r);
	}


	public void resetImages() {
		for (int d = 0; d < 8; d++) {
			images[d] = null;
			frameTables[d] = null;
		}
		System.gc();
		loadedImages = 0;
	}

	public int getImageCount() {return 8;}

//イメージのロード
	public boolean loadNextImage() {
		if (imageSlots[loadedImages] >= 0) loadImage(loadedImages,imageSlots[loadedImages]);
		loadedImages++;
		if (loadedImages == 8) return true; else return false;
	}
	public void clearImages() {
		for (int f = 0; f < 8; f++) {
			images[f] = null;
			frameTables[f] = null;
			imageSlots[f] = -1;
		}
		System.gc();
	}
	public int findImageSlot(int id) {
		if (imageSlots[id] > 0) return imageSlots[id];
		for (int f = 1; f < 8; f++) {
			if (images[f] == null) {
				return loadImage(id,f);
			}
		}
		return loadImage(id,0);
	}

	public int loadImage(int id, int slot) {
		int offset;
		for (int i = 0; i < 8; i++) {
			if (imageSlots[i] == slot) imageSlots[i] = -1;
		}
		images[slot] = null;
		frameTables[slot] = null;
		System.gc();
		try {
		
			offset  = 0;
			InputStream is = this.getClass().getResourceAsStream("D"+0);
			
			is.skip(578);
			for (int i = 0; i < id; i++) {
				offset += is.read() | (is.read() << 8);
			}
			int entryCount = is.read()|(is.read()<<8);
			for (int i = 0; i < ((8-id-1)*2); i++) {
				is.read();
			}
			
			skipBytes(is,offset*12);
			frameTables[slot] = new short[entryCount*6];
			readShorts(is,frameTables[slot],0,entryCount*6);
			is.close();
			images[slot] = Image.createImage("/Z/BS"+id+".png");
		} catch (IOException e) { }
		imageSlots[id] = (byte)slot;
		return slot;
	}

//イメージ描画系
	public int getFrameX(int entryId) {int slot = entryId>>16; int id = entryId&0xFFFF; int ix2 = imageSlots[slot]; if (ix2 < 0) ix2 = loadImage(slot,0); return frameTables[ix2][id*6+4];}
	public int getFrameY(int entryId) {int slot = entryId>>16; int id = entryId&0xFFFF; int ix2 = imageSlots[slot]; if (ix2 < 0) ix2 = loadImage(slot,0); return frameTables[ix2][id*6+5];}
	public int getFrameWidth(int entryId) {int slot = entryId>>16; int id = entryId&0xFFFF; int ix2 = imageSlots[slot]; if (ix2 < 0) ix2 = loadImage(slot,0); return frameTables[ix2][id*6+2]&0x7FFF;}
	public int getFrameHeight(int entryId) {int slot = entryId>>16; int id = entryId&0xFFFF; int ix2 = imageSlots[slot]; if (ix2 < 0) ix2 = loadImage(slot,0); return frameTables[ix2][id*6+3]&0x7FFF;}

	public void setClipRect(int x, int y, int w, int h) {
		clipX = x;
		clipY = y;
		clipWidth = w;
		clipHeight = h;
	}
	public void drawClipped(int x, int y, int frameIndex, Graphics g, DirectGraphics dg,
	                  int sourceX, int sourceY ,int width, int height) {
		if (width < 0) return;
		if (height < 0) return;
		int d = frameIndex>>16;
		int d2 = frameIndex&65535;
		int ix2 = imageSlots[d];
		if (ix2 < 0) ix2 = loadImage(d,0);
		if (sourceX < 0) sourceX = 0;
		if (sourceY < 0) sourceY = 0;
		short[] ifr = frameTables[ix2];
		short ow = ifr[d2*6+2];
		short oh = ifr[d2*6+3];
		ifr[d2*6+0] += sourceX;
		ifr[d2*6+1] += sourceY;
		ifr[d2*6+2] = (short)((ifr[d2*6+2]&0x8000)|((ifr[d2*6+2]&0x7FFF)-sourceX));
		ifr[d2*6+3] = (short)((ifr[d2*6+3]&0x8000)|((ifr[d2*6+3]&0x7FFF)-sourceY));
		if ((ifr[d2*6+2]&0x7FFF) > width) ifr[d2*6+2] = (short)((ifr[d2*6+2]&0x8000)|width);
		if ((ifr[d2*6+3]&0x7FFF) > height) ifr[d2*6+3] = (short)((ifr[d2*6+3]&0x8000)|height);
		drawSprite(x,y,frameIndex,g,dg);
		ifr[d2*6+0] -= sourceX;
		ifr[d2*6+1] -= sourceY;
		ifr[d2*6+2] = ow;
		ifr[d2*6+3] = oh;
	}

	public void drawSprite(int x, int y, int frameIndex, Graphics g, DirectGraphics dg) {
		int d = frameIndex>>16;
		int d2 = frameIndex&65535;
		int ix2 = imageSlots[d];
		int mode = 0;
		int x2 = 0, y2 = 0;
		if (ix2 < 0) ix2 = loadImage(d,0);
		short[] ifr = frameTables[ix2];
		//幅の最上位ビットが立っていれば左右反転
		if ((ifr[d2*6+2]&0x8000) != 0) mode = DirectGraphics.FLIP_HORIZONTAL;
		int ox = x-ifr[d2*6+4], oy = y-ifr[d2*6+5];
		x2 = ox; y2 = oy;
		int w = ifr[d2*6+2]&0x7FFF;
		int h = ifr[d2*6+3]&0x7FFF;
		if (x2+w > clipX+clipWidth) w -= ((x2+w)-(clipX+clipWidth));
		if (y2+h > clipY+clipHeight) h -= ((y2+h)-(clipY+clipHeight));
		if (x2 < clipX) {w -= clipX-x2; x2 = clipX;}
		if (y2 < clipY) {h -= clipY-y2; y2 = clipY;}
		if (w <= 0) return;
		if (h <= 0) return;
		int bcx = g.getClipX(), bcy = g.getClipY(), bcw = g.getClipWidth(), bch = g.getClipHeight();
		g.setClip(x2,y2,w,h);
		y2 = oy-ifr[d2*6+1];
		if (mode != 0) {
			x2 = ox-(images[ix2].getWidth()-ifr[d2*6+0]-(ifr[d2*6+2]&0x7FFF));
			dg.drawImage(images[ix2],x2,y2,0,mode);
		} else {
			x2 = ox-ifr[d2*6+0];
			g.drawImage(images[ix2],x2,y2,0);
		}
		g.setClip(bcx,bcy,bcw,bch);

	}

//テキスト読み込み
	public int getTextCount() {return 11;}

	public boolean loadNextText() {
		if (textSlots[loadedTexts] != -1) loadTextBank(loadedTexts,textSlots[loadedTexts]);
		if (loadedTexts == 0 && textSlots[0] == -2) {
			loadMenuText();
		}
		loadedTexts++;
		if (loadedTexts == 11) return true; else return false;
	}
	public void clearTexts() {
		if (labelTable == null) return;
		for (int f = 0; f < 11; f++) {
			if (labelTable[f] != null) {
				for (int i = 0; i < labelTable[f].length; i++) {
					labelTable[f][i] = null;
				}
				labelTable[f] = null;
			}
		}
		labelTable = null;
		System.gc();
	}
	public void loadAllText() {
		for (int f = 0; f < 11; f++) {
			if (textSlots[f] != -1) loadTextBank(f,textSlots[f]);
		}
		if (textSlots[0] == -2) loadMenuText();
	}
	public void clearText(int id) {
		byte b = textSlots[id];
		if (b != -1) {
			for (int i = 0; i < labelTable[b].length; i++) labelTable[b][i] = null;
			labelTable[b] = null;
			textSlots[id] = -1;
		}
		System.gc();
	}

	public int loadMenuText() {
		loadTextBank(-2,0);
		return 5;
	}

//テキスト取得
	public StringBuffer getText(int id) {
		int slot = id>>16;
		int b = textSlots[slot];
		if (b < 0) b = loadTextBank(slot,0);
		return labelTable[b][id&0xFFFF];
	}
	
//テキストのロード
	public int findTextSlot(int id) {
		if (textSlots[id] > 0) return textSlots[id];
		for (int f = 1; f < 11; f++) {
			if (labelTable == null) return loadTextBank(id,f);
			if (labelTable[f] == null) return loadTextBank(id,f);
		}
		return loadTextBank(id,0);
	}
//テキストパック(latin1でパックされる)
	public int loadTextBank(int id, int slot) {
		if (labelTable == null) labelTable = new StringBuffer[11][];
		for (int i = 0; i < 11; i++) {
			if (textSlots[i] == slot) textSlots[i] = -1;
		}
		if (labelTable[slot] != null) {
			for (int i = 0; i < labelTable[slot].length; i++) labelTable[slot][i] = null;
			labelTable[slot] = null;
			System.gc();
		}
		try {
			int c = 0;
			int offset = 372;
			int q = 372;
	
			c = 5;
			
			InputStream is = this.getClass().getResourceAsStream("D4");
	
			is.skip(2057);
			if (id != -2) {
				
				is.read();
				for (int a = 0; a <= id; a++) {
					c = is.read();
					int b;
					for (b = 0; b <= textVariant; b++) {
						q = is.read();
						offset = is.read() | (is.read() << 8);
					}
					for (; b < 5; b++) {is.read(); is.read(); is.read(); }
				}
			} else {
				q = is.read();
			}
			is.close();
			is = this.getClass().getResourceAsStream("D"+Integer.toString(q));
			is.skip(offset);
			labelTable[slot] = new StringBuffer[c];
			int f2;
			for (int msgcount = 0; msgcount < c; msgcount++) {
				labelTable[slot][msgcount] = new StringBuffer();
				f2 = is.read(); 
				while (f2 != 0) {
					labelTable[slot][msgcount].append((char)f2);
					f2 = is.read();
				}
			}
			is.close();
		} catch (IOException e) { }
		// Menu text (id -2) is loaded into a slot but never recorded in textSlots.
		if (id >= 0) textSlots[id] = (byte)slot;
		return slot;
	}
	
	public int[] getTable(int id) {
		if (menuTables == null) {
			menuTables = new int[13][];
			try {
				InputStream is = this.getClass().getResourceAsStream("D4");
				
				is.skip(2234);
				for (int f = 0; f < 13; f++) {
					int c = (is.read() | (is.read() << 8));
					menuTables[f] = new int[c];
					for (int f2 = 0; f2 < c; f2++) {
						int c2 = (is.read() | (is.read() << 8));
						//上位6ビットを16ビット目以降へ、下位10ビットはそのまま
						menuTables[f][f2] = ((c2 & 0b1111110000000000) << 6) | (c2 & 0b0001111111111);
					}
				}
				is.close();
			} catch (IOException e) { }
		}
		return menuTables[id];
	}

	public void saveSettings() {
		
		byte[] b = new byte[8];
		// Layout: bytes 0 to 3 hold the int 8 as a validity marker, byte 5 soundVolume, byte 6
		// variantChoice, byte 7 levelsUnlocked.
		b[5] = (byte)soundVolume;
		b[6] = variantChoice;
		b[7] = levelsUnlocked;
		writeIntTo(8,b,0);
		if (writeRecord("S0",0,b.length,b) != b.length) {
			writeIntTo(0,b,0);
			writeRecord("S0",0,4,b);
		}
	}
	public void loadSettings() {
		if (settingsRead == 1) return;
		settingsRead = 1;
		byte[] b = readRecord("S0",0);
		// A missing record or a bad marker resets soundVolume and levelsUnlocked to defaults; variantChoice
		// keeps its value.
		if (b == null || readIntFrom(b,0) != 8) {
			soundVolume = 1;
			levelsUnlocked = 1;
		} else {
			
			
			soundVolume = b[5];
			variantChoice = b[6];
			levelsUnlocked = b[7];
		}
	}

	public void clearExtraImages() {
		for (int f = 0; f < 8+7; f++) {
			itemImages[f] = null;
		}
		System.gc();
	}

    public void drawLabel(int index, Graphics g, int slot,
                          int y, int wrapWidth, int color)
    {
        drawWrappedText(getText(index), g, itemImages[slot].getWidth()>>1, y+1, Graphics.HCENTER | Graphics.TOP,
                        Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL, 11, wrapWidth, 0, color, 0, -1);
    }

    public int buildItemImage(Graphics g, int i, int slot,
                              int y, int style, int wrapWidth, int areaWidth)
    {
        int height = drawWrappedText(getText(i), null, 48,0, Graphics.HCENTER | Graphics.TOP,
                Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL, 11, wrapWidth, 0, -1, 0, 0) + 1;
        int textHeight = height;
        height += 4;
        int top = (height - textHeight) >> 1;
        // width rounded up to a multiple of 8
        int w = ((maxTextWidth + 6 + 7) >> 3) << 3;
        if (w < 48) w = 48;

        int n = slot << 1;
        // itemPositions holds an x,y pair per slot at index slot*2; x centres the image on the 96
        // pixel wide screen.
        itemPositions[n] = (96 - w)>>1;
        itemPositions[n + 1] = y;
        // n goes back to the slot number, which indexes itemImages, itemBrightness and the
        // itemSizes pair.
        n = n >> 1;

        itemImages[n] = Image.createImage(w, height);
        Graphics g2 = itemImages[n].getGraphics();
        g2.setColor(0);
        g2.fillRect(1,1, itemImages[n].getWidth()-2, itemImages[n].getHeight()-2);
        g2.setColor(0x00FFFFFF);
        g2.drawRect(0,0, itemImages[n].getWidth()-1, itemImages[n].getHeight()-1);
        drawLabel(i, g2, n, top, wrapWidth, 0x00FFFFFF);
        itemBrightness[n] = 31;
        itemSizes[n << 1] = w;
        itemSizes[(n << 1) + 1] = height;
        return height;
    }

    public void drawItem(int i) {
        int n = i << 1;
        int cx =graphics.getClipX();
        int cy =graphics.getClipY();
        int cw =graphics.getClipWidth();
        int ch =graphics.getClipHeight();
        int x = itemPositions[n];
        int y = itemPositions[n = n + 1];
        int width = itemImages[i].getWidth();
        int height =  itemImages[i].getHeight();
        // Half height scaled by the transition progress: opening runs over 10 ticks of transitionTicks,
        // closing over 5. Example: a 20 pixel item at transitionTicks 4 while opening shows 10*4/10 =
        // 4, so an 8 pixel band.
        height = height >> 1;
        if (transitionState == 0) {
            height = height * transitionTicks / 10;
        } else if (transitionState == 2) {
            height = height * (5 - transitionTicks) / 5;
        }

        int oy = y + (itemImages[i].getHeight()>>1) - height+slideOffset;
        height = height * 2;
        graphics.clipRect(x + 0, oy, width, height);
        // Blinks the chosen item solid white on the closing frame while bit 0x8 of screenFlags is
        // clear, but only when a choice was made rather than a cancel.
        if ((screenFlags & 0x8) == 0 && transitionState == 2 && transitionTicks == 0 && i == selection && lastSelection != -1) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(x , y , width, itemImages[i].getHeight());
        } else if (y + slideOffset < 52) {
            graphics.drawImage(itemImages[i], x, y+slideOffset, 0);
        }

        if (transitionState == 1) {
            if ((y + slideOffset + itemImages[i].getHeight()) > 52)
                overflowing = true;
        } else {
            overflowing = false;
        }

        // Records where the item was actually drawn, separate from the layout position in
        // itemPositions.
        drawnPositions[n = i << 1] = x;
        drawnPositions[n =  n + 1] = y;
        if (i == selection) {
            itemBrightness[i] = 255;
        } else {
            itemBrightness[i] -= 30;
        }
        if (itemBrightness[i] < 31) {
            itemBrightness[i] = 31;
        }
        graphics.setColor((((((0xFF << 8) | itemBrightness[i]) << 8)|itemBrightness[i]) << 8 )|itemBrightness[i]);
        graphics.drawRect(x, oy, width - 1, height - 1);
        graphics.setClip(cx,cy,cw,ch);
        if ((screenFlags & 0x8) == 0 && i == selection) {
            y = y + ((itemImages[i].getHeight()>>1) + slideOffset);
            // Sprite id 320 << 10 plus a frame that advances every second call, cycling through 4
            // frames as markerFrame wraps at 8.
            n = 320 << 10;
            if (transitionState == 1) {
                drawSprite(x, y, n + (markerFrame >> 1), graphics,directGraphics);
            }
            markerFrame ++;
            if(markerFrame >= (8)) markerFrame = 0;
        }
    }

    /**
     * Returns 128 while still building or when nothing was chosen, the selected index with 0x80
     * set while moving, the plain index on confirm, or -1 on cancel. Only the first call of each
     * screen, with menuBuilt 0, builds the images.
     */
    public int updateMenu(Graphics g, int[] table,
            int i, int count, int style) {
        if (menuBuilt == 0)
        { // init
            if (transitionTicks == 0)
            { // clear images
                for (int j = 0; j < 15; j++) itemImages[j] = null;
                builtItems = 0; enabledMask = 0;
                overflowing = false;
                System.gc();
                menuTop = 2;
            }
            int y = 6 + menuTop;
            if (builtItems != 0) {
                // Each item is placed 8 pixels below the bottom of the previous one, read from its
                // y in itemPositions and its height in itemSizes.
                y = itemPositions[1 + (builtItems - 1 << 1)]+ itemSizes[1 + (builtItems - 1 << 1)] + 8;
            }

            // one item image is built per call
            if (table[builtItems + i] >= 0) enabledMask |= 1 << builtItems;
            buildItemImage(g, table[builtItems + i], builtItems, y, style, 0x5E, 96);
            builtItems = builtItems + 1;
            if (builtItems != count) return 128;
            menuBuilt = 1;

            if ((screenFlags & 0x10) != 0) {
                enabledMask &= ~1;
                if (savedSelections[currentScreen] == 0) savedSelections[currentScreen] = 1;
            }

            if ((screenFlags & 0x20) != 0)
            { // center the items vertically
                int limit = 51;
                int idx = 1+(builtItems - 1 << 1);
                if (itemPositions[idx] + itemSizes[idx] < limit) {
                    int j = 0;
                    if ((screenFlags & 0x10) != 0) j++;
                    int dy = limit - (itemPositions[idx] + itemSizes[idx]);
                    for (; j < builtItems; j++) itemPositions[1+(j << 1)] += dy >> 1;
                }
            }
            transitionTicks = 0; selection = savedSelections[currentScreen];
            slideOffset = 0;
            slideTarget = 0;
        }

        if (transitionState == 1)
        {
            if ((screenFlags & 0x40) == 0)
            {
                // keep the selected item visible
                slideTarget = 0; int slot = (selection<<1)+1;
                if (itemPositions[slot] + itemSizes[slot] > 51)
                {
                    slideTarget = 51 - (itemPositions[slot] + itemSizes[slot]);
                }
            }

            int i1 = slideOffset - slideTarget;
            if(i1!=0){
                slideOffset -= i1>>1;
            }
        }

        for (int j = 0; j < builtItems; j = j + 1) drawItem(j);
        if (overflowing) {
            int n =  (5 << 16) + 4;
            int x = 86;
            if(builtItems==1){
                x = itemPositions[0]+itemSizes[0]-6;
            }
            drawSprite(x, menuTop+1+3, n , g, directGraphics);
            drawSprite(x, 48, n + 1, g,directGraphics);
        }
        if ((screenFlags & 0x40) == 0)
        {
            int step = 0;
            if ((keysPressed & (1 <<7 )) != 0) {
                return -1;
            }
            if ((keysPressed&(1 <<3)) != 0) step++;
            else if ((keysPressed&(1 <<2)) != 0) step--;
            else if ((keysPressed&1 << 4) != 0) return selection;

            // move the selection, skipping disabled items
            for (int c = 0; c < count; c++) {
                selection = selection + step;
                if (selection < 0) selection = count - 1;
                else if (selection == count) selection = 0;
                if ((enabledMask & 1 << selection) != 0) break;
            }
            return selection | 0x80;
        }

        if ((keysPressed & (1 <<2)) != 0) slideTarget = slideTarget + 8;
        else if ((keysPressed & (1 <<3)) != 0) slideTarget = slideTarget - 8;
        else if ((frameKeys & (1 <<2)) != 0) slideTarget = slideTarget + 2;
        else if ((frameKeys & (1 <<3)) != 0) slideTarget = slideTarget - 2;
        else if ((keysPressed & 0x90) != 0) return -1;

        if (itemSizes[1] > 52-menuTop-1)
        {
            if (slideTarget + itemPositions[1] + itemSizes[1] + 1 < 52)
            {
                slideTarget = 51 - itemPositions[1] - itemSizes[1];
            }

            if (slideTarget > 0) slideTarget = 0;
        }
        else slideTarget = 0;

        return 128;
    }

    /**
     * Runs one frame of the menu state machine. currentScreen is the current screen and nextScreen the
     * requested one; a change starts a 5 tick closing transition, after which the screens are
     * swapped.
     */
    public void updateScreen() {
        keyMap = menuKeyTable;frameDelay = 40;
        if (frameCounter == 0)
        {
            setTextVariant(variantChoice);
            findTextSlot(1);
            transitionTicks = 0; menuBuilt = 0; transitionState = 0;
        }

        if (transitionState == 0)
        {
            // screenFlags holds bit flags for the current screen, read from screenFlagTable each frame
            // while opening.
            if (screenFlags == (1 << 10) ) screenFlags = 0;
            screenFlags = screenFlagTable[currentScreen];
            if (menuBuilt == 1 && (transitionTicks > 10 || keysPressed != 0 || (screenFlags & 0x80) != 0))
            {
                clearInput(); transitionState = 1; keysPressed = 0;
            }
        }
        else if (transitionState == 2 && (transitionTicks == 5 || keysPressed != 0 || (screenFlags & 0x100) != 0))
        {
            transitionTicks = 5;keysPressed = 0;
        }

        int h = 65;
        if ((screenFlags & 0xA00) == 0)
        {
            h = 52;
        }
        setClipRect(0,0,96,h);
        graphics.setClip(0,0,96,h);

        if ((screenFlags & 0x2) != 0)
        {
            graphics.setColor(0x00000000);
            graphics.fillRect(0,0,96,h);
        }

        if ((screenFlags & 0x800) != 0)
        {
            int clipHeight = 65;
            if ((screenFlags & 0x200) == 0)
            {
                clipHeight -= 13;
            }
            graphics.setClip(0,0,96,clipHeight);
            setClipRect(0,0,96,clipHeight);
        }
        else
        {
            int clipHeight = 65 - menuTop;
            if ((screenFlags & 0x200) == 0)
            {
                clipHeight -= 13;
            }
            graphics.setClip(0,menuTop,96,clipHeight);
            setClipRect(0,menuTop,96,clipHeight);
        }

        if (currentScreen == 1)
        {
            if (fullRedraw) {
                musicAllowed = 0;
            }
            if (transitionTicks == 0) {
                findImageSlot(6);
            }
            if (introStage == 3) {
                findImageSlot(7);
                findImageSlot(5);
                introStage = 0;
                nextScreen = 10;
            } else if (transitionTicks == 1 && transitionState == 0) {
                setText(null,null);
                graphics.setColor(0x00FFFFFF);
                graphics.fillRect(0, 0, 96, 65);
                drawSprite(48, 32, introFrames[introStage], graphics, directGraphics);
                lastMessageTime = System.currentTimeMillis(); // set timer
            } else if (transitionTicks > 0 && transitionState == 0 &&
                    (System.currentTimeMillis()-lastMessageTime  >= 2000)) {
                introStage++; transitionTicks = 0;
            }
        }
        else if (currentScreen == 2)
        {
            if (fullRedraw)
            {
                musicAllowed = 0;
            }
            if (transitionTicks == 0 && transitionState == 0)
            {
                clearExtraImages(); menuBuilt = 1;
                findImageSlot(7);
            }
            if (transitionTicks == 1 && transitionState == 1)
            {
                setText(getText(1), null);
            }
            if (transitionTicks == 10 && transitionState == 1 && musicAllowed == 1) {
                loadPage(0); playSound(0,0, soundVolume, 1);
            }
            graphics.setColor(0xFF000000);
            graphics.fillRect(0, 0, 96, 65);
            drawSprite(48, 26, 7 << 16, graphics, directGraphics);
            if ((keysPressed&1 << 4) != 0)
            {
                unloadPage(false); musicAllowed = 1;
                nextScreen = 3;
            }
        }
        else if (currentScreen == 10)
        {
            if (transitionTicks == 0 && transitionState == 0) // initialize
            {
                // The text-variant menu opens on the current variant.
                savedSelections[currentScreen] = variantChoice;
                loadMenuText();
                for (int j = 0; j < 5; j++)
                    menuLabels[j] = new StringBuffer().append(labelTable[0][j]);
                if(previousScreen==7){
                    setText(getText(3), getText(4));
                }
                else
                setText(getText(3), null);
            }
            lastSelection = updateMenu(graphics, getTable(12), 0, 5, 2);
            if(lastSelection == -1 && previousScreen==7){
                nextScreen = 7;
            }
            else
            if ((lastSelection & 0x80) == 0)
            { // selected
                variantChoice = (byte)(lastSelection & 127); setTextVariant(variantChoice);
                if(previousScreen==7){
                    nextScreen = 7;
                }
                else
                    nextScreen = 16;
                saveSettings();
            }
        }
        else if (currentScreen == 16)
        {
            if (transitionTicks == 0 && transitionState == 0) // initialize
            {
                setText(getText(3), null);
                // The stored position is one above soundVolume, so choosing item g sets soundVolume to g
                // - 1.
                savedSelections[16] = soundVolume+1;
            }
            lastSelection = updateMenu(graphics, getTable(5), 0, getTable(5).length, 2);
            if ((lastSelection & 0x80) == 0)
            { // selected
                soundVolume = selection -1;
                nextScreen = 2;
                saveSettings();
            }
        }
        else if (currentScreen == 3)
        {
            if (transitionTicks == 0 && transitionState == 0) // initialize
            {
                setText(getText(3), getText(4));
            }
            lastSelection = updateMenu(graphics, getTable(0), 0, getTable(0).length, 2);
            if (lastSelection == -1)
            {
                nextScreen = 2;
            }
            else if (lastSelection == 0)
            {
                nextScreen = 11;
            }
            else if (lastSelection == 1)
            {
                nextScreen = 5;
            }
            else if (lastSelection == 2)
            {
                nextScreen = 7;
            }
            else if (lastSelection == 3)
            {
                confirmTable = 3;
                nextScreen = 12;
                afterActionScreen = 17;
            }
        }
        else if (currentScreen == 11)
        {
            if (transitionTicks == 0 && transitionState == 0) // initialize
            {
                setText(getText(3), getText(4));
                for (int i = 0; i < 7; i++)
                {
                    menuLabels[i] = new StringBuffer();
                    menuLabels[i].append(getText(65575))
                    .append(' ').append(i+1);
                }
            }
            // levelsUnlocked items are shown, so only unlocked levels can be chosen.
            lastSelection = updateMenu(graphics, getTable(12), 0, levelsUnlocked, 1);
            if (lastSelection == -1)
            {
                nextScreen = 3;
            }
            else if (0 <= lastSelection && lastSelection < 7)
            { // selecting
                chosenLevel = (byte)lastSelection;
                confirmed=0;
                clearImages();
                initLevel(chosenLevel);
            }
        }
        else if (currentScreen == 12)
        {
            if (transitionTicks == 0 && transitionState == 0) // initialize
            {
                setText(getText(3), getText(4));
                savedSelections[currentScreen] = 0;
            }
            lastSelection = updateMenu(graphics, getTable(confirmTable), 0, getTable(confirmTable).length, 1);
            if (lastSelection == 1)
            {
                if (previousScreen == 18)
                {
                    release(true);
                    findImageSlot(7);
                    findImageSlot(5);
                    setText(null, null);
                }
                nextScreen = afterActionScreen;
            }
            else if (lastSelection == 0 || lastSelection == -1)
            {
                nextScreen = previousScreen;
            }
        }
        else if (currentScreen == 17)
        {
            if (transitionTicks == 0 && transitionState == 0) // start
            {
                setText(null, null);
                lastMessageTime = System.currentTimeMillis();
                introStage = 0;
                graphics.setColor(0);
                graphics.fillRect(0,0,96,65);
                drawSprite(48, 26, 7 << 16, graphics, directGraphics);
                drawWrappedText(getText(65573), graphics, 48, 13, Graphics.HCENTER | Graphics.BASELINE,
                        Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL, 11, 88, 0, -1, 1, 0);
            }

            if ((System.currentTimeMillis() - lastMessageTime) >= 2000)
            {
                if(introStage == 0)
                {
                    transitionTicks = 1; setText(getText(3), null);
                    introStage++;
                }

                if (keysPressed == 1 << 4)
                {
                    owner.state = 0;
                }
            }
        }
        else if (currentScreen == 14)
        {
            if (transitionTicks == 0 && transitionState == 0) // initialize
            {
                introStage = 0; confirmed = 1;
                if (confirmed == 1 && chosenLevel == 6 && levelsUnlocked == 7)
                {
                    currentScreen = 15;
                    nextScreen = 15;
                    introStage = 1;
                }
            }
            if (introStage != 0)
            {
                graphics.setColor(0xFF000000);
                graphics.fillRect(0, 0, 96, 65);
                drawSprite(48, 26, 7 << 16, graphics, directGraphics);
                if (keysPressed == 1 << 4) {
                    currentScreen = 11;
                    nextScreen = 11;
                }
            }
            else
            {
                if (confirmed == 1 && chosenLevel == (levelsUnlocked - 1))
                {
                    // unlock the next entry
                    levelsUnlocked = (byte)(chosenLevel + 2);
                    savedSelections[11] = levelsUnlocked-1;
                    saveSettings();
                }
                currentScreen = 11;
                nextScreen = 11;
            }
        }
        else if (currentScreen == 15)
        {
            if (transitionTicks == 0 && transitionState == 0) // initialize
            {
                setText(getText(3), null);
                graphics.setClip(0,0,96,52);
                setClipRect(0,0,96,52);
                graphics.setColor(0xFF000000);
                graphics.fillRect(0, 0, 96, 52);
                drawSprite(48, 26, 7 << 16, graphics, directGraphics);
                drawWrappedText(getText(65574), graphics, 48, 13, Graphics.HCENTER | Graphics.BASELINE,
                        Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL, 11, 88, 0, -1, 1, 0);
            }
            if ((keysPressed&1 << 4) != 0)
            {
                nextScreen = 3;
            }
        }
        else if (currentScreen == 18)
        {
            if (transitionTicks == 0 && transitionState == 0) // initialize
            {
                setText(getText(3), getText(4));
                afterActionScreen = 0;
            }
            lastSelection = updateMenu(graphics, getTable(10), 0, getTable(10).length, 2);

            if(transitionState==0) labelDirty=1;
            if (lastSelection == -1)
            {
                nextScreen = 0;
            }
            else if (lastSelection == 0)
            {
                nextScreen = 0;
            }
            else if (lastSelection == 1)
            {
                nextScreen = 0;
                state = 8;
                screenTicks = 0;

                // Reads the second of the four levelInfo entries per level.
                resultTextId = levelInfo[(level<<2)+1]-1;

                setText(getText(3),
                            null);

                afterActionScreen = 18;
            }
            else if (lastSelection == 2)
            {
                restoreState(0);
                nextScreen = 0;
            }
            else if (lastSelection == 3)
            {
                textPage = 6;
                nextScreen = 6;
            }
            else if (lastSelection == 4)
            {
                confirmTable = 3;
                nextScreen = 12; afterActionScreen = 3;
            }
            else if (lastSelection == 5)
            {
                confirmTable = 3;
                nextScreen = 12; afterActionScreen = 17;
            }
        }
        else if (currentScreen == 7)
        {
            if (transitionTicks == 0 && transitionState == 0) // initialize
            {
                setText(getText(3), getText(4));
            }
            lastSelection = updateMenu(graphics, getTable(2), 0, getTable(2).length, 2);
            if (lastSelection == -1)
            {
                nextScreen = 3;
            }
            else if (lastSelection == 0)
            {
                nextScreen = 10;
            }
            else if (lastSelection == 1)
            {
                nextScreen = 9;
            }
            else if (lastSelection == 2)
            {
                textPage = 7;
                nextScreen = 4;
            }
        }
        else if (currentScreen == 5)
        {
            if (transitionTicks == 0 && transitionState == 0) // initialize
            {
                setText(getText(3), getText(4));
            }
            lastSelection = updateMenu(graphics, getTable(1), 0, getTable(1).length, 2);
            if (lastSelection == -1)
            {
                nextScreen = 3;
            }
            else if (lastSelection == 0)
            {
                textPage = 6;
                nextScreen = 6;
            }
            else if (lastSelection == 1)
            {
                nextScreen = 19;
            }
        }
        else if (currentScreen == 19)
        {
            if (transitionTicks == 0 && transitionState == 0) // initialize
            {
                setText(getText(3), getText(4));
            }
            lastSelection = updateMenu(graphics, getTable(4), 0, getTable(4).length, 2);
            if (lastSelection == -1)
            {
                nextScreen = 5;
            }
            else
            {
                if(transitionState==1){
                    if (lastSelection == 0)
                    {
                        textPage = 9;
                        nextScreen = 20;
                    }
                    else if (lastSelection == 1)
                    {
                        textPage = 8;
                        nextScreen = 21;
                    }
                }
            }
        }
        else if (currentScreen == 9)
        {
            if (transitionTicks == 0 && transitionState == 0) // initialize
            {
                setText(getText(3), getText(4));
                savedSelections[9] = soundVolume;
            }
            lastSelection = updateMenu(graphics, getTable(11), 0, getTable(11).length, 2);
            if (lastSelection == -1)
            {
                nextScreen = 7;
            }
            else if ((lastSelection & 0x80) == 0)
            { // selected
                soundVolume = selection;
                nextScreen = 7;
                saveSettings();
            }
        }
        else if (currentScreen == 6 || currentScreen == 4)
        {
            if (transitionTicks == 0 && transitionState == 0) // initialize
            {
                setText(null, getText(4));
            }
            if(textPage == 7){
                menuLabels[0] = new StringBuffer().append("1.5.6");
            }
            lastSelection = updateMenu(graphics, getTable(textPage), 0, 1, 1);
            if (lastSelection == -1)
            {
                if(currentScreen == 4) nextScreen = 7;
                else nextScreen = previousScreen;
            }
        }
        else if (currentScreen == 20 || currentScreen == 21)
        {
            if (transitionTicks == 0)
            {
                setText(null, getText(4));
            }
            lastSelection = updateMenu(graphics, getTable(textPage), 0, 1, 1);
            if (lastSelection == -1)
            {
                nextScreen = 19;
            }
        }

        if(transitionState == 2)
        {
            slideOffset = slideOffset>>1;
            if(transitionTicks ==5)
            { // closing done, switch to the next screen
                slideOffset=0;
                menuBuilt = 0;
                // previousScreen keeps the screen just left so cancel paths can return to it.
                previousScreen = currentScreen; currentScreen = nextScreen;
                transitionTicks = 0; transitionState = 0;

                builtItems = 0;
                maxStep=3;
                if(maxStep < 0) maxStep = -maxStep;
            }
        }
        if ((screenFlags & 0x200) == 0)
        {
            if ( transitionTicks == 0 || transitionTicks == 1)
            {
                if(labelDirty==1){
                    labelDirty=0;
                    graphics.setColor(0x00FFFFFF);
                    graphics.setClip(0,52,96,65);
                    graphics.fillRect(0,52,96,13);
                    graphics.setColor(0);

                    font =  Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    graphics.setFont( font);
                }
                if(rightLabel!=null) graphics.drawString(rightLabel.toString(), 96-2, 53, Graphics.RIGHT|Graphics.TOP);
                if(leftLabel!=null) graphics.drawString(leftLabel.toString(), 2, 53, Graphics.LEFT|Graphics.TOP);
            }
        }
        // transitionTicks counts ticks since the current transition phase began.
        transitionTicks = transitionTicks + 1;
        if(currentScreen == 0) {
            screenFlags = 1 << 10;
            graphics.setClip(0,0,96,53-1);
            setClipRect(0,0,96,53-1);
            stopSound(0);clearExtraImages();
            if(previousScreen != 18)
                clearImages();
            else if(afterActionScreen != 18){
                if((flags&0x20) != 0) setText(getText(131087),getText(0));
                else
                    setText(null,getText(0));
            }
            loadPage(0);
        }
        else if (nextScreen != currentScreen)
        {
            savedSelections[currentScreen] = selection; // store position
            if(transitionState != 2)
            {
                transitionState = 2;
                transitionTicks = 0;
            }
        }
        else
        {
            if (selection != previousSelection)
            {
                previousSelection = selection;
            }
        }
    }

    public BattleCanvas(MainMidlet owner) {
        this.owner = owner;
    }

   public void hideNotify() {
paused = true;
resetImages();
        loadFlags &= ~2;
        unloadPage(true);
        loadFlags &= ~1;
        loadFlags &= ~4;
        clearTexts();
        loadProgress = 0;
 fullRedraw = true;

frameCounter = -1;
hideCount++;	
	
   }

   public void showNotify() {
        loadFlags &= ~2;
        loadedImages = 0;
        loadFlags &= ~1;
        nextSound = 0;
        loadFlags &=~4 ;
        loadedTexts = 0;
        loadProgress = 0;
        frameCounter = -1;
paused = false;
   }


    public void loadResources() {
        currentPage = -1;
        try {
            InputStream is = getClass().getResourceAsStream("SB");
            pageCount = (byte) is.read();
            short n = readShort(is);
            pageTable = new byte[n];
            readBytes(is, pageTable, 0, n);

            totalSounds = (byte) is.read();
            soundTypes = new byte[totalSounds];
            readBytes(is, soundTypes, 0, totalSounds);
            soundOffsets = new short[totalSounds << 1];
            readShorts(is, soundOffsets, 0, totalSounds << 1);
            int n2 = is.read();
            soundNames = new StringBuffer[n2];
            for (int i = 0; i < n2; ++i) {
                soundNames[i] = new StringBuffer();
                int c = is.read();
                while (c != 0) {
                    soundNames[i].append((char) c);
                    c = is.read();
                }
            }
            is.close();
        } catch (Exception e) {
        }

        initSoundSlots(2, totalSounds);

        menuKeyTable = new int[35];
        secondKeyTable = new int[35];
        InputStream is = getResource("D0");
        readInts(is, menuKeyTable, 0, 35);
        readInts(is, secondKeyTable, 0, 35);
        closeStream(is);
        keyMap = menuKeyTable;

        pressQueue = new int[16];
        releaseQueue = new int[16];

        clearInput();

        setClipRect(0, 0, 96, 65);
        imageSlots = new byte[8];
        frameTables = new short[8][];
        images = new Image[8];
        for (int i = 0; i < 8; ++i) {
            imageSlots[i] = -1;
        }

        textSlots = new byte[11];
        textVariant = 0;
        for (int i = 0; i < 11; ++i) {
            textSlots[i] = -1;
        }

        menuLabels = new StringBuffer[20];
        savedSelections = new int[23];
        itemPositions = new int[30];
        itemBrightness = new int[15];
        drawnPositions = new int[30];
        itemSizes = new int[30];

        itemImages = new Image[15];
        rng = new Random();
        rng.setSeed(System.currentTimeMillis());

        
        loadSettings();

        screenFlagTable = new int[23];
        is = getResource("D0");
        // Skips 280 bytes, the 2 × 35 four-byte ints of menuKeyTable and secondKeyTable, to reach the
        // enemy table.
        skipBytes(is, 280);
        readInts(is, screenFlagTable, 0, 23);
        closeStream(is);

        rnd = new Random();

        is = getResource("D10");
        skipBytes(is, 3600);
        levelFiles = new int[35];
        readInts(is, levelFiles, 0, 35);
        closeStream(is);

    }

    public void paint(Graphics g) {
        frameCounter++;
        graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
        graphics.setClip(0, 0, 96, 65);
       
        if (paintedScreen != currentScreen) {
            clearInput();
            previousScreen = paintedScreen;
            paintedScreen = currentScreen;
            frameCounter = 0;
        }
        if (currentScreen == 0) {
            updateKeyEdges();
        } else {
            advanceKeyQueue();
        }

        if (loadFlags != 7) {
            if (frameCounter == 0) {
                graphics.setColor(0xffffffff);
                graphics.fillRect(0, 0, 96, 65);
            }
            frameDelay = 0;
            int total = getImageCount() + getTextCount() + getSoundCount();
           
            if ((loadFlags & 1) == 0) {
                if (loadNextSound()) {
                    loadProgress = getSoundCount() - 1;
                    loadFlags |= 1;
                }
            } else if ((loadFlags & 2) == 0) {
                if (loadProgress < getSoundCount()) {
                    loadProgress = getSoundCount();
                }
                if (loadNextImage()) {
                    loadProgress = getImageCount() - 1;
                    loadProgress += getSoundCount();
                    loadFlags |= 2;
                }
            } else if ((loadFlags & 4) == 0) {
                if (loadProgress < getSoundCount() + getImageCount()) loadProgress = getSoundCount() + getImageCount();
                if (loadNextText()) {
                    loadFlags |= 4;
                }
            }
            // Once loading finishes, progress is forced to total - 1 so the increment below fills
            // the bar exactly. frameCounter -1 and a 250 ms delay make the first real frame start
            // at 0 after a short pause.
            if (loadFlags == 7) {
                loadProgress = total - 1;
                frameCounter = -1;
                frameDelay = 250;
            }
            loadProgress++;
            drawProgressBar(0, 45, 96, 20, loadProgress, total, 0, 0, graphics);
           
        } else {
   int hideCountAtStart = hideCount;
   if (fullRedraw) {
graphics.setColor(0xffffffff);
   graphics.fillRect(0, 0, 96, 65);

 clearInput();
	frameCounter = 0;
}
            if (currentScreen != 0) {
                updateScreen();
            } else {
                // Level frames use the level table; it is switched back to menuKeyTable at the end of
                // the frame whenever a non-level screen is shown.
                keyMap = levelKeyTable;
                // the level is loaded one step per frame
                if (loadStep == 0) {
                    ticks = 0;
				

                    // Keeps level in 0..7. levelFiles holds five entries per level: a file
                    // number and its value at offsets 0 and 1, then two file numbers and a value
                    // at offsets 2 to 4. For level 2 the entries used are 10 to 14.
                    level &= 7;
                    // scrollTargetX is only used as an index into levelFiles here; step 2 later sets it
                    // to the player position.
                    scrollTargetX = level * 5;
                    loadMap(new StringBuffer("D").append(levelFiles[scrollTargetX ++]), levelFiles[scrollTargetX]);
                  
                    loadStep = 1;
                } else if (loadStep == 1) {
                    scrollTargetX = level * 5 + 2;
                    
                    if (stepLoad(new StringBuffer("D").append(levelFiles[scrollTargetX ++]), new StringBuffer("D").append(levelFiles[scrollTargetX ++]), levelFiles[scrollTargetX]) == 100) {
                        loadStep = 2;
                    }
                } else if (loadStep == 2) {
                   
                    scrollTargetX = actorData[activeBank * 15 + 0];
                    scrollTargetY = actorData[activeBank * 15 + 1];
                    scrollLead = 0;
                    setScrollPos(scrollTargetX, scrollTargetY);
                    loadStep = 3;
                  
                      levelTextBank = 4 + level;
                    
                       findTextSlot(levelTextBank);
                 
                    findTextSlot(2);

	
	
                  findTextSlot(1);
findTextSlot(3);		
	speed = 2;
                    ticks = 0;
                } else if (loadStep == 3) {
                    findImageSlot(4);
                    loadStep = 4;
                } else if (loadStep == 4) {
                    
                 
                 	findImageSlot(0);
                    loadStep = 5;
                } else if (loadStep == 5) {
                    loadStep = 6;
             
                } else if (loadStep == 6) {
                    findImageSlot(3);
                    loadStep = 7;
                } else if (loadStep == 7) {
                    loadStep = 8;
					   
                } else if (loadStep == 8) {
                    loadStep = 9;
                } else if (loadStep == 9) {
                    // levelInfo holds four entries per level, and entries 2 and 3 are the
                    // per-level images loaded here.
                    findImageSlot(levelInfo[(level << 2) + 2]);
                    loadStep = 10;
                } else if (loadStep == 10) {
                    findImageSlot(levelInfo[(level << 2) + 3]);
				
                    loadStep = 11;
                } else if (loadStep == 11) {
                  
                   
                    loadStep = 12;
                } else if (loadStep == 12) {
                   
                    loadStep = 13;
                } else if (loadStep == 13) {
                   
                    loadStep = 14;
                } else if (loadStep == 14) {
                  
                    loadStep = 15;
                } else if (loadStep == 15) {
                   
                    loadStep = 16;
                } else if (loadStep == 16) {
                   
                    loadStep = 17;
                } else if (loadStep == 17) {
                   
                    loadStep = 18;
                } else if (loadStep == 18) {
                    
                    loadStep = 19;
                } else if (loadStep == 19) {
                    loadStep = 20;
                    
                    ticks = 0;
                } else if (loadStep > 19) {
                    // Step 21 holds the wait state. The prompt text is set only on the first
                    // waiting frame, because ticks is 0 only then.
                    loadStep = 21;
                    if (ticks == 0) {
                        setText(getText(3), null);
                    }
                    ticks++;
                    // 0x30 are the confirm bits of keysPressed. Play starts with the game area
                    // clipped to 96x52, leaving the 13-pixel label strip below it, and key state
                    // is cleared so this same press does not act in the game.
                    if ((keysPressed & 0x30) != 0) {
                        loadStep = -1;
                        ticks = 0;
                        setText(null, getText(0));
                        setClipRect(0, 0, 96, 52);
                       frameKeys = 0;
                       keysPressed  = 0;
                       keysHeld = 0;
                    }
                }
              
                // After a hide, ticks restarts so the current screen redraws from its first
                // tick.
                if (fullRedraw) {
                	ticks = 0;
                }
                
                if (loadStep == -1) {
                    // state 6 is the menu, 7 a message, 8 the result screen, and 9 a scripted
                    // scroll. Normal play is handled in the branch after these.
                    if (state == 6) {
                        if (fullRedraw) {
                            paintViewport();
                            renderScene();
                            
                           setText(getText(3), getText(4));
                            
                        }
                      	drawMenu(menuTarget);
                        if (state == 8) {
                            setText(getText(3), null);
                            
                            screenTicks = 0;
                        }
                    } else if (state == 7) {

                        if (fullRedraw) {
                            paintViewport();
                            renderScene();
                        } 
                        	   	
                        showMessage(messageTextId);
                    } else if (state == 8) {
                        if (screenTicks == 0 || fullRedraw) {
                        setText(getText(3), null);
                        
                              graphics.setColor(0);
                        graphics.fillRect(0, 0, 96, 52);

                            StringBuffer buf = new StringBuffer();
                            // This text id selects the level summary: the score percent, the count
                            // collected against levelValues, which holds seven entries per level,
                            // and a second count shown only when that level has any.
                            if (resultTextId == 196609) {
                                int percent = getScorePercent();
                                buf.append(getText(resultTextId)).append(percent).append("%").append("@");
                                buf.append(getText(196610)).append(counters[3]).append("/" + levelValues[level * 7 + 0]).append("@");
                                if (levelValues[level * 7 + 1] > 0) {
                                    buf.append(getText(196611)).append(counters[1]).append("/" + levelValues[level * 7 + 1]).append("@");
                                }
                            } else {
                              
                                if ((flags & 0x100) != 0) {
                                    buf.append(getText(196612)).append("@");
                                }
                                buf.append(getText(resultTextId));

                            }
                         drawWrappedText(buf, graphics, 48, 13, Graphics.HCENTER | Graphics.BASELINE,
                                 Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL, 11, 88, 41, -1, 5, 0);
                           }
                        if ((keysPressed & 0x30) != 0) {
                            screenTicks = -1;
                          
                            if (textOffset == 0) {
                                if ((flags & 0x40) != 0) {
                                    setText(null, null);
                                    afterActionScreen = 0;
                                       release(false);
                                } else if ((flags & 0x100) != 0) {
                                    keysHeld = 0;
                                    state = 0;
                                    setText(null, getText(0));
                                    restoreState(checkpoint);
                                    setScrollPos(actorData[activeBank * 15 + 0], actorData[activeBank * 15 + 1]);
                                } else {
                                    if (afterActionScreen == 18) {
                                        nextScreen = 18;
                                        currentScreen = 18;
                                    } else {

										  keysHeld = 0;
				  setText(null, getText(0));
					}
                                    state = 0;
                                }
                            }               

                        }
                        screenTicks++;
                    } else if (state != 9 && (flags & 0x4000) == 0) {

                        if ((keysPressed & 0x80) == 0 && !fullRedraw || (flags & 1) != 0 || (flags & 0x80) != 0) {

                        graphics.setClip(0, 0, 96, 52);
                        if ((flags & 0x80) == 0 && (flags & 0x200) == 0) {
                            scrollTargetX = actorData[activeBank * 15 + 0];
                            scrollTargetY = actorData[activeBank * 15 + 1];
                            updateScroll();
                        }
                        if ((flags & 0x200) == 0) {

                          scrollBy(scrollTargetX, scrollTargetY, 8, 8);
                        }
                        paintViewport();
                        updateGame();

                        if ((flags & 0x8000) == 0 && !sceneHidden) {
                            renderScene();
                        }
                        if (state == 6 || (flags & 0x10) != 0) {
                            drawMenu(menuTarget);
                        }
                        if ((flags & 4) != 0) {
                            state = 7;
                        }
                        if (state == 8) {
                            setText(getText(3), null);
                            
                      screenTicks = 0;
                        }
                        if (suspended) {
                            suspended = false;
                        }
                      } else {

                            nextScreen = 18;
                                currentScreen = 18;
                            suspended = true;
                        
                        }

                    } else {

                        if (state == 9) {
                            scrollTargetX = actorData[activeBank * 15 + 0];
                            scrollTargetY = actorData[activeBank * 15 + 1];
                            // The view is pushed ahead of the player along the facing direction by
                            // scrollLead. The scripted scroll ends when scrollBy returns false.
                            int index = actorData[activeBank * 15 + 8] * 3;
                            scrollTargetX += scrollLead * directions[index];
                            if (!scrollBy(scrollTargetX, scrollTargetY, 2, 2)) {
                                state = 0;
                            }
                        }
                       
                        if ((flags & 0x8000) == 0) {
                            paintViewport();
                        }
                        updateGame();
                        if ((flags & 0x8000) == 0) {
                            renderScene();
                        }

                        if ((flags & 0x4000) != 0) {
                            scrollTargetX = actorData[activeBank * 15 + 0];
                            scrollTargetY = actorData[activeBank * 15 + 1];
                            updateScroll();
                            setScrollPos(scrollTargetX, scrollTargetY);
                            type22Frame = -1;
                            flags &= ~0x4000;
                            state = 0;
                            flags &= ~0x8000;
                        }
                    }
             
                    ticks++;
                } else {
               
                    if (screenTicks == 0 || fullRedraw) {
                        if (loadStep > 20) {
                            graphics.setClip(0, 39, 96, 13);
                            setClipRect(0, 39, 96, 13);
                        }
                        screenTicks = 1;

                        graphics.setColor(0);
                        if (loadStep <= 20) {
                            setText(null, null);

                        }
                        graphics.fillRect(0, 0, 96, 39);
                      drawSprite(48, 26, 7 << 16, graphics, directGraphics);
                      
                        if (loadStep <= 20 || fullRedraw) {
                            drawWrappedText(getText(resultTextId), graphics, 48, 13, Graphics.HCENTER | Graphics.BASELINE,
                                    Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL, 11, 88, 0, -1, 1, 0);
                        }
                        

                    }
                    if (loadStep <= 20) {

                        
                        // Level loading takes 20 steps, so the bar fills as loadStep goes
                        // from 0 to 20.
                        drawProgressBar(0, 39, 96, 13, loadStep, 20, 0, 0x519825, graphics);
                        

                        screenTicks++;
                    } else {

                        if (screenTicks > 1) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 39, 96, 13);

                            screenTicks = 0;
                        }
                      
                     
                    }

                }       if (currentScreen != 0) {
                    keyMap = menuKeyTable;
                    }
                if (labelDirty == 1 || fullRedraw) {
                        labelDirty = 0;
                        graphics.setColor(0xffffffff);
                        graphics.setClip(0, 52, 96, 65);
                        graphics.fillRect(0, 52, 96, 13);
                        graphics.setColor(0);
                        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                        graphics.setFont(font);
                        if (rightLabel != null) {
                            // The right label ends 2 pixels from the right edge.
                            graphics.drawString(rightLabel.toString(), 94, 53, Graphics.RIGHT | Graphics.TOP);
                        }
                      if (leftLabel != null) {
                            graphics.drawString(leftLabel.toString(), 2, 53, Graphics.LEFT | Graphics.TOP);
                        }
                       
                    

                }  
                frameDelay = 66;    

            }
  if (hideCountAtStart == hideCount) {
        fullRedraw = false;
}
           
	}	
        
        graphics  = null;
        directGraphics = null;        
    }

    /**
     * One tick of play: lists the entities of the groupData groups around the view (a group per
     * 32-pixel map column), moves both actors and the units, lets them through opened doors and
     * passages, ends a look or a lone passage on Back, opens the context menu on the select key,
     * shows a defeat's result and ends the transitions that are over.
     */
    public void updateGame() {
        activeCount = 0;
        for (int column = (viewX >> 5) - 1; column <= (viewX + viewWidth >> 5) + 1; column++) {
            if (column >= 0) {
                listGroup(column);
            }
        }
        planMove();
        // On a lone passage (flag 1) the other actor waits: there is no trail to replay, and its
        // idle step would clear actorData[19], the lone second actor's saved x.
        if ((flags & 1) == 0) {
            moveFollower(moved ? 1 : 0);
        }
        for (int n = 0; n < activeCount; n++) {
            int id = activeIds[n];
            if (24 <= entityType[id] && entityType[id] <= 29) {
                updateUnit(id);
            } else if ((entityState[id] & 2) != 0 && (entityFlags[id] & 1) == 0) {
                // An opened door no longer stops the actors; an opened passage takes both actors
                // through when the active one walks into it.
                if (entityType[id] == 10) {
                    entityFlags[id] |= 1;
                } else if ((entityType[id] == 2 || entityType[id] == 5) && moved && touchesActor(id) != 0) {
                    updateEntity(id);
                }
            }
        }
        // Back ends a look behind a door (0x80) or a lone passage (1), whose actor goes back to
        // the spot it left from; a transition puts the view back on the actors.
        if ((keysPressed & 0x80) != 0 && (flags & 0x81) != 0) {
            if ((flags & 1) != 0) {
                actorData[activeBank * 15 + 0] = actorData[activeBank * 15 + 4];
                actorData[activeBank * 15 + 1] = actorData[activeBank * 15 + 5];
            }
            flags = flags & ~0x81 | 0xC000;
            setText(null, getText(0));
        }
        if (state == 0 && (keysPressed & 32) != 0) {
            // The menu works on the entity the actor ran into (moveActor), else on one it touches.
            int target = collidedIndex;
            for (int n = 0; target == -1 && n < activeCount; n++) {
                int id = activeIds[n];
                if ((entityType[id] & 0x80) == 0 && (entityFlags[id] & 1) == 0 && touchesActor(id) != 0) {
                    target = id;
                }
            }
            if (target != -1) {
                menuTarget = target;
                menuSelect = -1;
                state = 6;
                // The press that opened the menu does not also confirm its first entry.
                keysPressed = 0;
            }
        }
        // A defeat shows its result once resultDeadline is reached; a removal without one at once.
        if ((flags & 0x100) != 0 && ticks >= resultDeadline) {
            resultDeadline = -1;
            state = 8;
        }
        // A jump of the view (0x200) or the end of an attack-6 sequence (0x400) holds for a
        // 32-tick pause, then the view follows the active actor again, the key's use (2) is over
        // and the right label reads Menu.
        if ((flags & 0x600) != 0 && scrollDeadline == -1) {
            scrollDeadline = ticks + 32;
        }
        if (scrollDeadline != -1 && ticks >= scrollDeadline) {
            scrollDeadline = -1;
            flags &= ~0x602;
            setText(null, getText(0));
        }
    }

    /** Draws the listed entities, units through drawUnit and the rest through drawObject, then both actors. */
    public void renderScene() {
        for (int n = 0; n < activeCount; n++) {
            int id = activeIds[n];
            if (24 <= entityType[id] && entityType[id] <= 29) {
                drawUnit(id, entityType[id] - 22);
            } else if ((entityType[id] & 0x80) == 0 && (entityFlags[id] & 1) == 0) {
                drawObject(id);
            }
        }
        drawActor(0);
        drawActor(1);
    }

}
