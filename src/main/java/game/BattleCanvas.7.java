package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Part of the BattleCanvas class: building and drawing the menu items and the per-frame screen update.
public class BattleCanvas extends FullCanvas implements Runnable {
    public long elapsedMs;
    public long frameDelay;
    public StringBuffer rightLabel = null;
    public StringBuffer message = null;
    public int labelDirty = 0;
    public int frameCounter = 0;
    public Graphics graphics;
    public DirectGraphics directGraphics;
    public int tickCount = 0;
    public int playRate = 1;
    public byte menuState = 0;
    public byte dataVersion;
    public static Font font;
    public static int maxTextWidth;
    public static StringBuffer[] labels2;
    public int inputDir;
    public int keyState;
    public int lastKey;
    public int[] activeTable;
    public int[] baseTable;
    public int mode;
    public short[] glyphData;
    public StringBuffer hint = null;
    public StringBuffer hintText = null;
    public int level = 0;
    public int lastStep = 0;
    public int state;
    public int flags = 0;
    public int pendingEvent;
    public int[] limits;
    public int[] frameTable;
    public short[][] iconFrames;
    public StringBuffer[][] labelTable;
    public int[][] labelPos;
    public byte introStage = 0;
    public int[] colorCodes = {393216, 393217, 393218};
    public long lastMessageTime;
    public byte fadeState = 1;
    public byte fadeTarget = 1;
    public byte lastScreenState;
    public int canContinue = 1;
    // 0: opening, 1: shown, 2: closing
    public byte transitionState = 0;
    public byte flashOn = 0;
    public byte difficulty2 = 0;
    public int shakeTimer = 0;
    public int shakeX = 0;
    public int lastSelection = 0;
    public byte afterActionScreen = 0;
    public int gravity = 1;
    public int friction = 1;
    public int airTime = 0;
    public int landTime = 0;
    public int[] costTable;
    public int[] healthTable;
    public Image[] extraImages;
    public int[] itemSizes;
    public int[] flagTable;
    public int enabledMask = 0;
    public int pendingSubScreen = 0;
    public int slideDistance = 3;
    public int[] itemBrightness;
    public int slideOffset;
    public int scrollTarget;
    public boolean overflowing;
    public int hudFrame = 0;
    public int[] enemyTable;
    public byte menuFlag = 0;
    public byte chosenIndex = 0;
    public byte confirmed = 0;
    public int animFrame;
    private MainMidlet owner;
    public boolean exiting = false;

    public void drawLabel(int index, Graphics g, int slot,
                          int y, int wrapWidth, int color)
    {
        // The text is centred horizontally on the slot image width, which buildItemImage must have
        // created before this is called.
        drawWrappedText(getText(index), g, extraImages[slot].getWidth()>>1, y+1, 0x11, 0,0,
                        8,11, wrapWidth, 0, color, 0, -1);
    }

    public int buildItemImage(Graphics g, int i, int slot,
                              int y, int style, int wrapWidth, int areaWidth)
    {
        // Measuring pass only: a null Graphics makes drawWrappedText return the wrapped text
        // height without painting. The extra 1 plus 4 give a two pixel margin above and below the
        // text.
        int height = drawWrappedText(getText(i), null, 48,0, 0x11, 0,0, 8,11, wrapWidth, 0, -1, 0, 0) + 1;
        int textHeight = height;
        height += 4;
        int top = (height - textHeight) >> 1;
        // width rounded up to a multiple of 8
        int w = ((maxTextWidth + 6 + 7) >> 3) << 3;
        if (w < 48) w = 48;

        int n = slot << 1;
        // costTable holds an x,y pair per slot at index slot*2; x centres the image on the 96
        // pixel wide screen.
        costTable[n] = (96 - w)>>1;
        costTable[n + 1] = y;
        // n goes back to the slot number, which indexes extraImages, itemBrightness and the
        // itemSizes pair.
        n = n >> 1;

        extraImages[n] = Image.createImage(w, height);
        Graphics g2 = extraImages[n].getGraphics();
        g2.setColor(0);
        // The 1 pixel border is left unfilled so the white outline drawn next sits on the image
        // edge.
        g2.fillRect(1,1, extraImages[n].getWidth()-2, extraImages[n].getHeight()-2);
        g2.setColor(0x00FFFFFF);
        g2.drawRect(0,0, extraImages[n].getWidth(), extraImages[n].getHeight());
        drawLabel(i, g2, n, top, wrapWidth, 0x00FFFFFF);
        // New items start at the dimmest brightness; drawItem raises the selected one to 255 and
        // fades the rest back down to 31.
        itemBrightness[n] = 31;
        itemSizes[n << 1] = w;
        itemSizes[(n << 1) + 1] = height;
        return height;
    }

    /**
     * Draws item i clipped to a band that grows open around its vertical centre while opening and
     * shrinks while closing; the caller's clip is restored before returning.
     */
    public void drawItem(int i) {
        int n = i << 1;
        int cx =graphics.getClipX();
        int cy =graphics.getClipY();
        int cw =graphics.getClipWidth();
        int ch =graphics.getClipHeight();
        int x = costTable[n];
        int y = costTable[n = n + 1];
        int width = extraImages[i].getWidth();
        int height =  extraImages[i].getHeight();
        // Half height scaled by the transition progress: opening runs over 10 ticks of shakeTimer,
        // closing over 5. Example: a 20 pixel item at shakeTimer 4 while opening shows 10*4/10 =
        // 4, so an 8 pixel band.
        height = height >> 1;
        if (transitionState == 0) {
            height = height * shakeTimer / 10;
        } else if (transitionState == 2) {
            height = height * (5 - shakeTimer) / 5;
        }

        int oy = y + (extraImages[i].getHeight()>>1) - height+slideOffset;
        height = height * 2;
        graphics.clipRect(x + 0, oy, width, height);
        // Blinks the chosen item solid white on the closing frame while bit 0x8 of hudFrame is
        // clear, but only when a choice was made rather than a cancel.
        if ((hudFrame & 0x8) == 0 && transitionState == 2 && shakeTimer == 0 && i == gravity && lastSelection != -1) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(x , y , width, extraImages[i].getHeight());
        } else if (y + slideOffset < 52) {
            graphics.drawImage(extraImages[i], x, y+slideOffset, 0);
        }

        // Set only while the menu is fully shown; updateMenu reads this to draw the scroll arrows.
        if (transitionState == 1) {
            if ((y + slideOffset + extraImages[i].getHeight()) > 52)
                overflowing = true;
        } else {
            overflowing = false;
        }

        // Records where the item was actually drawn, separate from the layout position in
        // costTable.
        healthTable[n = i << 1] = x;
        healthTable[n =  n + 1] = y;
        if (i == gravity) {
            itemBrightness[i] = 255;
        } else {
            // Unselected items fade by 30 per frame, clamped at 31 below.
            itemBrightness[i] -= 30;
        }
        if (itemBrightness[i] < 31) {
            itemBrightness[i] = 31;
        }
        // Builds 0xFFbbbbbb, a grey of brightness b with full alpha.
        graphics.setColor((((((0xFF << 8) | itemBrightness[i]) << 8)|itemBrightness[i]) << 8 )|itemBrightness[i]);
        graphics.drawRect(x, oy, width - 1, height - 1);
        graphics.setClip(cx,cy,cw,ch);
        if ((hudFrame & 0x8) == 0 && i == gravity) {
            y = y + ((extraImages[i].getHeight()>>1) + slideOffset);
            // Sprite id 320 << 10 plus a frame that advances every second call, cycling through 4
            // frames as animFrame wraps at 8.
            n = 320 << 10;
            if (transitionState == 1) {
                drawSprite(x, y, n + (animFrame >> 1), graphics,directGraphics);
            }
            animFrame ++;
            if(animFrame >= (8)) animFrame = 0;
        }
    }

    /**
     * Returns 128 while still building or when nothing was chosen, the selected index with 0x80
     * set while moving, the plain index on confirm, or -1 on cancel. Only the first call of each
     * screen, with flashOn 0, builds the images.
     */
    public int updateMenu(Graphics g, int[] table,
            int i, int count, int style) {
        if (flashOn == 0)
        { // init
            // On the first tick of a screen, old item images are dropped and collected before new
            // ones are allocated, to limit peak memory.
            if (shakeTimer == 0)
            { // clear images
                for (int j = 0; j < 15; j++) extraImages[j] = null;
                landTime = 0; enabledMask = 0;
                overflowing = false;
                System.gc();
                airTime = 2;
            }
            int y = 6 + airTime;
            if (landTime != 0) {
                // Each item is placed 8 pixels below the bottom of the previous one, read from its
                // y in costTable and its height in itemSizes.
                y = costTable[1 + (landTime - 1 << 1)]+ itemSizes[1 + (landTime - 1 << 1)] + 8;
            }

            // one item image is built per call
            if (table[landTime + i] >= 0) enabledMask |= 1 << landTime;
            buildItemImage(g, table[landTime + i], landTime, y, style, 0x5E, 96);
            landTime = landTime + 1;
            // Building is spread over several frames, one item each; 128 tells the caller to keep
            // waiting.
            if (landTime != count) return 128;
            flashOn = 1;

            // Bit 0x10 disables item 0 and moves a stored selection of 0 onto item 1.
            if ((hudFrame & 0x10) != 0) {
                enabledMask &= ~1;
                if (flagTable[fadeState] == 0) flagTable[fadeState] = 1;
            }

            if ((hudFrame & 0x20) != 0)
            { // center the items vertically
                // Slides every item down by half the free space below the last item. Example: last
                // item ending at 41 moves each item down (51-41)>>1 = 5.
                int limit = 51;
                int idx = 1+(landTime - 1 << 1);
                if (costTable[idx] + itemSizes[idx] < limit) {
                    int j = 0;
                    if ((hudFrame & 0x10) != 0) j++;
                    int dy = limit - (costTable[idx] + itemSizes[idx]);
                    for (; j < landTime; j++) costTable[1+(j << 1)] += dy >> 1;
                }
            }
            // Restores the selection saved for this screen when it was last left.
            shakeTimer = 0; gravity = flagTable[fadeState];
            slideOffset = 0;
            scrollTarget = 0;
        }

        if (transitionState == 1)
        {
            if ((hudFrame & 0x40) == 0)
            {
                // keep the selected item visible
                scrollTarget = 0; int slot = (gravity<<1)+1;
                if (costTable[slot] + itemSizes[slot] > 51)
                {
                    // Negative target scrolls the list up so the selected item's bottom lands on
                    // line 51.
                    scrollTarget = 51 - (costTable[slot] + itemSizes[slot]);
                }
            }

            int i1 = slideOffset - scrollTarget;
            if(i1!=0){
                // Moves halfway toward the target each frame, an easing that ends when the gap
                // reaches zero or -1 and >> 1 stops shrinking it.
                slideOffset -= i1>>1;
            }
        }

        for (int j = 0; j < landTime; j = j + 1) drawItem(j);
        if (overflowing) {
            int n =  (5 << 16) + 4;
            int x = 86;
            if(landTime==1){
                x = costTable[0]+itemSizes[0]-6;
            }
            drawSprite(x, airTime+1+3, n , g, directGraphics);
            drawSprite(x, 48, n + 1, g,directGraphics);
        }
        if ((hudFrame & 0x40) == 0)
        {
            int step = 0;
            // Key bit 7 cancels; bit 3 moves down, bit 2 up and bit 4 confirms the current
            // selection.
            if ((keyState & (1 <<7 )) != 0) {
                return -1;
            }
            if ((keyState&(1 <<3)) != 0) step++;
            else if ((keyState&(1 <<2)) != 0) step--;
            else if ((keyState&(1) << 4) != 0) return gravity;

            // move the selection, skipping disabled items
            for (int c = 0; c < count; c++) {
                gravity = gravity + step;
                if (gravity < 0) gravity = count - 1;
                else if (gravity == count) gravity = 0;
                if ((enabledMask & 1 << gravity) != 0) break;
            }
            return gravity | 0x80;
        }

        // Bit 0x40 turns the screen into a scrolling text page: key presses move 8 pixels and held
        // directions 2.
        if ((keyState & (1 <<2)) != 0) scrollTarget = scrollTarget + 8;
        else if ((keyState & (1 <<3)) != 0) scrollTarget = scrollTarget - 8;
        else if ((inputDir & (1 <<2)) != 0) scrollTarget = scrollTarget + 2;
        else if ((inputDir & (1 <<3)) != 0) scrollTarget = scrollTarget - 2;
        else if ((keyState & 0x90) != 0) return -1;

        // Scrolling applies only when the first item is taller than the visible area; the target
        // is clamped so the text bottom never rises above line 51 and the top never moves below
        // its rest position.
        if (itemSizes[1] > 52-airTime-1)
        {
            if (scrollTarget + costTable[1] + itemSizes[1] + 1 < 52)
            {
                scrollTarget = 51 - costTable[1] - itemSizes[1];
            }

            if (scrollTarget > 0) scrollTarget = 0;
        }
        else scrollTarget = 0;

        return 128;
    }

    /**
     * Runs one frame of the menu state machine. fadeState is the current screen and fadeTarget the
     * requested one; a change starts a 5 tick closing transition, after which the screens are
     * swapped.
     */
    public void updateScreen() {
        activeTable = baseTable;frameDelay = 40;
        if (frameCounter == 0)
        {
            setState(difficulty2);
            findTextSlot(1);
            shakeTimer = 0; flashOn = 0; transitionState = 0;
        }

        if (transitionState == 0)
        {
            // hudFrame holds bit flags for the current screen, read from enemyTable each frame
            // while opening.
            if (hudFrame == (1 << 10) ) hudFrame = 0;
            hudFrame = enemyTable[fadeState];
            // Opening ends after 10 ticks, on any key, or at once when bit 0x80 is set; the key is
            // consumed so it does not also act on the menu.
            if (flashOn == 1 && (shakeTimer > 10 || keyState != 0 || (hudFrame & 0x80) != 0))
            {
                clearInput(); transitionState = 1; keyState = 0;
            }
        }
        else if (transitionState == 2 && (shakeTimer == 5 || keyState != 0 || (hudFrame & 0x100) != 0))
        {
            shakeTimer = 5;keyState = 0;
        }

        int h = 65;
        // 65 is the full screen height; the bottom 13 lines are kept for the label bar unless bit
        // 0x200 or 0x800 is set.
        if ((hudFrame & 0xA00) == 0)
        {
            h = 52;
        }
        setClipRect(0,0,96,h);
        graphics.setClip(0,0,96,h);

        if ((hudFrame & 0x2) != 0)
        {
            graphics.setColor(0x00000000);
            graphics.fillRect(0,0,96,h);
        }

        if ((hudFrame & 0x800) != 0)
        {
            int clipHeight = 65;
            if ((hudFrame & 0x200) == 0)
            {
                clipHeight -= 13;
            }
            graphics.setClip(0,0,96,clipHeight);
            setClipRect(0,0,96,clipHeight);
        }
        else
        {
            int clipHeight = 65 - airTime;
            if ((hudFrame & 0x200) == 0)
            {
                clipHeight -= 13;
            }
            graphics.setClip(0,airTime,96,clipHeight);
            setClipRect(0,airTime,96,clipHeight);
        }

        if (fadeState == 1)
        {
            if (exiting) {
                canContinue = 0;
            }
            if (shakeTimer == 0) {
                findImageSlot(6);
            }
            // Intro screens: each splash picture stays 2 seconds, then introStage advances and the
            // next is drawn; at stage 3 the menu at screen 10 follows.
            if (introStage == 3) {
                findImageSlot(7);
                findImageSlot(5);
                introStage = 0;
                fadeTarget = 10;
            } else if (shakeTimer == 1 && transitionState == 0) {
                setText(null,null);
                graphics.setColor(0x00FFFFFF);
                graphics.fillRect(0, 0, 96, 65);
                drawSprite(48, 32, colorCodes[introStage], graphics, directGraphics);
                lastMessageTime = System.currentTimeMillis(); // set timer
            } else if (shakeTimer > 0 &&
                    (System.currentTimeMillis()-lastMessageTime  >= 2000)) {
                introStage++; shakeTimer = 0;
            }
        }
        else if (fadeState == 2)
        {
            if (exiting)
            {
                canContinue = 0;
            }
            if (shakeTimer == 0 && transitionState == 0)
            {
                clearExtraImages(); flashOn = 1;
                findImageSlot(7);
            }
            if (shakeTimer == 1 && transitionState == 1)
            {
                setText(getText(1), null);
            }
            if (shakeTimer == 10 && transitionState == 1 && canContinue == 1) {
                loadPage(0); playSound(0,0, playRate, 1);
            }
            graphics.setColor(0xFF000000);
            graphics.fillRect(0, 0, 96, 65);
            drawSprite(48, 26, 7 << 16, graphics, directGraphics);
            if ((keyState&(1) << 4) != 0)
            {
                unloadPage(false); canContinue = 1;
                fadeTarget = 3;
            }
        }
        else if (fadeState == 10)
        {
            if (shakeTimer == 0 && transitionState == 0) // initialize
            {
                // The difficulty menu opens on the current difficulty.
                flagTable[fadeState] = difficulty2;
                loadMenuText();
                for (int j = 0; j < 5; j++)
                    labels2[j] = new StringBuffer().append(labelTable[0][j]);
                if(lastScreenState==7){
                    setText(getText(3), getText(4));
                }
                else
                setText(getText(3), null);
            }
            lastSelection = updateMenu(graphics, getTable(12), 0, 5, 2);
            // Cancel is only honoured when this menu was entered from the options screen 7.
            if(lastSelection == -1 && lastScreenState==7){
                fadeTarget = 7;
            }
            else
            if ((lastSelection & 0x80) == 0)
            { // selected
                difficulty2 = (byte)(lastSelection & 127); setState(difficulty2);
                if(lastScreenState==7){
                    fadeTarget = 7;
                }
                else
                    fadeTarget = 16;
                saveSettings();
            }
        }
        else if (fadeState == 16)
        {
            if (shakeTimer == 0 && transitionState == 0) // initialize
            {
                setText(getText(3), null);
                // The stored position is one above playRate, so choosing item g sets playRate to g
                // - 1.
                flagTable[16] = playRate+1;
            }
            lastSelection = updateMenu(graphics, getTable(5), 0, getTable(5).length, 2);
            if ((lastSelection & 0x80) == 0)
            { // selected
                playRate = gravity -1;
                fadeTarget = 2;
                saveSettings();
            }
        }
        else if (fadeState == 3)
        {
            if (shakeTimer == 0 && transitionState == 0) // initialize
            {
                setText(getText(3), getText(4));
            }
            lastSelection = updateMenu(graphics, getTable(0), 0, getTable(0).length, 2);
            if (lastSelection == -1)
            {
                fadeTarget = 2;
            }
            else if (lastSelection == 0)
            {
                fadeTarget = 11;
            }
            else if (lastSelection == 1)
            {
                fadeTarget = 5;
            }
            else if (lastSelection == 2)
            {
                fadeTarget = 7;
            }
            else if (lastSelection == 3)
            {
                pendingSubScreen = 3;
                fadeTarget = 12;
                afterActionScreen = 17;
            }
        }
        else if (fadeState == 11)
        {
            if (shakeTimer == 0 && transitionState == 0) // initialize
            {
                setText(getText(3), getText(4));
                for (int i = 0; i < 7; i++)
                {
                    labels2[i] = (new StringBuffer());
                    labels2[i].append(getText(65575))
                    .append(' ').append(i+1);
                }
            }
            // menuFlag items are shown, so only unlocked levels can be chosen.
            lastSelection = updateMenu(graphics, getTable(12), 0, menuFlag, 1);
            if (lastSelection == -1)
            {
                fadeTarget = 3;
            }
            else if (0 <= lastSelection && lastSelection < 7)
            { // selecting
                chosenIndex = (byte)lastSelection;
                confirmed=0;
                clearImages();
                initLevel(chosenIndex);
            }
        }
        else if (fadeState == 12)
        {
            if (shakeTimer == 0 && transitionState == 0) // initialize
            {
                setText(getText(3), getText(4));
                flagTable[fadeState] = 0;
            }
            lastSelection = updateMenu(graphics, getTable(pendingSubScreen), 0, getTable(pendingSubScreen).length, 1);
            if (lastSelection == 1)
            {
                if (lastScreenState == 18)
                {
                    release(true);
                    findImageSlot(7);
                    findImageSlot(5);
                    setText(null, null);
                }
                fadeTarget = afterActionScreen;
            }
            else if (lastSelection == 0 || lastSelection == -1)
            {
                fadeTarget = lastScreenState;
            }
        }
        else if (fadeState == 17)
        {
            if (shakeTimer == 0 && transitionState == 0) // start
            {
                setText(null, null);
                lastMessageTime = System.currentTimeMillis();
                introStage = 0;
                graphics.setColor(0);
                graphics.fillRect(0,0,96,65);
                drawSprite(48, 26, 7 << 16, graphics, directGraphics);
                drawWrappedText(getText(65573), graphics, 48, 13, 0x41, 0, 0, 8,11, 88, 0, -1, 1, 0);
            }

            if ((System.currentTimeMillis() - lastMessageTime) >= 2000)
            {
                if(introStage == 0)
                {
                    shakeTimer = 1; setText(getText(3), null);
                    introStage++;
                }

                if (keyState == (1) << 4)
                {
                    owner.state = 0;
                }
            }
        }
        else if (fadeState == 14)
        {
            if (shakeTimer == 0 && transitionState == 0) // initialize
            {
                introStage = 0; confirmed = 1;
                // Finishing the last of 7 levels while all are unlocked leads to the ending screen
                // 15 instead.
                if (confirmed == 1 && chosenIndex == 6 && menuFlag == 7)
                {
                    fadeState = 15;
                    fadeTarget = 15;
                    introStage = 1;
                }
            }
            if (introStage != 0)
            {
                graphics.setColor(0xFF000000);
                graphics.fillRect(0, 0, 96, 65);
                drawSprite(48, 26, 7 << 16, graphics, directGraphics);
                if (keyState == (1) << 4) {
                    fadeState = 11;
                    fadeTarget = 11;
                }
            }
            else
            {
                // Completing the newest unlocked level unlocks one more and saves it.
                if (confirmed == 1 && chosenIndex == (menuFlag - 1))
                {
                    // unlock the next entry
                    menuFlag = (byte)(chosenIndex + 2);
                    flagTable[11] = menuFlag-1;
                    saveSettings();
                }
                fadeState = 11;
                fadeTarget = 11;
            }
        }
        else if (fadeState == 15)
        {
            if (shakeTimer == 0 && transitionState == 0) // initialize
            {
                setText(getText(3), null);
                graphics.setClip(0,0,96,52);
                setClipRect(0,0,96,52);
                graphics.setColor(0xFF000000);
                graphics.fillRect(0, 0, 96, 52);
                drawSprite(48, 26, 7 << 16, graphics, directGraphics);
                drawWrappedText(getText(65574), graphics, 48, 13, 0x41, 0, 0, 8,11, 88, 0, -1, 1, 0);
            }
            if ((keyState&(1) << 4) != 0)
            {
                fadeTarget = 3;
            }
        }
        else if (fadeState == 18)
        {
            if (shakeTimer == 0 && transitionState == 0) // initialize
            {
                setText(getText(3), getText(4));
                afterActionScreen = 0;
            }
            lastSelection = updateMenu(graphics, getTable(10), 0, getTable(10).length, 2);

            if(transitionState==0) labelDirty=1;
            if (lastSelection == -1)
            {
                fadeTarget = 0;
            }
            else if (lastSelection == 0)
            {
                fadeTarget = 0;
            }
            else if (lastSelection == 1)
            {
                fadeTarget = 0;
                state = 8;
                lastStep = 0;

                // Reads the second of the four frameTable entries per level.
                pendingEvent = frameTable[(level<<2)+1]-1;

                setText(getText(3),
                            null);

                afterActionScreen = 18;
            }
            else if (lastSelection == 2)
            {
                restoreState(0);
                fadeTarget = 0;
            }
            else if (lastSelection == 3)
            {
                shakeX = 6;
                fadeTarget = 6;
            }
            else if (lastSelection == 4)
            {
                pendingSubScreen = 3;
                fadeTarget = 12; afterActionScreen = 3;
            }
            else if (lastSelection == 5)
            {
                pendingSubScreen = 3;
                fadeTarget = 12; afterActionScreen = 17;
            }
        }
        else if (fadeState == 7)
        {
            if (shakeTimer == 0 && transitionState == 0) // initialize
            {
                setText(getText(3), getText(4));
            }
            lastSelection = updateMenu(graphics, getTable(2), 0, getTable(2).length, 2);
            if (lastSelection == -1)
            {
                fadeTarget = 3;
            }
            else if (lastSelection == 0)
            {
                fadeTarget = 10;
            }
            else if (lastSelection == 1)
            {
                fadeTarget = 9;
            }
            else if (lastSelection == 2)
            {
                shakeX = 7;
                fadeTarget = 4;
            }
        }
        else if (fadeState == 5)
        {
            if (shakeTimer == 0 && transitionState == 0) // initialize
            {
                setText(getText(3), getText(4));
            }
            lastSelection = updateMenu(graphics, getTable(1), 0, getTable(1).length, 2);
            if (lastSelection == -1)
            {
                fadeTarget = 3;
            }
            else if (lastSelection == 0)
            {
                shakeX = 6;
                fadeTarget = 6;
            }
            else if (lastSelection == 1)
            {
                fadeTarget = 19;
            }
        }
        else if (fadeState == 19)
        {
            if (shakeTimer == 0 && transitionState == 0) // initialize
            {
                setText(getText(3), getText(4));
            }
            lastSelection = updateMenu(graphics, getTable(4), 0, getTable(4).length, 2);
            if (lastSelection == -1)
            {
                fadeTarget = 5;
            }
            else
            {
                if(transitionState==1){
                    if (lastSelection == 0)
                    {
                        shakeX = 9;
                        fadeTarget = 20;
                    }
                    else if (lastSelection == 1)
                    {
                        shakeX = 8;
                        fadeTarget = 21;
                    }
                }
            }
        }
        else if (fadeState == 9)
        {
            if (shakeTimer == 0 && transitionState == 0) // initialize
            {
                setText(getText(3), getText(4));
                flagTable[9] = playRate;
            }
            lastSelection = updateMenu(graphics, getTable(11), 0, getTable(11).length, 2);
            if (lastSelection == -1)
            {
                fadeTarget = 7;
            }
            else if ((lastSelection & 0x80) == 0)
            { // selected
                playRate = gravity;
                fadeTarget = 7;
                saveSettings();
            }
        }
        else if (fadeState == 6 || fadeState == 4)
        {
            if (shakeTimer == 0 && transitionState == 0) // initialize
            {
                setText(null, getText(4));
            }
            if(shakeX == 7){
                // The version label overwrites the first menu text before the page is built.
                labels2[0] = (new StringBuffer()).append("1.5.6");
            }
            lastSelection = updateMenu(graphics, getTable(shakeX), 0, 1, 1);
            if (lastSelection == -1)
            {
                if(fadeState == 4) fadeTarget = 7;
                else fadeTarget = lastScreenState;
            }
        }
        else if (fadeState == 20 || fadeState == 21)
        {
            if (shakeTimer == 0)
            {
                setText(null, getText(4));
            }
            lastSelection = updateMenu(graphics, getTable(shakeX), 0, 1, 1);
            if (lastSelection == -1)
            {
                fadeTarget = 19;
            }
        }

        if(transitionState == 2)
        {
            // The scroll offset eases back toward zero while closing.
            slideOffset = slideOffset>>1;
            if(shakeTimer ==5)
            { // closing done, switch to the next screen
                slideOffset=0;
                flashOn = 0;
                // lastScreenState keeps the screen just left so cancel paths can return to it.
                lastScreenState = fadeState; fadeState = fadeTarget;
                shakeTimer = 0; transitionState = 0;

                landTime = 0;
                slideDistance=3;
                if(slideDistance < 0) slideDistance = -slideDistance;
            }
        }
        if ((hudFrame & 0x200) == 0)
        {
            if ( shakeTimer == 0 || shakeTimer == 1)
            {
                // The label bar is repainted white only when flagged; the labels are redrawn on
                // the first two ticks of each screen.
                if(labelDirty==1){
                    labelDirty=0;
                    graphics.setColor(0x00FFFFFF);
                    graphics.setClip(0,52,96,65);
                    graphics.fillRect(0,52,96,13);
                    graphics.setColor(0);

                    font =  Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,8);
                    graphics.setFont( font);
                }
                if(rightLabel!=null) graphics.drawString(rightLabel.toString(), 96-2, 53, Graphics.RIGHT|Graphics.TOP);
                if(message!=null) graphics.drawString(message.toString(), 2, 53, Graphics.LEFT|Graphics.TOP);
            }
        }
        // shakeTimer counts ticks since the current transition phase began.
        shakeTimer = shakeTimer + 1;
        // Screen 0 leaves the menus: the area above the label bar is restored, and unless
        // returning to the screen 18 menu images are released before the first page loads.
        if(fadeState == 0) {
            hudFrame = 1 << 10;
            graphics.setClip(0,0,96,53-1);
            setClipRect(0,0,96,53-1);
            stopSound(0);clearExtraImages();
            if(lastScreenState != 18)
                clearImages();
            else if(afterActionScreen != 18){
                if((flags&0x20) != 0) setText(getText(131087),getText(0));
                else
                    setText(null,getText(0));
            }
            loadPage(0);
        }
        else if (fadeTarget != fadeState)
        {
            // The selection is saved per screen so it comes back when the screen is reopened.
            flagTable[fadeState] = gravity; // store position
            // The closing transition starts only once, so repeated requests do not restart its
            // timer.
            if(transitionState != 2)
            {
                transitionState = 2;
                shakeTimer = 0;
            }
        }
        else
        {
            if (gravity != friction)
            {
                friction = gravity;
            }
        }
    }
}
