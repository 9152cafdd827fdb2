package game;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class BattleCanvas extends FullCanvas implements Runnable {

  public long elapsedMs;

  public long frameDelay;

  public long frameStart;

  public StringBuffer message = null;

  /** Surface used during rendering. */
  public Graphics graphics;

  public DirectGraphics directGraphics;

  public int tickCount = 0;

  public static Font font;

  public static StringBuffer[] labels2;

  public int actionState;

  /** Bitmask of pressed keys. */
  public int keyState;

  public int count;

  /** World-space X of the viewport's left edge (the camera). */
  public int cameraX2;

  /** World-space Y of the viewport's top edge (the camera). */
  public int cameraY;

  public byte[] collisionData;

  public int difficulty = 0;

  public int state;

  /** Game-state bit flags. */
  public int flags = 0;
  public int lastFlags = -1;
  public int pendingEvent;

  /** Per-unit records, 15 ints per unit. */
  public int[] actorData;

  public byte[] counters;

  /** Index of the currently controlled unit. */
  public int activeBank = 0;

  /** Set to 0x20 or 0x40 when an enemy attack lands, depending on the facing. */
  public int hitFlags = 0;

  public int dialogTimer = 0;

  public int[] limits;
  public int[] frameTableD;
  public int[] frameTableS;
  public int[] frameTableX;
  public int[] frameTableR;
  public int[] frameTableL;
  public int[] frameTableE;

  public int[] actionCodes;

  public int[] actorData2;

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

  public byte firstSpecialIndex;

  public int bestTarget;

  public byte healthLevel = 0;

  /** Tick deadlines for delayed event firing (-1 = not scheduled). */
  public long deadlineA = -1L;
  public long deadlineB = -1L;
  public long deadlineC = -1L;

  /** Selected menu entry, or -1 while the menu is not built. */
  public int menuSelect = -1;
  public int menuCancel = -1;
  public int focusEntity2 = -1;

  /** Total menu width in pixels. */
  public int menuWidth = 0;

  /** Number of menu entries. */
  public int brightness = 0;

  public StringBuffer[][] labelTable;

  public boolean exiting = false;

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
    // Clear both enemy-hit bits (0x20 and 0x40) so they only report attacks that land during this
    // call.
    hitFlags &= 0xFFFFFF9F;
    boolean attacking = false;
    // Animation states 8 and up are dying or finished. Here the unit only advances its death
    // frames and counts toward removal.
    if (anim >= 8) {
      if (anim == 8) {
        // Type 29 sets bit 0x01 once its frame counter reaches 2. It only advances on every fourth
        // difficulty tick.
        if (type != 29) {
          if (extra < 1) {
            extra++;
          }
        } else if (extra >= 2) {
          eflags |= 0x01;
        } else if ((difficulty & 3) == 0) {
          extra++;
        }
      } else {
        extra = 0;
      }
      cool++;
      // After 20 ticks in a dying state the unit is flagged with 0x01, and drawMenu treats flagged
      // units as gone.
      if (cool >= 20) {
        eflags |= 0x01;
        // Bit 0x80 marks a unit whose removal raises an event. A cursorData value of 0 or less
        // raises 196615; otherwise the state is 8 and the event is 196609.
        if ((eflags & 0x80) != 0) {
          if (cursorData[index] <= 0) {
            flags |= 0x100;
            pendingEvent = 196615;
          } else {
            // Clearing 0x40 here keeps counters[3] from being incremented twice for the same unit.
            if ((eflags & 0x40) != 0) {
              entityFlags[index] &= 0xFFFFFFBF;
              counters[3]++;
            }
            flags |= 0x40;
            state = 8;
            pendingEvent = 196609;
          }
        }
      }
    } else if (anim == 5) {
      if (entState != 0) {
        extra = 0;
      } else if (extra < 1) {
        extra++;
      }
    } else {
      int attackDist;
      int relY = ey - cameraY;
      int relX = ex - cameraX2;
      // Attack distance 2 means the unit is on screen or within 16 px vertically of the active
      // unit, and that only applies while flag 0x1000 is set. The 65x96 box is the visible area
      // measured from the camera.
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
        // When the best target has no aggro left, it is forced into the dying state (8) and the
        // rest of the update is skipped.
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
        // Flags 0x01, 0x80, 0x200 and 0x400 block new attacks.
        if ((flags & 0x01) == 0
            && (flags & 0x80) == 0
            && (flags & 0x200) == 0
            && (flags & 0x400) == 0) {
          if (!attacking) {
            if (Math.abs(ey - actorData[activeBank * 15 + 1]) <= 16) {
              short savedX = ex;
              int screenX = ex - cameraX2;
              // The unit can only start an attack while its screen X is within 3..92. It also has
              // to be facing the target or be closer than 20 px to it.
              if (3 <= screenX && screenX < 93) {
                byte actionCopy = action;
                if ((ex - targetX > 0 && actionCopy == 0)
                    || (ex - targetX < 0 && actionCopy == 2)
                    || Math.abs(ex - targetX) < 20) {
                  attacking = true;
                }
              }
            }
          }
        }
        if (attacking) {
          // Turn to face the target. 0 faces left, meaning the target has a smaller X, and 2 faces
          // right.
          action = 0;
          if (ex - targetX < 0) {
            action = 2;
          }
        }
      }
      if (attacking) {
        // A negative cooldown means the unit is stunned, so it goes to the hit-reaction pose
        // (state 1, anim 5).
        if (cool >= 0) {
          if (cool < 100) {
            // The cooldown fills by 6 + healthLevel per tick up to 100. For example, with
            // healthLevel 2 it goes 0, 8, 16, ... and reaches 100 on the 13th tick.
            cool += 6 + healthLevel;
          }
          if (cool >= 100) {
            if (type != 29) {
              // The hit bit depends on whether the active unit's facing (slot 8) matches this
              // unit's. 0x20 is set when they differ and 0x40 when they match.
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
            if ((difficulty & 1) == 0) {
              extra++;
            }
            if (type != 29) {
              // limits[state*2+1] is the frame count of a state's animation. A hit only lands when
              // the animation wraps or the unit has just entered the state.
              if (extra >= limits[(entState << 1) + 1] || prevState != entState) {
                extra = 0;
                // Using difficulty as a tick, the deadline stops repeated hits from removing
                // health more often than every 9 ticks. Slot 10 is health.
                if (difficulty > deadlineC) {
                  actorData[activeBank * 15 + 10]--;
                  deadlineB = (difficulty + 6);
                  deadlineC = (difficulty + 9);
                }
                // At zero health, deadlineA is only scheduled if it is still unset. Flags 0x900
                // then mark the defeat.
                if (actorData[activeBank * 15 + 10] < 1) {
                  if (deadlineA == -1L) {
                    deadlineA = (difficulty + 20);
                  }
                  flags |= 0x900;
                  pendingEvent = 196613;
                }
              }
            } else {
              if (prevState != entState) {
                extra = 0;
              } else if (extra >= limits[(entState << 1) + 1]) {
                // When type 29's attack animation finishes, it removes itself and zeroes slot 10
                // for both banks (indices 10 and 25, 15 ints apart).
                cursorData[index] = -1;
                entState = 0;
                extra = 0;
                anim = 8;
                if (deadlineA == -1L) {
                  deadlineA = (difficulty + 20);
                }
                flags |= 0x900;
                pendingEvent = 196614;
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
        if (menuX[index] != -1) {
          // The low 7 bits of menuX select a waypoint entity, counted from firstSpecialIndex. A
          // value of -1 means there is no path.
          int next = (menuX[index] & 0x7f) + firstSpecialIndex;
          action = 2;
          if (entityX[next] - ex < 0) {
            action = 0;
          }
          // On reaching a waypoint, take its successor. If that waypoint has a link, move to the
          // linked X, and shift Y by 64 when the waypoint's action is 4 or 3.
          if (overlaps(next, index) != 0) {
            menuX[index] = entityState[next];
            short link = menuX[next];
            if (link != -1) {
              byte linkAnim = animState[link];
              ex = entityX[link];
              if (actionParams[next] == 4) {
                ey += 64;
              } else if (actionParams[next] == 3) {
                ey -= 64;
              }
            }
            int following = (menuX[index] & 0x7f) + firstSpecialIndex;
            if (entityX[following] - ex < 0) {
              action = 0;
            } else {
              action = 2;
            }
          } else {
            short prevState = entState;
            entState = 1;
            anim = 1;
            if ((difficulty & 1) == 0) {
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
            ex += step * 1;
          }
        } else {
          entState = 0;
          anim = 0;
          extra = 0;
          aggro[index]++;
          // An idle unit turns around every 35 ticks.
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
        short prevState = entState;
        entState = 0;
        anim = 5;
        eflags |= 0x40;
        if (prevState != entState) {
          extra = 0;
        }
      }
    }
    // Fields were worked on in locals and are written back together here. The early return above
    // skips this write-back on purpose.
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
   * Dying or stunned units (anim 5 and up) take their frame keys from the 112/224 blocks with 3
   * states per mode. Other units use 7 states per mode with a cooldown bar above them.
   */
  public void drawUnit(int index, int mode) {
    int sx, sy;
    short state;
    byte anim;
    byte dir;
    byte extra;
    int key;
    int off;
    sx = entityX[index] - cameraX2;
    sy = entityY[index] - cameraY;
    anim = animState[index];
    state = entityState[index];
    if (anim >= 5) {
      // mode must be at least 2 on this path, because frameTableE[mode - 2] is read.
      key = 112 + (state << 1) + (mode - 2) * 3 * 2;
      dir = actionParams[index];
      extra = entityExtra[index];
      off = 4;
      if (entityType[index] == 29 && anim == 8) {
        if (extra < 1) {
          drawSprite(sx, sy, 0x00030028 + extra, graphics, directGraphics);
        }
        return;
      }

      drawSprite(sx, sy, frameTableE[mode - 2] + (int) dir, graphics, directGraphics);
      if (anim == 8) {
        drawSprite(sx, sy - 23, 0x00030012 + (difficulty >> 1 & 3), graphics, directGraphics);
      } else if (anim == 5 && state == 0) {
        drawSprite(sx, sy - 23, 0x00030016 + (difficulty >> 1 & 3), graphics, directGraphics);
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
      if (dir == 0) {
        barX += 13 - hp;
      }
      drawClipped(barX, sy - 26, 0x00030004 + dir * 2, graphics, directGraphics, 0, 0, hp, 5);
    }
    drawSprite(sx, sy, (int) (limits[key] + (int) extra + (int) dir * off), graphics, directGraphics);
    drawSprite(sx, sy, (int) (frameTableD[key] + (int) extra + (int) dir * off), graphics, directGraphics);
    drawSprite(sx, sy, (int) (frameTableX[key] + (int) extra + (int) dir * off), graphics, directGraphics);
    int tmpKey;
    if (anim >= 5) {
      tmpKey = 224 + (state << 1) + (mode - 2) * 3 * 2;
    } else {
      tmpKey = 0 + (state << 1) + mode * 7 * 2;
    }

    drawSprite(sx, sy, (int) (frameTableR[tmpKey] + (int) extra + (int) dir * off), graphics, directGraphics);
    // The overlay is drawn only on even ticks, so it blinks.
    if (anim < 5 && anim == 2 && (difficulty & 1) == 0) {
      int lSprite = frameTableL[mode << 1] + (difficulty & 1) + (int) dir;
      drawSprite(sx, sy, lSprite, graphics, directGraphics);
    }
  }

  /**
   * Draws one of the two controlled units, bank 0 or 1, from its 15-int record in actorData.
   */
  public void drawSide(int index) {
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
    // While flag 0x200 is set, the alternate position in slots 4/5 is drawn.
    if ((flags & 0x200) != 0) {
      sx = actorData[index * 15 + 4];
      sy = actorData[index * 15 + 5];
    }
    if (index == activeBank && (flags & 0x80) == 0 && (flags & 0x800) == 0) {
      if ((flags & 0x20) != 0) {
        if ((difficulty & 3) != 0) {
          drawSprite(sx - cameraX2, sy - cameraY, 558 + variant, graphics, directGraphics);
        }
      } else {
        // The cursor frame cycles by tick modulo actionCodes[1].
        int cI = actionCodes[0] + difficulty % actionCodes[1] + variant * 6;
        int cX = sx - cameraX2;
        int cY = sy - cameraY;
        if (kind == 4 || actorData[activeBank * 15 + 7] == 3) {
          cX = (sx) - 3 - cameraX2;
          cY = (sy) + 28 - 6 - 27 - cameraY;
          cI = actionCodes[0] + difficulty % actionCodes[1] + 1 * 6;
        }

        drawSprite(cX, cY, cI, graphics, directGraphics);
      }
    }
    // The health bar is 13 px wide. Its red part takes its width straight from slot 4 of the other
    // bank.
    if ((dialogTimer & 1) != 0 && index == 1 && actorData[22] == 0) {
      int otherBank = (activeBank + 1) & 1;
      int tx = actorData[otherBank * 15 + 0];
      int ty = actorData[otherBank * 15 + 1];
      graphics.setColor(65280);
      graphics.fillRect(tx - cameraX2 - 6, ty - cameraY - 23, 13, 6);
      graphics.setColor(16711680);
      graphics.fillRect(
              tx - cameraX2 - 6, ty - cameraY - 23, actorData[otherBank * 15 + 4], 6);
    }
    if ((index == activeBank && index == 1 || (dialogTimer & 1) != 0 && index == 1)
            && ((flags & 0x94) != 0 || state == 6 || (dialogTimer & 1) != 0)
            && actorData[22] == 0) {
      int type = 0;
      if (((focusEntity2 != -1 && (flags & 0x14) != 0) || state == 6)
              && entityType[focusEntity2] == 9) {
        type = 1;
      }
      if (type == 0) {
        if ((flags & 0x14) != 0 || state == 6) {
          // Face the focused entity.
          variant = 0;
          // The unit faces right (2) when it is left of the focused entity's centre. focusEntity2
          // must not be -1 here.
          if (sx < entityX[focusEntity2] + (spriteWidth(focusEntity2) >> 1)) {
            variant = 2;
          }
        }
        int poseOffset = variant * 15;
        drawSprite(sx - cameraX2, sy - cameraY, 50 + poseOffset, graphics, directGraphics);
        drawSprite(sx - cameraX2, sy - cameraY, 140 + poseOffset, graphics, directGraphics);
        drawSprite(sx - cameraX2, sy - cameraY, 230 + poseOffset, graphics, directGraphics);
        drawSprite(sx - cameraX2, sy - cameraY, 500 + poseOffset, graphics, directGraphics);
        drawSprite(sx - cameraX2, sy - cameraY, 365 + poseOffset, graphics, directGraphics);
        return;
      }
    }
    sprite = baseFrame + variant * 15 + limits[key];
    drawSprite(sx - cameraX2, sy - cameraY, sprite, graphics, directGraphics);
    sprite = baseFrame + variant * 15 + frameTableD[key];
    drawSprite(sx - cameraX2, sy - cameraY, sprite, graphics, directGraphics);
    sprite = baseFrame + variant * 15 + frameTableS[key];
    drawSprite(sx - cameraX2, sy - cameraY, sprite, graphics, directGraphics);
    sprite = baseFrame + variant * 15 + frameTableX[key];
    drawSprite(sx - cameraX2, sy - cameraY, sprite, graphics, directGraphics);
    int bodyKey;
    if (kind != 0 && index == activeBank || actorData[index * 15 + 9] == 2) {
      bodyKey = 0 + (kind << 1) + index * 7 * 2;
    } else {
      bodyKey = 112 + (kind << 1) + index * 7 * 2;
    }
    sprite = baseFrame + variant * 15 + frameTableR[bodyKey];
    drawSprite(sx - cameraX2, sy - cameraY, sprite, graphics, directGraphics);
    if (actorData[index * 15 + 9] == 2) {
      int step = 1;
      int lFlag = 0;
      if (index == 1) {
        step = 2;
        lFlag = 1;
      } else if ((difficulty & 1) == 0) {
        lFlag = 1;
      }
      if (lFlag == 1) {
        int lSprite = frameTableL[0 + (index << 1)] + (difficulty & 1) + variant * step;
        drawSprite(sx - cameraX2, sy - cameraY, lSprite, graphics, directGraphics);
      }
    }

    // The dialog text is only updated when bit 0x20 of flags has changed since the last draw.
    if (((flags ^ lastFlags) & 0x20) != 0) {
      if ((flags & 0x20) != 0 && (dialogTimer & 1) == 0) {
        StringBuffer pay = getText(131087);
        StringBuffer io1 = getText(0);
        setText(pay, io1);
      } else if ((flags & 0x80) == 0) {
        StringBuffer io1 = getText(0);
        setText(null, io1);
      }
    }
    lastFlags = flags;
  }

  /**
   * Stores the entry and its label and returns the larger of the label width and the current
   * width.
   */
  public int addMenuItem(int i, int idx, int width) {
    int w;
    actorData2[i] = idx;
    labels2[i] = (new StringBuffer()).append((Object) getText(idx));
    w = font.stringWidth(getText(idx).toString()) + 0 + getText(idx).length() * 0;
    return w > width ? w : width;
  }

  public void drawMenu(int index) {
    byte kind;
    byte flags;
    short st;
    // A missing or removed target closes the menu.
    if (index == -1 || (entityFlags[index] & 1) != 0) {

      state = 0;
      this.flags &= 0xFFFFFFEF;
      return;
    }
    kind = entityType[index];
    flags = entityFlags[index];
    st = entityState[index];

    font = Font.getFont(0, 0, 8);
    graphics.setFont(font);
    if ((this.flags & 0x10) != 0) {
      this.flags &= 0xFFFFFFEF;
      state = 6;
    }
    // The entry list is only rebuilt while menuSelect is -1. brightness counts up from -1, so the
    // first entry gets index 0.
    if (this.menuSelect == -1) {
      menuWidth = 0;
      brightness = -1;

      if (!(kind != 2 && kind != 5 && kind != 10)) {
        menuWidth = addMenuItem(++brightness, 0x00020001, menuWidth);
      }

      if (activeBank == 1) {
        if ((st & 1) == 0 && (flags & 0x40) != 0) {
          if (kind == 2 || kind == 10) {
            menuWidth = addMenuItem(++brightness, 0x00020000, menuWidth);
          }
        }
        if ((st & 1) != 0) {
          if ((flags & 0x10) != 0) {
            menuWidth = addMenuItem(++brightness, 0x00020003, menuWidth);
          } else if ((flags & 0x08) != 0) {
            menuWidth = addMenuItem(++brightness, 0x00020007, menuWidth);
          }
        }
        if (kind == 13 || kind == 18) {
          menuWidth = addMenuItem(++brightness, 0x00020002, menuWidth);
        }
      }

      if (kind == 9) {
        menuWidth = addMenuItem(++brightness, 0x00020009, menuWidth);
      }

      if (!(kind != 2 && kind != 5 && kind != 10)) {

        if (activeBank == 1) {
          if (!(kind == 2 && true || kind == 10 && (flags & 0x80) == 0)) {
          } else {
            menuWidth = addMenuItem(++brightness, 0x00020004, menuWidth);
          }
        }
        if (activeBank == 0) {
          if (!(kind != 5 && actorData[(activeBank) * 15 + 12] > 0)) {
          } else {
            menuWidth = addMenuItem(++brightness, 0x00020005, menuWidth);
          }
        }

      } else if (kind == 4) {
        menuWidth = addMenuItem(++brightness, 0x00020008, menuWidth);

      } else if (!(kind != 23 && kind != 22)) {
        menuWidth = addMenuItem(++brightness, 0x00020003, menuWidth);
      } else if ((24 <= kind && kind <= 29 || kind == 17) && activeBank == 1) {
        menuWidth = addMenuItem(++brightness, 0x00020006, menuWidth);
      }

      // Entry 0x0002000A is only added when there are at least two entries, or when the only entry
      // is 0x00020001.
      if (!(brightness + 1 > 1 || brightness + 1 == 1 && actorData2[brightness] == 0x00020001)) {
      } else {
        menuWidth = addMenuItem(++brightness, 0x0002000A, menuWidth);
      }

      // brightness becomes the entry count.
      ++brightness;
    }
    int brightness = this.brightness;
    int menuWidth = this.menuWidth;

    int height = 11;
    int top = 0 + (0 + height);
    height += 4;
    int half = (height - top) >> 1;
    // Key 0x80 or an empty menu closes it and restores the default text.
    if ((((keyState & 0x0080) == 0 || menuSelect == -1)) && brightness != 0) {
      if (menuSelect == -1 || exiting) {
        focusEntity2 = index;
        if (menuCancel != -1) {
          menuSelect = menuCancel;
          menuCancel = -1;
        } else if (!exiting) {
          menuSelect = 0;
        }
        graphics.setColor(0x001B1D21);
        // The box is centred on the 96-px-wide screen at x = 48.
        graphics.drawRect(0 + (48 - (menuWidth >> 1)) - 1, 0 + 12, menuWidth + 1, height + 1);
        graphics.setColor(0);
        graphics.fillRect(0 + (48 - (menuWidth >> 1)), 0 + 13, menuWidth, height);
        {
          drawWrappedText(
                  labels2[menuSelect],
                  graphics,
                  0 + (0 + 48),
                  0 + (13 + half - 1),
                  17,
                  0,
                  0,
                  8,
                  11,
                  96,
                  0,
                  0xFFFFFF,
                  0,
                  0);
        }
      }
      drawSprite(0 + (48 - (menuWidth >> 1)), 0 + 13, 0x00030009, graphics, directGraphics);
      if (brightness > 1) {
        for (int i = 0; i < brightness; i++) {
          drawSprite(
                  0 + (48 - (menuWidth >> 1) + i * 6),
                  0 + 13,
                  0x0003000B,
                  graphics,
                  directGraphics);
        }
      }
      int i = this.menuSelect;
      // Bits 0x0A move down and 0x05 move up. Selection wraps at both ends below. Bits 0x30
      // confirm, which runs the event for the selected entry and returns before the wrap.
      if ((keyState & 0x000A) != 0) {
        menuSelect++;
        drawClipped(
                0 + (48 - (menuWidth >> 1)),
                0 + 19,
                0x0003000A,
                graphics,
                directGraphics,
                0,
                0 + 6,
                6,
                6);
      } else if ((keyState & 0x0005) != 0) {
        menuSelect--;
        drawClipped(
                0 + (48 - (menuWidth >> 1)),
                0 + 13,
                0x0003000A,
                graphics,
                directGraphics,
                0,
                0,
                6,
                6);
      } else if ((keyState & 0x0030) != 0) {
        handleEvent(index, actorData2[menuSelect]);
        actionState = 0;
        return;
      }
      if (menuSelect < 0) {
        menuSelect = brightness - 1;
      } else if (menuSelect >= brightness) {
        menuSelect = 0;
      }
      // The label is only redrawn when the selection has changed.
      if (i != menuSelect && menuSelect >= 0) {
        graphics.setColor(0);
        graphics.fillRect(0 + (48 - (menuWidth >> 1)), 0 + 13, menuWidth, height);
        {
          drawWrappedText(
                  labels2[menuSelect],
                  graphics,
                  0 + (0 + 48),
                  0 + (13 + half - 1),
                  17,
                  0,
                  0,
                  8,
                  11,
                  96,
                  0,
                  0xFFFFFF,
                  0,
                  0);
        }
      }
      drawSprite(
              0 + (48 - (menuWidth >> 1) + menuSelect * 6),
              0 + 13,
              0x0003000C,
              graphics,
              directGraphics);
    } else {
      state = 0;
      setText(getText(131087), getText(0));
    }
    return;
  }
}
