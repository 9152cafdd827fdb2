package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends FullCanvas implements Runnable {
	public long frameStart;

	public StringBuffer message = null;
	public Graphics graphics;
	public int tickCount = 0;

	public int playRate = 1;

	public static Font font;
	public int inputHead;
	public int actionState;
	public int inputDir;
	public int keyState,lastKey;	//押しているキー
	public int count;
	public int[] baseTable;
	public Random random;

	public int mapWidth;
	public int mode;
	public byte[] flags2;
	public short[] glyphData;
	public StringBuffer hint = null;
	public StringBuffer hintText = null;


	public int level = 0; 
	public int difficulty = 0;
	public int bonusCount;
	public boolean moved = true;
	public boolean hitPending = false;

	public int cameraX;
	public int[] altSpriteTable;
	public int state;
	public int flags = 0;
	public int pendingEvent;
	public int dragX,dragY;
	public int[] actorData;
	public byte[] counters;
	public int activeBank = 0;
	public int dy;
	public int[] limits;

	public int[] frameTableE;
	public int[] speedTable;
	public int bossTimer;
	public byte bossState;
	public short[] anchorX;
	public short[] anchorWidth;
	public short[] entityX;
	public short[] entityY;
	public short[] cooldown;
	public byte[] entityType;
	public byte[] entityFlags;
	public byte[] animState;
	public byte[] actionParams;
	public short[] menuX;
	public short[] entityState;
	public byte[] cursorData;


	public int[] levelSizes;
	
	public long deadlineA = -1;
	public long deadline = -1;
	public int focusEntity;
	public int menuSelect = -1;
	public int menuCancel = -1;
	public int focusEntity2 = -1;

	public byte[] iconData;	//イメージIDごとのスロット(-1なら未ロード)
	public short[][] iconFrames;
	public Image[] images;
	
	public int clipX,clipY,clipWidth,clipHeight;
	
	//イメージ管理---------------------------------------------------------------------
	public int imageLoadIndex = 0;		//イメージロードで使用

	
	//テキスト管理---------------------------------------------------------------------
	public byte textVariant;		//表示中のテキスト変更用 
	public byte[] buttonState;	//テキストIDごとのスロット(-1なら未ロード)
	public StringBuffer[][] labelTable;
	public int hideTicks = 0;
	public int[][] labelPos;
	
	public long lastMessageTime;

	public byte difficulty2 = 0;
	public Image[] extraImages;

	public byte menuFlag = 0;
	public int lastIndex = -1;
	
	
	public void handleEvent(int entityId, int eventType) {
		short f = entityState[entityId];
		short g = menuX[entityId];
		byte t = entityType[entityId];
		byte o = entityFlags[entityId];
		byte h = actionParams[entityId];
		if (eventType == 131082) {
			flags |= 16;
			menuSelect = -1;
			state = 0;
			// Each bank holds 15 ints of actorData; entries 0, 8 and 14 are swapped between the
			// two banks before activeBank flips, so these three values stay with the same side.
			int start = actorData[activeBank*15+0];
			int end = actorData[activeBank*15+14];
			int speed = actorData[activeBank*15+8];
			actorData[activeBank*15+0] = actorData[(activeBank+1&1)*15+0];
			actorData[activeBank*15+14] = actorData[(activeBank+1&1)*15+14];
			actorData[activeBank*15+8] = actorData[(activeBank+1&1)*15+8];
			activeBank = activeBank + 1 & 1;
			actorData[activeBank*15+0] = start;
			actorData[activeBank*15+14] = end;
			actorData[activeBank*15+8] = speed;
		} else if (eventType == 131072) {
			f |= 1;
			if (t == 2) entityState[g] |= 1;
			int t2;
			if ((o & 16) != 0) t2 = 131085;
			else if ((o & 8) != 0) t2 = 131084;
			else t2 = 131083;
			if (t2 != 131083) menuCancel = 1;
			bossTimer = t2;
			flags |= 4;
			state = 0;
		} else if (eventType == 131075 || eventType == 131079) {
			int t2;
			if (t == 23 || t == 22) {
				o = (byte)(o | 1);
				if ((o & 64) != 0) counters[1]++;
				// t2 only carries o across the clearing of bit 64; counters[1] is bumped when bit
				// 64 was still set.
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
				bossTimer = 131083;
			}
			state = 0;
		} else if (eventType == 131080) {
			// Bit 1 is set and bit 64 cleared in one step.
			o = (byte)((byte)(o | 1) & ~64);
			state = 0;
			counters[0]++;
			if (level == 0) {
				flags |= 64;
				state = 8;
				pendingEvent = 196609;
			}
		} else if (eventType == 131076 || eventType == 131081) {
			flags |= 2;
			if (t == 2 || t == 9) {
				updateEntity(entityId);
			} else if (t == 10) {
				beginMove(entityId);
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
					// Walk the menuX chain from g, clearing bit 1 on every linked entity until the
					// -1 end marker.
					int l2 = g;
					int l3 = menuX[l2];
					l3 = menuX[l3];
					entityFlags[entityState[l2]] |= 1;
					entityFlags[menuX[l2]] &= ~1;
					while (l3 != -1) {
						entityFlags[l3] &= ~1;
						l3 = menuX[l3];
					}
					advanceStep(g,h,entityId);
				} else if (entityType[g] == 12 || entityType[g] == 19 || entityType[g] == 21 || entityType[g] == 20) {
					focusEntity = g;
					if (h > 0) {
						flags |= 2;
						advanceStep(g,h,entityId);
					} else deadline = 32+difficulty;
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
				bossTimer = 131084;
				state = 0;
				if (activeBank == 1) menuCancel = 1;
				bossTimer = 131084;
				flags |= 4;
			} else if ((o & 16) != 0) {
				f |= 4;
				o &= ~64;
				state = 0;
				flags |= 2304;
				pendingEvent = 196613;
				if (deadlineA == -1) deadlineA = 20+difficulty;
				actorData[10] = 0;
				actorData[25] = 0;
			} else {
				if (t == 2) {
					f |= 2;
					o &= ~64;
					// mode>>1 is the midpoint; bit 1 is set on g when the two entities lie on
					// opposite sides of it.
					if ((entityX[entityId] < (mode>>1) && entityX[g] > (mode>>1)) || (entityX[entityId] > (mode>>1) && entityX[g] < (mode>>1))) entityFlags[g] |= 1;
					if (eventType == 131077) {
						actorData[activeBank*15+8-1] = 5;
						actorData[activeBank*15+11-2] = 6;
						focusEntity2 = g;
						flags |= 2;
						deadline = -1;
						dragX = entityX[g]+16;
						dragY = actorData[activeBank*15+1]+entityY[g]-entityY[entityId];
						actorData[12]--;
					}
				} else if (t == 10) {
					f |= 2;
					o &= ~64;
					if (eventType == 131077) {
						actorData[activeBank*15+8-1] = 5;
						actorData[activeBank*15+11-2] = 6;
						focusEntity2 = -1;
						flags |= 2;
						deadline = -1;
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

		// f, o and h are local copies, so every branch above takes effect only through these
		// write-backs.
		entityState[entityId] = f;
		entityFlags[entityId] = o;
		actionParams[entityId] = h;
	}

	//メッセージ表示---------------------------------
	public void showMessage(int id) {

		if ((flags & 4) != 0) {
			int TW;
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			// Box width is the text width but at least 48, centred on x = 48.
			TW = font.stringWidth(getText(id).toString()) + 0 * getText(id).length();
			if (TW < 48) TW = 48;
			graphics.setColor(0x1B1D21);
			graphics.drawRect(48-((TW)>>1)-1, 12, TW + 1, 12);
			graphics.setColor(0x000000);
			graphics.fillRect(48-((TW)>>1), 13, TW, 11);
			drawWrappedText(getText(id), graphics, 48, 13, 17, 0,
							0, 8, 11, 96, 0, 0xFFFFFF, 0, 0);
			
			flags &= ~4;

			setText(getText(3),getText(4));
			lastMessageTime = System.currentTimeMillis();
		}
		// Any key in mask 0xB0, or one second after the message was drawn, dismisses it.
		if ((keyState & 0xb0)!=0 || (System.currentTimeMillis()-lastMessageTime >= 1000)) {
			flags |= 16;
			menuSelect = -1;
			state = 0;
			actionState = 0;
		}
	}

	public void updateScroll() {
		int j;
		j = actorData[activeBank*15+8]*3;
		if (moved) {
			int d = cameraX;
			cameraX++;
			// Within 20 of the midpoint, the step is set to the distance to it so the camera
			// settles there; the step never exceeds 20.
			if (bonusCount <= (mode>>1) && bonusCount+20 > (mode>>1)) cameraX = (mode>>1) - bonusCount;
			if (bonusCount > (mode>>1) && bonusCount-20 <= (mode>>1)) cameraX = bonusCount - (mode>>1);
			if (cameraX > 20) cameraX = 20;
				
		}
		if (hitPending) {
			cameraX = 0;
			hitPending = false;
		}
		bonusCount += cameraX*speedTable[j];
	}

	public int getScorePercent() {
		int r = (levelSizes[level*7+0]+levelSizes[level*7+1]);
		// Ratio of counters 1, 3 and 4 to the level's first two size entries, with counters[4]
		// taken back out in whole-percent units; r of zero throws.
		return ((counters[1]+counters[4]+counters[3])*100/r)-counters[4]*(100/r);
	}


	public void resetImages() {
		for (int d = 0; d < 8; d++) {
			images[d] = null;
			iconFrames[d] = null;
		}
		System.gc();
		imageLoadIndex = 0;
	}

	public int getImageCount() {return 8;}

//イメージのロード
	public boolean loadNextImage() {
		// Loads one image per call so loading can be spread over frames; returns true after the
		// eighth.
		if (iconData[imageLoadIndex] >= 0) loadImage(imageLoadIndex,iconData[imageLoadIndex]);
		imageLoadIndex++;
		if (imageLoadIndex == 8) return true; else return false;
	}
	public void clearImages() {
		for (int f = 0; f < 8; f++) {
			images[f] = null;
			iconFrames[f] = null;
			iconData[f] = -1;
		}
		System.gc();
	}
	public int findImageSlot(int id) {
		// Slot 0 is the fallback slot, so a bank held in slot 0 is reloaded rather than reused;
		// slots 1 to 7 are tried empty-first.
		if (iconData[id] > 0) return iconData[id];
		for (int f = 1; f < 8; f++) {
			if (images[f] == null) {
				return loadImage(id,f);
			}
		}
		return loadImage(id,0);
	}

	public int loadImage(int id, int slot) {
		int offset;
		// Any bank already mapped to this slot loses it first, so two banks never share one slot.
		for (int i = 0; i < 8; i++) {
			if (iconData[i] == slot) iconData[i] = -1;
		}
		images[slot] = null;
		iconFrames[slot] = null;
		System.gc();
		try {
		
			offset  = 0;
			InputStream is = this.getClass().getResourceAsStream("D"+0);
			
			// Fixed header skipped before the table of 8 little-endian 16-bit frame counts;
			// summing the first id counts gives the start of this bank's frames, in 6-short
			// (12-byte) entries.
			is.skip(578);
			for (int i = 0; i < id; i++) {
				offset += is.read() | (is.read() << 8);
			}
			int entryCount = is.read()|(is.read()<<8);
			// Skip the counts of the remaining banks so the stream stands at the start of the
			// frame data.
			for (int i = 0; i < ((8-id-1)*2); i++) {
				is.read();
			}
			
			is.skip(offset*(1*6*2));
			iconFrames[slot] = new short[entryCount*(1*6)];
			readShorts(is,iconFrames[slot],0,entryCount*(1*6));
			is.close();
			images[slot] = Image.createImage("/Z/BS"+id+".png");
		} catch (IOException e) { }
		// On a read error the slot is still recorded as loaded, possibly with null image or
		// frames.
		iconData[id] = (byte)slot;
		return slot;
	}

//イメージ描画系
	public int getFrameX(int entryId) {int slot = entryId>>16; int id = entryId&0xFFFF; int ix2 = iconData[slot]; if (ix2 < 0) ix2 = loadImage(slot,0); return iconFrames[ix2][id*(1*6)+4];}
	public int getFrameY(int entryId) {int slot = entryId>>16; int id = entryId&0xFFFF; int ix2 = iconData[slot]; if (ix2 < 0) ix2 = loadImage(slot,0); return iconFrames[ix2][id*(1*6)+5];}
	public int getFrameWidth(int entryId) {int slot = entryId>>16; int id = entryId&0xFFFF; int ix2 = iconData[slot]; if (ix2 < 0) ix2 = loadImage(slot,0); return iconFrames[ix2][id*(1*6)+2]&0x7FFF;}
	public int getFrameHeight(int entryId) {int slot = entryId>>16; int id = entryId&0xFFFF; int ix2 = iconData[slot]; if (ix2 < 0) ix2 = loadImage(slot,0); return iconFrames[ix2][id*(1*6)+3]&0x7FFF;}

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
		// Frame ids pack a resource bank in the high 16 bits and a frame index in the low 16 bits;
		// each frame is 6 shorts: source x, source y, width, height, anchor x, anchor y.
		int ix2 = iconData[d];
		if (ix2 < 0) ix2 = loadImage(d,0);
		if (sourceX < 0) sourceX = 0;
		if (sourceY < 0) sourceY = 0;
		short[] ifr = iconFrames[ix2];
		short ow = ifr[d2*(1*6)+2];
		short oh = ifr[d2*(1*6)+3];
		// The shared frame entry is shifted and shrunk in place so drawSprite draws only the
		// sub-rectangle, then restored below; any early return between here and the restore would
		// leave the frame permanently altered.
		ifr[d2*(1*6)+0] += sourceX;
		ifr[d2*(1*6)+1] += sourceY;
		// Width and height keep bit 15 as the horizontal-flip flag, so only the low 15 bits are
		// trimmed and the flag is carried over.
		ifr[d2*(1*6)+2] = (short)((ifr[d2*(1*6)+2]&0x8000)|((ifr[d2*(1*6)+2]&0x7FFF)-sourceX));
		ifr[d2*(1*6)+3] = (short)((ifr[d2*(1*6)+3]&0x8000)|((ifr[d2*(1*6)+3]&0x7FFF)-sourceY));
		if ((ifr[d2*(1*6)+2]&0x7FFF) > width) ifr[d2*(1*6)+2] = (short)((ifr[d2*(1*6)+2]&0x8000)|width);
		if ((ifr[d2*(1*6)+3]&0x7FFF) > height) ifr[d2*(1*6)+3] = (short)((ifr[d2*(1*6)+3]&0x8000)|height);
		drawSprite(x,y,frameIndex,g,dg);
		ifr[d2*(1*6)+0] -= sourceX;
		ifr[d2*(1*6)+1] -= sourceY;
		ifr[d2*(1*6)+2] = ow;
		ifr[d2*(1*6)+3] = oh;
	}

	public void drawSprite(int x, int y, int frameIndex, Graphics g, DirectGraphics dg) {
		int d = frameIndex>>16;
		int d2 = frameIndex&65535;
		int ix2 = iconData[d];
		int mode = 0;
		int x2 = 0, y2 = 0;
		if (ix2 < 0) ix2 = loadImage(d,0);
		short[] ifr = iconFrames[ix2];
		//幅の最上位ビットが立っていれば左右反転
		if ((ifr[d2*(1*6)+2]&0x8000) != 0) mode = DirectGraphics.FLIP_HORIZONTAL;
		// The anchor is subtracted so x,y name the sprite's hot spot, not its top-left corner.
		int ox = x-ifr[d2*(1*6)+4], oy = y-ifr[d2*(1*6)+5];
		x2 = ox; y2 = oy;
		int w = ifr[d2*(1*6)+2]&0x7FFF;
		int h = ifr[d2*(1*6)+3]&0x7FFF;
		// Trim the destination box to the clip rectangle set by setClipRect; if nothing is left,
		// nothing is drawn.
		if (x2+w > clipX+clipWidth) w -= ((x2+w)-(clipX+clipWidth));
		if (y2+h > clipY+clipHeight) h -= ((y2+h)-(clipY+clipHeight));
		if (x2 < clipX) {w -= clipX-x2; x2 = clipX;}
		if (y2 < clipY) {h -= clipY-y2; y2 = clipY;}
		if (w <= 0) return;
		if (h <= 0) return;
		// The device clip is saved and restored so drawing one sprite never narrows the clip for
		// later drawing.
		int bcx = g.getClipX(), bcy = g.getClipY(), bcw = g.getClipWidth(), bch = g.getClipHeight();
		g.setClip(x2,y2,w,h);
		y2 = oy-ifr[d2*(1*6)+1];
		if (mode != 0) {
			// When flipped, the whole sheet is mirrored, so the frame's left edge lands at image
			// width minus source x minus frame width.
			x2 = ox-(images[ix2].getWidth()-ifr[d2*(1*6)+0]-(ifr[d2*(1*6)+2]&0x7FFF));
			dg.drawImage(images[ix2],x2,y2,0,mode);
		} else {
			x2 = ox-ifr[d2*(1*6)+0];
			g.drawImage(images[ix2],x2,y2,0);
		}
		g.setClip(bcx,bcy,bcw,bch);

	}

//テキスト読み込み
	public int getTextCount() {return 11;}

	public boolean loadNextText() {
		if (buttonState[hideTicks] != -1) loadTextBank(hideTicks,buttonState[hideTicks]);
		if (hideTicks == 0 && buttonState[0] == -2) {
			loadMenuText();
		}
		hideTicks++;
		if (hideTicks == 11) return true; else return false;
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
			if (buttonState[f] != -1) loadTextBank(f,buttonState[f]);
		}
		if (buttonState[0] == -2) loadMenuText();
	}
	public void clearText(int id) {
		byte b = buttonState[id];
		if (b != -1) {
			for (int i = 0; i < labelTable[b].length; i++) labelTable[b][i] = null;
			labelTable[b] = null;
			buttonState[id] = -1;
		}
		System.gc();
	}

	public int loadMenuText() {
		loadTextBank(-2,0);
		return 5;
	}

//テキスト取得
	public StringBuffer getText(int id) {
		// Text ids pack the bank in the high 16 bits and the string index in the low 16 bits; an
		// unloaded bank is loaded into slot 0, evicting whatever was there.
		int slot = id>>16;
		int b = buttonState[slot];
		if (b < 0) b = loadTextBank(slot,0);
		return labelTable[b][id&0xFFFF];
	}
	
//テキストのロード
	public int findTextSlot(int id) {
		if (buttonState[id] > 0) return buttonState[id];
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
			if (buttonState[i] == slot) buttonState[i] = -1;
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
	
			// The index lists, per bank, a string count and five variant entries of resource
			// number plus 16-bit offset; only the entry for textVariant is kept, the rest are
			// skipped to keep the stream aligned.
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
				// Strings are zero-terminated, one byte per character taken as Latin-1.
				f2 = is.read(); 
				while (f2 != 0) {
					labelTable[slot][msgcount].append((char)f2);
					f2 = is.read();
				}
			}
			is.close();
		} catch (IOException e) { }
		// Menu text (id -2) is loaded into a slot but never recorded in buttonState.
		if (id >= 0) buttonState[id] = (byte)slot;
		return slot;
	}
	
	public int[] getTable(int id) {
		if (labelPos == null) {
			labelPos = new int[13][];
			try {
				InputStream is = this.getClass().getResourceAsStream("D4");
				
				is.skip(2234);
				for (int f = 0; f < 13; f++) {
					int c = (is.read() | (is.read() << 8));
					labelPos[f] = new int[c];
					for (int f2 = 0; f2 < c; f2++) {
						int c2 = (is.read() | (is.read() << 8));
						//上位6ビットを16ビット目以降へ、下位10ビットはそのまま
						labelPos[f][f2] = ((c2 & 0b1111110000000000) << 6) | (c2 & 0b0001111111111);
					}
				}
				is.close();
			} catch (IOException e) { }
		}
		return labelPos[id];
	}

	public void saveSettings() {
		
		byte[] b = new byte[8];
		// Layout: bytes 0 to 3 hold the int 8 as a validity marker, byte 5 playRate, byte 6
		// difficulty2, byte 7 menuFlag.
		b[6-1] = (byte)playRate;
		b[7-1] = difficulty2;
		b[7-0] = menuFlag;
		writeIntTo(8,b,0);
		// If the full write falls short, the marker is overwritten with 0 so loadSettings treats
		// the record as invalid.
		if (writeRecord("S0",0,b.length,b) != b.length) {
			writeIntTo(0,b,0);
			writeRecord("S0",0,4,b);
		}
	}
	public void loadSettings() {
		// Settings are read only once; later calls return at once.
		if (lastIndex == 1) return;
		lastIndex = 1;
		byte[] b = readRecord("S0",0);
		// A missing record or a bad marker resets playRate and menuFlag to defaults; difficulty2
		// keeps its value.
		if (b == null || readIntFrom(b,0) != 8) {
			playRate = 1;
			menuFlag = 1;
		} else {
			
			
			playRate = b[5];
			difficulty2 = b[6];
			menuFlag = b[7];
		}
	}

	public void clearExtraImages() {
		for (int f = 0; f < 8+7; f++) {
			extraImages[f] = null;
		}
		System.gc();
	}
	
}
