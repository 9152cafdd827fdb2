package game;
import com.nokia.mid.ui.FullCanvas;

public class BattleCanvas extends FullCanvas implements Runnable {
    public long frameStartTime;
    public long frameEndTime;
    public StringBuffer textBuffer = null;
    public byte[] resourceData;
    public int selectedIndex = -1;
    public static StringBuffer[] textLines;
    public int displayMode;
    public int inputDir;
    public int keyState;
    public int cameraX2;
    public int cameraY;
    public int viewWidth;
    public int level = 0;
    public int difficulty = 0;
    public int scrollX;
    public int scrollY;
    public int prevScrollX;
    public int prevScrollY;
    public int spanLeft = 0;
    public int spanRight = 0;
    public boolean moved = true;
    public boolean hitPending = false;
    public int cameraX;
    public int state;
    public int currentMode;
    public int entityCount;
    public int flags = 0;
    public int pendingEvent;
    public int dragY;
    public int[] actorData;
    public byte[] counters;
    public int activeBank = 0;
    public int actionDelay = 0;
    public int dialogTimer = 0;
    public int[] dialogTable;
    public int dx;
    public int dy;
    public byte cursorMode;
    public int[] cellCoords;
    public int[] limits;
    public int[] heightTable;
    public int[] blockIds;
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
    public byte activeCount;
    public byte[] activeIds;
    public int[] frameTable;
    public byte firstSpecialIndex;
    public int bestTarget;
    public byte energy = 0;
    public byte keyMode = 0;
    public long deadlineA = -1L;
    public long deadlineB = -1L;
    public long deadlineC = -1L;
    public long scrollDeadline = -1L;
    public int focusEntity;
    public int focusIndex = -1;
    public int focusEntity2 = -1;

    // targetY: 4 and 3 move one screen (64) down or up, 1 keeps the offset relative to prevIdx,
    // any other value is an absolute y
    public void advanceStep(int idx, int targetY, int prevIdx) {
        if ((flags & 2) != 0) {
            flags = (flags | 512);
            flags = (flags & -3);
            setText(null, null);
            prevScrollX = scrollX;
            prevScrollY = scrollY;
            // Each actor owns 15 ints in actorData starting at activeBank*15: 0/1 are x/y, 2/3 the
            // x/y before this frame's move, 4/5 a saved x/y, 6 step counter, 7 mode, 8 facing, 9
            // attack, 14 the ring slot into dialogTable.
            actorData[activeBank * 15 + 4] = actorData[activeBank * 15 + 0];
            actorData[activeBank * 15 + 5] = actorData[activeBank * 15 + 1];
            // Flipping the bank twice snapshots slots 4/5 for both actors and leaves activeBank on
            // its starting value, so the writes below land on the same actor.
            activeBank = activeBank + 1 & 1;
            actorData[activeBank * 15 + 4] = actorData[activeBank * 15 + 0];
            actorData[activeBank * 15 + 5] = actorData[activeBank * 15 + 1];
            activeBank = activeBank + 1 & 1;
            int oldX = actorData[activeBank * 15 + 0];
            int y = actorData[activeBank * 15 + 1];
            scrollX = entityX[idx];
            short newX = entityX[idx];
            if (targetY == 4) {
                scrollY += 64;
                y += 64;
            } else if (targetY == 3) {
                scrollY -= 64;
                y -= 64;
            } else if (targetY == 1) {
                if (prevIdx != -1) {
                    scrollY = y + entityY[idx] - entityY[prevIdx];
                    y = y + entityY[idx] - entityY[prevIdx];
                } else {
                    scrollY = y;
                }
            } else {
                scrollY = targetY;
                y = targetY;
            }
            if ((flags & 1024) == 0) {
                // Skipped when flag 1024 is set, which planMove sets just before calling here at
                // the end of an attack-6 sequence, so that path leaves scrollDeadline as it was.
                scrollDeadline = difficulty + 32;
            }
            setScrollPos(scrollX, scrollY);
            paintViewport();
            // Only x is taken from the entity; y keeps the result of the targetY rules, so a 64
            // step from y=40 stores 104 while entityY is ignored.
            actorData[activeBank * 15 + 0] = newX;
            actorData[activeBank * 15 + 1] = y;
        }
    }

    /**
     * Runs only while flag 2 is set and clears it; the linked entity from menuX gives a span [x,
     * x+cooldown], and the scroll is placed 8 inside its left edge or 24 inside its right edge
     * depending on actionParams.
     */
    public void scrollToLinked(int idx) {
        if ((flags & 2) != 0) {
            short linked = menuX[idx];
            flags = (flags | 128);
            flags = (flags & -3);
            spanLeft = entityX[linked];
            spanRight = entityX[linked] + cooldown[linked];
            prevScrollX = scrollX;
            prevScrollY = scrollY;
            if (actionParams[idx] == 0) {
                scrollX = spanLeft + 8;
            } else {
                scrollX = spanRight - 24;
            }
            scrollY = actorData[activeBank * 15 + 1];
            setFacing(idx, true);
        }
    }

    public void updateEntity(int idx) {
        byte type = entityType[idx];
        // Energy is capped at 100 in planMove, so at the cap this update is skipped entirely.
        if (energy >= 100) {
            return;
        } 
        if ((flags & 2) != 0) {
            // Flag 2 is traded for flag 1 here; with flag 1 set the scan of nearby types 24..29
            // below is skipped and the mode counter is not advanced.
            actorData[(activeBank * 15 + 4)] = actorData[(activeBank * 15 + 0)];
            actorData[(activeBank * 15 + 5)] = actorData[(activeBank * 15 + 1)];
            flags = (flags | 1);
            flags = (flags & -3);
        } 
        if ((flags & 1) == 0) {
            for (int n = 0; n < activeCount; n++) {
                byte id = activeIds[n];
                // Only entity types 24 through 29 are handled; everything else in the active list
                // is passed over.
                if (24 > entityType[id] || entityType[id] > 29) {
                    continue;
                } 
                int abs = Math.abs(entityY[id] - actorData[((activeBank) * 15 + 1)]);
                int dj = entityY[id] - cameraY;
                int di = entityX[id] - cameraX2;
                // The on-screen test uses a 96 by 65 window from the camera; an off-screen entity
                // is still handled when its y is within 16 of the actor.
                if (!(0 <= dj && dj < 65) || (!(0 <= di && di < 96))) {
                    if (abs > 16) {
                        continue;
                    } 
                } 
                if (animState[id] == 5) {
                    if (menuX[id] == -1) {
                        entityState[id] = 0;
                        animState[id] = 0;
                    } else {
                        entityState[id] = 1;
                        animState[id] = 1;
                        // The low 7 bits of menuX index past firstSpecialIndex, and the entity
                        // faces 0 when that linked entity is to its left, 2 otherwise.
                        int i = (menuX[id]) & 127;
                        i += firstSpecialIndex;
                        actionParams[id] = 2;
                        if (entityX[i] < entityX[id]) {
                            actionParams[id] = 0;
                        } 
                    } 
                    entityFlags[id] &= (-65);
                    entityExtra[id] = 0;
                    cooldown[id] = 100;
                } else if (animState[id] >= 8) {
                    entityFlags[id] |= 1;
                } 
            } 
        } 
        short target = menuX[idx];
        int frame = animState[target] + frameTable[(level << 2)];
        if ((entityFlags[target] & 128) != 0) {
            if ((flags & 1) == 0) {
                currentMode = currentMode + 1;
                // currentMode is held at entityCount-1; only a real advance copies the live
                // counters and actor values into their saved copies.
                if (currentMode >= entityCount) {
                    currentMode = entityCount - 1;
                } else {
                    keyMode = energy;
                    actorData[(26)] = actorData[(25)];
                    actorData[(11)] = actorData[(10)];
                    actorData[(13)] = actorData[(12)];
                    counters[7] = counters[1];
                    counters[9] = counters[4];
                    counters[8] = counters[3];
                    counters[10] = counters[2];
                    counters[6] = counters[0];
                    counters[11] = counters[5];
                } 
            } 
        } 
        // Shifts the actor by the distance between idx and its target, keeping the actor's offset
        // from the entity.
        actorData[(activeBank * 15 + 0)] = entityX[target] + actorData[(activeBank * 15 + 0)] - entityX[idx];
        if (type == 2 && (entityFlags[idx] & 32) != 0) {
            if ((flags & 1) != 0) {
                actorData[activeBank * 15 + 0] += 16;
            } 
        } 
        if (type != 9) {
            actorData[activeBank * 15 + 1] = entityY[target] + getFrameHeight(frame);
            alignVertical(true);
        } 
        if (type == 5) {
            entityFlags[idx] |= 64;
            entityFlags[idx] &= (-2);
            aggro[idx] = 0;
            state = 9;
            hitPending = true;
            cameraX = 0;
        } else if (type == 2 || type == 20) {
            int pad = 0;
            // For types 2 and 20 the scroll is offset by cameraX times the blockIds entry picked
            // by the actor's facing; cameraX is cleared when the target faces the same way.
            int step = cameraX * blockIds[(actorData[activeBank * 15 + 8])];
            if (actionParams[target] == (actorData[activeBank * 15 + 8])) {
                hitPending = true;
                cameraX = 0;
            } 
            setScrollPos(actorData[activeBank * 15 + 0] + step, actorData[activeBank * 15 + 1]);
            if ((flags & 1) == 0 && type != 5) {
                entityFlags[target] |= 1;
            } 
            focusEntity = target;
            flags = (flags | 16384);
            flags = (flags | 32768);
            focusIndex = -1;
        } else {
            setScrollPos(actorData[activeBank * 15 + 0], actorData[activeBank * 15 + 1]);
        } 
        if ((flags & 1) == 0) {
            // Outside flag 1 the other actor is placed on the same spot and facing, and its ring
            // slot restarts at 0 while this actor's is 3.
            actorData[((activeBank + 1 & 1) * 15 + 0)] = actorData[activeBank * 15 + 0];
            actorData[((activeBank + 1 & 1) * 15 + 1)] = actorData[activeBank * 15 + 1];
            actorData[((activeBank + 1 & 1) * 15 + 8)] = actorData[activeBank * 15 + 8] = actionParams[target];
            int dir = 1;
            if (actorData[activeBank * 15 + 8] == 0) {
                dir = -1;
            } 
            actorData[(activeBank * 15 + 14)] = 3;
            actorData[(activeBank + 1 & 1) * 15 + 14] = 0;
            for (int k = 0; k < 3; k++) {
                // Seeds three trail entries behind the actor 2 pixels apart, e.g. facing right
                // with x=50 gives 46, 48, 50, so the follower has a path to replay.
                dialogTable[(k * 3 + 0)] = actorData[(activeBank * 15 + 0)] - (2 - k) * 2 * dir;
                dialogTable[(k * 3 + 1)] = actorData[(activeBank * 15 + 1)];
                dialogTable[(k * 3 + 2)] = actionParams[target];
            } 
            // The follower starts 6 pixels behind the leader against its facing.
            actorData[((activeBank + 1 & 1) * 15 + 0)] = actorData[(activeBank * 15 + 0)] - 6 * dir;
            return;
        } 
    } 
    
    /**
     * Moves the non-active actor: with movement it replays the next dialogTable entry, otherwise
     * it idles and may finish the pending effect on focusEntity2.
     */
    public void advanceSlot(int moving) {
        int other = (activeBank + 1) & 1;
        int cursor = actorData[(other * 15 + 7)];
        int curAttack = actorData[other * 15 + 9];
        int stepCount = actorData[other * 15 + 6];
        int dir = actorData[other * 15 + 8];
        int x = actorData[other * 15 + 0];
        int y = actorData[other * 15 + 1];
        int slot = actorData[other * 15 + 14];
        int prevMode = cursor;
        toTileCoords(x, y, cellCoords);
        byte tile = tileAt(cellCoords[0], cellCoords[1], cellCoords[2]);
        int newMode;
        int newAttack;
        if ((flags & 2048) != 0 && actorData[(other * 15 + 10)] <= 0) {
            newMode = 6;
            newAttack = 8;
            if (prevMode != newMode) {
                stepCount = 0;
            } else if (stepCount != 1) {
                stepCount = stepCount + 1;
            } 
        } else if (moving != 0) {
            x = dialogTable[slot * 3 + 0];
            y = dialogTable[slot * 3 + 1];
            dir = dialogTable[slot * 3 + 2];
            if ((tile & 2) != 0 && (tile & 1) == 0) {
                newMode = 4;
            } else {
                newMode = 1;
            } 
            newAttack = 1;
            // Steps advance only on even values of difficulty, so animation runs at half rate; it
            // wraps when it reaches the mode's limit from limits[mode*2+1] or when the mode
            // changes.
            if ((difficulty & 1) == 0) {
                stepCount = stepCount + 1;
            } 
            if (stepCount >= limits[(newMode << 1) + 1] || prevMode != newMode) {
                stepCount = 0;
            } 
            // The trail is a 32-entry ring, so the slot wraps with & 31 (31 -> 0).
            slot = slot + 1 & 31;
            if ((dialogTimer & 1) != 0) {
                flags = (flags & -33);
                actorData[19] = 0;
            } 
        } else {
            if ((dialogTimer & 1) != 0 && actorData[9] == 0) {
                flags = (flags & -33);
                dir = 0;
                if (x < entityX[focusEntity2]) {
                    dir = 2;
                } 
                // Grows by 2 per call while below 13, so the effect completes after seven calls
                // (0..14) before it is applied to focusEntity2.
                if (actorData[19] < 13) {
                    actorData[19] += 2;
                } else {
                    if (entityType[focusEntity2] != 17) {
                        entityState[focusEntity2] = 2;
                        animState[focusEntity2] = 9;
                        cooldown[focusEntity2] = 0;
                    } else {
                        entityFlags[focusEntity2] |= 1;
                        actionParams[focusEntity2] = -1;
                    } 
                    if ((entityFlags[focusEntity2] & 64) != 0) {
                        entityFlags[focusEntity2] &= (-65);
                        counters[3] = (byte) (counters[3] + 1);
                    } 
                    if ((entityFlags[focusEntity2] & 128) != 0) {
                        flags |= 64;
                        state = 8;
                        pendingEvent = 196609;
                    } 
                    if (entityType[focusEntity2] == 29) {
                        counters[5] = (byte) (counters[5] + 1);
                    } 
                    // Reset so the effect is applied once per focus.
                    focusEntity2 = -1;
                } 
            } 
            if ((dialogTimer & 1) == 0) {
                actorData[(19)] = 0;
            } 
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
     * Reads the input for the active actor, picks mode/attack and facing, resolves a target, moves
     * the actor and records its trail.
     */
    public void planMove() {
        toTileCoords(actorData[(activeBank * 15 + 0)], actorData[(activeBank * 15 + 1)], cellCoords);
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
        if ((flags & 2048) != 0) {
            mode = 6;
            attack = 8;
        } else if (attack == 6) {
        } else if ((inputDir & 3) != 0 && (tile & 1) != 0) {
            // Facing is 0 for left, 1 neutral, 2 for right; blockIds holds three ints per facing,
            // the first two being dx and dy.
            dir = 1;
            if ((inputDir & 1) != 0) {
                dir = dir - 1;
            } else if ((inputDir & 2) != 0) {
                dir = dir + 1;
            } 
            dx = blockIds[dir * 3];
            dy = blockIds[(dir * 3 + 1)];
            mode = 1;
            attack = 1;
        } else if ((inputDir & 12) != 0) {
            if ((inputDir & 4) != 0) {
                dy = -1;
            } else if ((inputDir & 8) != 0) {
                dy = 1;
            } 
            mode = 4;
            attack = 1;
        } else if ((flags & 1) != 0) {
        } else if ((inputDir & 16) != 0 || (keyState & 2048) != 0) {
            if (mode != 4 && mode != 3) {
                if ((keyState & 2048) != 0) {
                    if (activeBank == 0) {
                        mode = 2;
                        attack = 3;
                    } else {
                        mode = 0; 
                        attack = 0;
                    } 
                } else if ((inputDir & 16) != 0) {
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
                    // Picks the nearest type 24..29 entity without flag bit 1 on the side the
                    // actor faces; (sign ^ dxx) >> 31 is nonzero when dxx has the wrong sign.
                    for (int k = 0; k < entityCount2; k++) {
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
                    if (bestTarget != -1) {
                        if (animState[bestTarget] >= 5) {
                            bestTarget = -1;
                        } 
                    } 
                    if (bestTarget != -1) {
                        int hit = 0;
                        // Needs the target within 13 pixels beyond either edge of the view, within
                        // 8 pixels vertically, and for bank 1 within 24 pixels horizontally.
                        int edge = entityX[bestTarget] - 13;
                        if (edge <= cameraX2 + viewWidth) {
                            edge += 26;
                            if (edge >= cameraX2) {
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
                            if (attack == 3) {
                                aggro[bestTarget] = 1;
                                if (animState[bestTarget] <= 5
                                && cooldown[bestTarget] < 100
                                && actionParams[bestTarget] != dir
                                && (keyState & 2048) != 0
                                && entityType[bestTarget] != 29
                                && 3 < entityX[bestTarget] - cameraX2
                                && entityX[bestTarget] - cameraX2 < 93) {
                                    cooldown[bestTarget] -= 30;
                                } 
                            } else if (attack == 2) {
                                aggro[bestTarget] = -1;
                                // A hit lands at most every 6 ticks: deadlineB is pushed 6 ahead
                                // each time.
                                if (difficulty > deadlineB) {
                                    cursorData[bestTarget] = (byte) (cursorData[bestTarget] - 1);
                                    deadlineB = difficulty + 6;
                                    deadlineC = difficulty + 9;
                                } 
                                if (cursorData[bestTarget] < 1) {
                                    counters[4] = (byte) (counters[4] + 1);

                                    aggro[bestTarget] = 0;
                                } 
                                if (activeBank == 1) {
                                    if (entityType[bestTarget] != 29) {
                                        entityState[bestTarget] = 0;
                                        animState[bestTarget] = 5;
                                        entityFlags[bestTarget] |= 64;
                                        entityExtra[bestTarget] = -1;
                                    } 
                                }
                                if (entityType[bestTarget] == 29) {
                                    entityExtra[bestTarget] = 0;
                                    cursorData[bestTarget] = -1;
                                    entityState[bestTarget] = 0;
                                    animState[bestTarget] = 8;
                                    if (deadlineA == -1) {
                                        deadlineA = difficulty + 20;
                                    } 
                                    flags |= 2304;
                                    pendingEvent = 196614;
                                    // Zeroes the slot-10 value of both actors, the same slot that
                                    // triggers mode 6 in advanceSlot once flag 2048 is set.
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
        actorData[activeBank * 15 + 2] = x;
        actorData[activeBank * 15 + 3] = y;
        cursorMode = 2;
        if ((flags & 1) != 0) {
            cursorMode = 4;
        } 
        // Speed is 2, or 4 under flag 1, halved when actionDelay has bit 32 or 64 set.
        if ((actionDelay & 96) != 0) {
            cursorMode = (byte) (cursorMode >> 1);
        } 
        actorData[activeBank * 15 + 0] += dx * cursorMode;
        actorData[activeBank * 15 + 1] += dy * cursorMode;
        int moveResult = moveActor();
        // A blocked move (moveActor returns 0) drops back to idle unless mode 6 is forced.
        if (moveResult == 0 && (flags & 2048) == 0) {
            mode = 0;
            attack = 0;
        } 
        moved = false;
        if ((flags & 1) == 0) {
            if (mode == 1 && moveResult != 0) {
                moved = true;
            } 
            if (moveResult != 0 && (inputDir & 15) != 0) {
                dialogTable[actorData[activeBank * 15 + 14] * 3 + 0] = actorData[activeBank * 15 + 0];
                dialogTable[actorData[activeBank * 15 + 14] * 3 + 1] = actorData[activeBank * 15 + 1];
                dialogTable[actorData[activeBank * 15 + 14] * 3 + 2] = dir;
                // Only successful player-driven moves are recorded, so the follower replays real
                // positions.
                actorData[(activeBank * 15 + 14)] = actorData[activeBank * 15 + 14] + 1 & 31;
            } 
            // When both actors overlap, the follower's slot catches up to avoid replaying stale
            // entries.
            if (actorData[activeBank * 15 + 0] == actorData[((activeBank + 1 & 1) * 15 + 0)]
            && actorData[activeBank * 15 + 1] == actorData[((activeBank + 1 & 1) * 15 + 1)]) {
                actorData[(activeBank + 1 & 1) * 15 + 14] = actorData[(activeBank * 15 + 14)];
            } 
            if (attack == 3) {
                if (step != 1) {
                    step = step + 1;
                } 
            } else if (attack == 8) {
                if (step != 1) {
                    step = step + 1;
                } 
            } else {
                if ((difficulty & 1) == 0) {
                    step = step + 1;
                } 
                // An attack-6 sequence ends when its step reaches 2, which then may advance to
                // focusEntity2.
                if (attack == 6 && step == 2) {
                    mode = 0;
                    attack = 0;
                    if ((flags & 2) != 0) {
                        if (focusEntity2 != -1) {
                            flags = (flags | 1024);
                            advanceStep(focusEntity2, dragY, -1);
                            entityFlags[focusEntity2] |= 1;
                            dir = actionParams[focusEntity2];
                        } else {
                            flags = (flags | 1024);
                        } 
                    } 
                } 
            } 
            if (step >= limits[(mode << 1) + 1] || prevMode != mode) {
                step = 0;
            } 
        } 
        actorData[activeBank * 15 + 8] = dir;
        actorData[activeBank * 15 + 7] = mode;
        actorData[activeBank * 15 + 9] = attack;
        actorData[activeBank * 15 + 6] = step;
    } 
    
}
