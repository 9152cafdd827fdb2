package game;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: screen lifecycle, resource loading and per-frame drawing.
public class BattleCanvas extends FullCanvas implements Runnable {
    public long startTime;
    public long frameDelay;
    public long elapsedTime;
    public boolean paused = false;
    public StringBuffer rightLabel = null;
    public StringBuffer leftLabel = null;
    public int labelsChanged = 0;
    public int currentFrame = 0;
    public Graphics gg;
    public DirectGraphics g3;
    // bit 1: sounds loaded, bit 2: images loaded, bit 4: texts loaded
    public int loadFlags = 0;
    public int loadProgress = 0;
    public byte playingSound;
    public byte soundMode = 0;
    public byte soundFormat;
    public byte[] soundData;
    public byte soundCount;
    public byte[] soundTypes;
    public StringBuffer[] soundNames;
    public short[] soundOffsets;
    public int tickCount = 0;
    public byte[][] dataBlocks;
    public static Font labelFont;
    public static StringBuffer[] lineBuffers;
    public static int dialogLevel;
    public int viewOffset;
    public int keyRepeat;
    public int[] keyQueue;
    public int[] keyTimes;
    public int lastKey;
    public int keyState;
    public int mapWidth;
    public int mapHeight;
    public int[] activeTable;
    public int[] baseTable;
    public int[] secondaryTable;
    public Random auxRandom;
    public int viewX;
    public int viewY;
    public int viewStep;
    public byte[] mapData;
    public StringBuffer titleText = null;
    public int levelLoadStep = 0;
    public int levelTextId = 4;
    public int gameIndex = 0;
    public int stateTicks = 0;
    public int cameraX;
    public int cameraY;
    public int[] levelFiles;
    public int moveStep;
    public int[] levelTable;
    public int screenTicks = 0;
    public boolean suspended = false;
    public int gameState;
    public int savedState;
    public int stateFlags = 0;
    public int messageId;
    public int[] entities;
    public byte[] collected;
    public int playerIndex = 0;
    public int effectTimer;
    public byte playerMode;
    public int[] spriteFrames;
    public int[] directions;
    public int messageIndex;
    public byte fadeLevel;
    public int[] levelImages;
    public int[] levelTotals;
    public int selectedItem = -1;
    public boolean sceneHidden;
    public int menuIndex = -1;
    public byte[] imageSlotIds;
    public short[][] imageRegions;
    public Image[] images;
    public int pendingCount = 0;
    public byte textSlotCount;
    public byte[] textSlotIds;
    public StringBuffer[][] textSlots;
    public int stepCount = 0;
    public Random random;
    public byte newGame = 1;
    public byte game = 0;
    public byte pendingGame = 1;
    public byte previousGame;
    public byte exitTarget = 0;
    public int[] particleX;
    public int[] particleY;
    public Image[] icons;
    public int[] particleLife;
    public int[] itemCounts;
    public int[] iconIds;
    public int[] enemyTable;
    private MainMidlet owner;
    public boolean fullRedraw = false;
    public int hideCount = 0;

    public BattleCanvas(MainMidlet owner) {
        this.owner = owner;
    }

   /**
    * Marks every resource group as unloaded so the next shown frame reloads sounds, images and
    * texts from scratch. hideCount lets a paint that is running during the hide notice it and keep
    * fullRedraw set.
    */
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

// -1 so the increment at the top of paint brings the next frame to 0, which clears the screen to
// white before loading resumes.
currentFrame = -1;
hideCount++;	
	
   }

   /**
    * Clears the same load bits as hideNotify, so loading restarts even if showNotify arrives
    * without a matching hide.
    */
   public void showNotify() {
        loadFlags &= ~2;
        pendingCount = 0;
        loadFlags &= ~1;
        tickCount = 0;
        loadFlags &=~4 ;
        stepCount = 0;
        loadProgress = 0;
        currentFrame = -1;
paused = false;
   }


    public void loadResources() {
        playingSound = -1;
        try {
            InputStream is = getClass().getResourceAsStream("SB");
            soundFormat = ((byte) is.read());
            short n = readShort(is);
            soundData = new byte[n];
            readBytes(is, soundData, 0, n);

            soundCount = ((byte) is.read());
            soundTypes = new byte[soundCount];
            readBytes(is, soundTypes, 0, soundCount);
            // Each sound has two shorts in soundOffsets.
            soundOffsets = new short[soundCount << 1];
            readShorts(is, soundOffsets, 0, soundCount << 1);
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

        initSoundSlots(2, soundCount);

        baseTable = new int[35];
        secondaryTable = new int[35];
        InputStream is = getResource("D0");
        skipBytes(is, 0);
        readInts(is, baseTable, 0, 35);
        readInts(is, secondaryTable, 0, 35);
        closeStream(is);
        activeTable = baseTable;

        keyQueue = new int[16];
        keyTimes = new int[16];

        clearInput();

        // The clip covers the full 96x65 screen until play starts and narrows it to 96x52.
        setClipRect(0, 0, 96, 65);
        imageSlotIds = new byte[8];
        imageRegions = new short[8][];
        images = new Image[8];
        for (int i = 0; i < 8; ++i) {
            imageSlotIds[i] = ((byte) -1);
        }

        textSlotIds = new byte[11];
        textSlotCount = 0;
        for (int i = 0; i < 11; ++i) {
            textSlotIds[i] = ((byte) -1);
        }

        lineBuffers = new StringBuffer[20];
        itemCounts = new int[23];
        particleX = new int[30];
        iconIds = new int[15];
        particleY = new int[30];
        particleLife = new int[30];

        icons = new Image[15];
        random = new Random();
        random.setSeed(System.currentTimeMillis());

        
        loadSettings();

        enemyTable = new int[23];
        is = getResource("D0");
        // Skips 280 bytes, the 2 × 35 four-byte ints of baseTable and secondaryTable, to reach the
        // enemy table.
        skipBytes(is, 280);
        readInts(is, enemyTable, 0, 23);
        closeStream(is);

        auxRandom = new Random();

        is = getResource("D10");
        skipBytes(is, 3600);
        levelFiles = new int[35];
        readInts(is, levelFiles, 0, 35);
        closeStream(is);

    }

    public void paint(Graphics g) {
        currentFrame++;
        gg = g;
        g3 = DirectUtils.getDirectGraphics(g);
        gg.setClip(0, 0, 96, 65);
       
        // Switching screens drops queued keys and restarts the frame count, so a key held on the
        // old screen does not act on the new one.
        if (game != newGame) {
            clearInput();
            previousGame = game;
            game = newGame;
            currentFrame = 0;
        }
        // Screen 0 is the level itself and reads key edges; other screens consume the queued key
        // presses.
        if (newGame == 0) {
            updateKeyEdges();
        } else {
            advanceKeyQueue();
        }

        // 7 means all three load bits are set. Until then each frame advances one load phase,
        // sounds, then images, then texts, and draws only the progress bar.
        if (loadFlags != 7) {
            if (currentFrame == 0) {
                gg.setColor(0xffffffff);
                gg.fillRect(0, 0, 96, 65);
            }
            frameDelay = 0;
            // Progress runs over the sum of all three groups. With 3 sounds, 5 images and 2 texts
            // the bar spans 10 units, and each phase jumps loadProgress to at least the count of
            // the groups before it.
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
            // the bar exactly. currentFrame -1 and a 250 ms delay make the first real frame start
            // at 0 after a short pause.
            if (loadFlags == 7) {
                loadProgress = total - 1;
                currentFrame = -1;
                frameDelay = 250;
            }
            loadProgress++;
            drawProgressBar(0, 45, 96, 20, loadProgress, total, 0, 0, gg);
           
        } else {
   // If hideNotify runs while this frame is drawing, hideCount changes and fullRedraw is kept for
   // the next frame instead of being cleared at the end.
   int hideCountAtStart = hideCount;
   if (fullRedraw) {
gg.setColor(0xffffffff);
   gg.fillRect(0, 0, 96, 65);

 clearInput();
	currentFrame = 0;
}
            if (newGame != 0) {
                updateScreen();
            } else {
                // Level frames use the level table; it is switched back to baseTable at the end of
                // the frame whenever a non-level screen is shown.
                activeTable = levelTable;
                // the level is loaded one step per frame
                if (levelLoadStep == 0) {
                    stateTicks = 0;
				

                    // Keeps gameIndex in 0..7. levelFiles holds five entries per level: a file
                    // number and its value at offsets 0 and 1, then two file numbers and a value
                    // at offsets 2 to 4. For gameIndex 2 the entries used are 10 to 14.
                    gameIndex &= 7;
                    // cameraX is only used as an index into levelFiles here; step 2 later sets it
                    // to the player position.
                    cameraX = gameIndex * 5;
                    loadPage(new StringBuffer("D").append(levelFiles[cameraX ++]), levelFiles[cameraX]);
                  
                    levelLoadStep = 1;
                } else if (levelLoadStep == 1) {
                    cameraX = gameIndex * 5 + 2;
                    
                    // stepLoad is called once per frame until it returns 100, so a large level
                    // load is spread over several frames and the progress bar keeps updating.
                    if (stepLoad(new StringBuffer("D").append(levelFiles[cameraX ++]), new StringBuffer("D").append(levelFiles[cameraX ++]), levelFiles[cameraX]) == 100) {
                        levelLoadStep = 2;
                    }
                } else if (levelLoadStep == 2) {
                   
                    // Entities use 15 ints each; offsets 0 and 1 are the position, and offset 8 is
                    // an index into directions, which uses 3 ints per entry.
                    cameraX = entities[playerIndex * 15 + 0];
                    cameraY = entities[playerIndex * 15 + 1];
                    moveStep = 0;
                    setScrollPos(cameraX, cameraY);
                    levelLoadStep = 3;
                  
                      levelTextId = 4 + gameIndex;
                    
                       findTextSlot(levelTextId);
                 
                    findTextSlot(2);

	
	
                  findTextSlot(1);
findTextSlot(3);		
	playerMode = 2;
                    stateTicks = 0;
                } else if (levelLoadStep == 3) {
                    findImageSlot(4);
                    levelLoadStep = 4;
                } else if (levelLoadStep == 4) {
                    
                 
                 	findImageSlot(0);
                    levelLoadStep = 5;
                } else if (levelLoadStep == 5) {
                    levelLoadStep = 6;
             
                } else if (levelLoadStep == 6) {
                    findImageSlot(3);
                    levelLoadStep = 7;
                } else if (levelLoadStep == 7) {
                    levelLoadStep = 8;
					   
                } else if (levelLoadStep == 8) {
                    levelLoadStep = 9;
                } else if (levelLoadStep == 9) {
                    // levelImages holds four entries per level, and entries 2 and 3 are the
                    // per-level images loaded here.
                    findImageSlot(levelImages[(gameIndex << 2) + 2]);
                    levelLoadStep = 10;
                } else if (levelLoadStep == 10) {
                    findImageSlot(levelImages[(gameIndex << 2) + 3]);
				
                    levelLoadStep = 11;
                } else if (levelLoadStep == 11) {
                  
                   
                    levelLoadStep = 12;
                } else if (levelLoadStep == 12) {
                   
                    levelLoadStep = 13;
                } else if (levelLoadStep == 13) {
                   
                    levelLoadStep = 14;
                } else if (levelLoadStep == 14) {
                  
                    levelLoadStep = 15;
                } else if (levelLoadStep == 15) {
                   
                    levelLoadStep = 16;
                } else if (levelLoadStep == 16) {
                   
                    levelLoadStep = 17;
                } else if (levelLoadStep == 17) {
                   
                    levelLoadStep = 18;
                } else if (levelLoadStep == 18) {
                    
                    levelLoadStep = 19;
                } else if (levelLoadStep == 19) {
                    levelLoadStep = 20;
                    
                    stateTicks = 0;
                } else if (levelLoadStep > 19) {
                    // Step 21 holds the wait state. The prompt text is set only on the first
                    // waiting frame, because stateTicks is 0 only then.
                    levelLoadStep = 21;
                    if (stateTicks == 0) {
                        setText(getText(3), null);
                    }
                    stateTicks++;
                    // 0x30 are the confirm bits of keyState. Play starts with the game area
                    // clipped to 96x52, leaving the 13-pixel label strip below it, and key state
                    // is cleared so this same press does not act in the game.
                    if ((keyState & 0x30) != 0) {
                        levelLoadStep = -1;
                        stateTicks = 0;
                        setText(null, getText(0));
                        setClipRect(0, 0, 96, 52);
                       lastKey = 0;
                       keyState  = 0;
                       keyRepeat = 0;
                    }
                }
              
                // After a hide, stateTicks restarts so the current screen redraws from its first
                // tick.
                if (fullRedraw) {
                	stateTicks = 0;
                }
                
                if (levelLoadStep == -1) {
                    // gameState 6 is the menu, 7 a message, 8 the result screen, and 9 a scripted
                    // scroll. Normal play is handled in the branch after these.
                    if (gameState == 6) {
                        if (fullRedraw) {
                            paintViewport();
                            renderScene();
                            
                           setText(getText(3), getText(4));
                            
                        }
                      	drawMenu(menuIndex);
                        if (gameState == 8) {
                            setText(getText(3), null);
                            
                            screenTicks = 0;
                        }
                    } else if (gameState == 7) {

                        if (fullRedraw) {
                            paintViewport();
                            renderScene();
                        } 
                        	   	
                        showMessage(messageIndex);
                    } else if (gameState == 8) {
                        // The result screen is drawn once, or again after a full redraw. Later
                        // frames only poll the keys.
                        if (screenTicks == 0 || fullRedraw) {
                        setText(getText(3), null);
                        
                              gg.setColor(0);
                        gg.fillRect(0, 0, 96, 52);

                            StringBuffer buf = new StringBuffer();
                            // This text id selects the level summary: the score percent, the count
                            // collected against levelTotals, which holds seven entries per level,
                            // and a second count shown only when that level has any.
                            if (messageId == 196609) {
                                int percent = getScorePercent();
                                buf.append(getText(messageId)).append(percent).append("%").append("@");
                                buf.append(getText(196610)).append(collected[3]).append("/" + levelTotals[gameIndex * 7 + 0]).append("@");
                                if (levelTotals[gameIndex * 7 + 1] > 0) {
                                    buf.append(getText(196611)).append(collected[1]).append("/" + levelTotals[gameIndex * 7 + 1]).append("@");
                                }
                            } else {
                              
                                if ((stateFlags & 0x100) != 0) {
                                    buf.append(getText(196612)).append("@");
                                }
                                buf.append(getText(messageId));

                            }
                         drawWrappedText(buf, gg, 48, 13, 65, 0, 0, 8, 11, 88, 41, -1, 5, 0);
                           }
                        if ((keyState & 0x30) != 0) {
                            screenTicks = -1;
                          
                            // A confirm key closes the result screen only when no dialog is open.
                            // Flag 0x40 releases the game, flag 0x100 restores the saved state and
                            // recenters the view, and otherwise play resumes or moves to screen
                            // 18.
                            if (dialogLevel == 0) {
                                if ((stateFlags & 0x40) != 0) {
                                    setText(null, null);
                                    exitTarget = 0;
                                       release(false);
                                } else if ((stateFlags & 0x100) != 0) {
                                    keyRepeat = 0;
                                    gameState = 0;
                                    setText(null, getText(0));
                                    restoreState(savedState);
                                    setScrollPos(entities[playerIndex * 15 + 0], entities[playerIndex * 15 + 1]);
                                } else {
                                    if (exitTarget == 18) {
                                        pendingGame = 18;
                                        newGame = 18;
                                    } else {

										  keyRepeat = 0;
				  setText(null, getText(0));
					}
                                    gameState = 0;
                                }
                            }               

                        }
                        screenTicks++;
                    } else if (gameState != 9 && (stateFlags & 0x4000) == 0) {

                        // Normal play runs unless key bit 0x80 is set or a full redraw is pending.
                        // Flags 1 or 0x80 force it anyway. Any other case switches to screen 18
                        // and marks the game suspended.
                        if ((keyState & 0x80) == 0 && !fullRedraw || (stateFlags & 1) != 0 || (stateFlags & 0x80) != 0) {

                        gg.setClip(0, 0, 96, 52);
                        // Flag 0x80 stops the camera from following the player, and flag 0x200
                        // freezes scrolling altogether.
                        if ((stateFlags & 0x80) == 0 && (stateFlags & 0x200) == 0) {
                            cameraX = entities[playerIndex * 15 + 0];
                            cameraY = entities[playerIndex * 15 + 1];
                            updateScroll();
                        }
                        if ((stateFlags & 0x200) == 0) {

                          scrollBy(cameraX, cameraY, 8, 8);
                        }
                        paintViewport();
                        updateGame();

                        if ((stateFlags & 0x8000) == 0 && !sceneHidden) {
                            renderScene();
                        }
                        if (gameState == 6 || (stateFlags & 0x10) != 0) {
                            drawMenu(menuIndex);
                        }
                        // Flag 4 opens the message screen on the next frame.
                        if ((stateFlags & 4) != 0) {
                            gameState = 7;
                        }
                        // Entering the result screen resets screenTicks so that screen draws in
                        // full on its first frame.
                        if (gameState == 8) {
                            setText(getText(3), null);
                            
                      screenTicks = 0;
                        }
                        if (suspended) {
                            suspended = false;
                        }
                      } else {

                            pendingGame = 18;
                                newGame = 18;
                            suspended = true;
                        
                        }

                    } else {

                        if (gameState == 9) {
                            cameraX = entities[playerIndex * 15 + 0];
                            cameraY = entities[playerIndex * 15 + 1];
                            // The view is pushed ahead of the player along the facing direction by
                            // moveStep. The scripted scroll ends when scrollBy returns false.
                            int index = entities[playerIndex * 15 + 8] * 3;
                            cameraX += moveStep * directions[index];
                            if (!scrollBy(cameraX, cameraY, 2, 2)) {
                                gameState = 0;
                            }
                        }
                       
                        if ((stateFlags & 0x8000) == 0) {
                            paintViewport();
                        }
                        updateGame();
                        if ((stateFlags & 0x8000) == 0) {
                            renderScene();
                        }

                        // Flag 0x4000 ends a transition. The view snaps back onto the player, the
                        // selection clears, play resumes, and the scene-hiding flag 0x8000 is
                        // cleared with it.
                        if ((stateFlags & 0x4000) != 0) {
                            cameraX = entities[playerIndex * 15 + 0];
                            cameraY = entities[playerIndex * 15 + 1];
                            updateScroll();
                            setScrollPos(cameraX, cameraY);
                            selectedItem = -1;
                            stateFlags &= ~0x4000;
                            gameState = 0;
                            stateFlags &= ~0x8000;
                        }
                    }
             
                    stateTicks++;
                } else {
               
                    if (screenTicks == 0 || fullRedraw) {
                        // While waiting for the confirm key, only the 13-pixel strip at y 39 is
                        // redrawn, so the artwork above it stays as drawn.
                        if (levelLoadStep > 20) {
                            gg.setClip(0, 39, 96, 13);
                            setClipRect(0, 39, 96, 13);
                        }
                        screenTicks = 1;

                        gg.setColor(0);
                        if (levelLoadStep <= 20) {
                            setText(null, null);

                        }
                        gg.fillRect(0, 0, 96, 39);
                      drawSprite(48, 26, 7 << 16, gg, g3);
                      
                        if (levelLoadStep <= 20 || fullRedraw) {
                            drawWrappedText(getText(messageId), gg, 48, 13, 65, 0, 0, 8, 11, 88, 0, -1, 1, 0);
                        }
                        

                    }
                    if (levelLoadStep <= 20) {

                        
                        // Level loading takes 20 steps, so the bar fills as levelLoadStep goes
                        // from 0 to 20.
                        drawProgressBar(0, 39, 96, 13, levelLoadStep, 20, 0, 0x519825, gg);
                        

                        screenTicks++;
                    } else {

                        if (screenTicks > 1) {
                            gg.setColor(0);
                            gg.fillRect(0, 39, 96, 13);

                            screenTicks = 0;
                        }
                      
                     
                    }

                }       if (newGame != 0) {
                    activeTable = baseTable;
                    }
                // The label strip is the bottom 13 pixels, y 52 to 65. It is repainted only when a
                // label changed or on a full redraw.
                if (labelsChanged == 1 || fullRedraw) {
                        labelsChanged = 0;
                        gg.setColor(0xffffffff);
                        gg.setClip(0, 52, 96, 65);
                        gg.fillRect(0, 52, 96, 13);
                        gg.setColor(0);
                        // Face 0, style 0 and size 8 are the system face, plain style and small
                        // size.
                        labelFont = Font.getFont(0, 0, 8);
                        gg.setFont(labelFont);
                        if (rightLabel != null) {
                            // Anchor 24 is RIGHT|TOP and 20 is LEFT|TOP, so the right label ends 2
                            // pixels from the right edge.
                            gg.drawString(rightLabel.toString(), 94, 53, 24);
                        }
                      if (leftLabel != null) {
                            gg.drawString(leftLabel.toString(), 2, 53, 20);
                        }
                       
                    

                }  
                // About 15 frames per second during play, against 0 ms between load steps.
                frameDelay = 66;    

            }
  // fullRedraw is cleared only when no hide happened during this frame; otherwise the frame after
  // showing would skip its full repaint.
  if (hideCountAtStart == hideCount) {
        fullRedraw = false;
}
           
	}	
        
        gg  = null;
        g3 = null;        
    }

}
