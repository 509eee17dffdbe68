/*
 * Drives both the player craft (kind 100, built by the position-only constructor) and enemy craft.
 * loadStats fills size, speed, level, health and shot offsets from getStats, and loadParts builds
 * one EnemyPart per getPartLayout row; part fields then set each shot's kind, level and speed. On
 * each update an enemy runs the movement and firing pattern picked by unitType and stepped by
 * phase, then resolveContact trades damage with the player. Player shots go through fireForward
 * into BaseCanvas.playerBullets and enemy shots through spawnShot into BaseCanvas.enemyBullets,
 * each raising the matching BaseCanvas counter.
 */
import javax.microedition.lcdui.Graphics;

public final class EnemyUnit extends GameObject {

    /**
     * The starting value is getStats entry 5, for example 50 for kind 4.
     */
    public short health;

    /**
     * Also read by Bullet.hitPlayer through BaseCanvas.player.
     */
    public byte flashTimer;

    /**
     * Set once to ten times the starting health, for example 500 for kind 4.
     */
    public int fireDelay;

    public byte burstFrame;

    public byte unitType;

    /**
     * Step counter of the current pattern. Negative values are the entry slide, and patterns 10,
     * 21, 22 and 23 wrap it back to restart their cycle.
     */
    public short phase;

    /**
     * Built by loadParts in getPartLayout order; index 0 also supplies player shots and the
     * fireSingle shot.
     */
    public EnemyPart[] parts;

    /**
     * Set to 0 for kind 4 and to 1 for every other kind.
     */
    public byte layer;
    /**
     * Vertical step for patterns -1 to 1, redrawn every 10 phases from randomRange(-300, 300).
     */
    public int wobble = 0;

    /**
     * Shot start offsets in hundredths of a pixel, taken as pairs after the first six getStats
     * entries; kind 0's pair (-2, 25) becomes (-200, 2500).
     */
    public short[] partOffsetX;

    public short[] partOffsetY;

    // Player unit
    public EnemyUnit(int x, int y) {
        // The arguments are whole pixels, and positions are kept in hundredths.
        posX = x * 100;
        posY = y * 100;
        kind = 100;
        loadStats();
        state = 3;
        BaseCanvas.moveX = 0;
        BaseCanvas.moveY = 0;
        BaseCanvas.respawnTimer = 20;
        flashTimer = 40;
        BaseCanvas.powerLevel = 0;
        // A fresh 6 by 2 array replaces any earlier one.
        BaseCanvas.playerHistory = new int[6][2];
    }

    public EnemyUnit(int type, byte unitKind) {
        // type becomes unitType, which picks the movement pattern in update; unitKind becomes
        // kind, which picks stats and parts. Patterns 10 and 21 to 23 start at phase -20 and slide
        // left for 20 updates before the pattern runs.
        phase = 0;
        unitType = (byte) type;
        kind = unitKind;
        state = 1;
        loadStats();
        // Uses the health just set by loadStats, so it must follow that call.
        fireDelay = health * 10;
        switch (type) {
            case -1:
            case 0:
            case 1:
                // x 19600 is 2000 past the right edge at 17600, so these units start off screen.
                posX = 19600;
                posY = BaseCanvas.randomRange(60, 148) * 100;
                if (posY > 10400) {
                    velocityY = (short) BaseCanvas.randomRange(-2 * 100, 0);
                } else {
                    velocityY = (short) BaseCanvas.randomRange(0, 2 * 100);
                }
                break;
            case 10:
                phase = -20;
                // halfWidth already comes from loadStats, so the unit's left side starts exactly
                // on the right edge.
                posX = 17600 + halfWidth;
                posY = 10000;
                return;
            case 21:
                phase = -20;
                posX = 19600;
                posY = 10400;
                break;
            case 22:
                phase = -20;
                posX = 19600;
                posY = 10400;
                break;
            case 23:
                phase = -20;
                posX = 19600;
                posY = 10400;
                break;

        }
    }

    public final void render(Graphics g, Sprite target) {
        // frameCounter 0 and 1 give +1 and 2 and 3 give -1, so enemies shift one pixel each way
        // every two frames; the player is drawn unshifted.
        if ((BaseCanvas.frameCounter / 2) % 2 == 0) {
            BaseCanvas.renderWobble = 1;
        } else {
            BaseCanvas.renderWobble = -1;
        }
        switch (kind) {
            case 100:
                target.draw(g, posX / 100, posY / 100);
                return;
            default:

                target.draw(g, posX / 100, posY / 100 + BaseCanvas.renderWobble);
        }
    }

    private void loadStats() {
        try {
            if (kind == 4) {
                layer = 0;
            } else {
                layer = 1;
            }
            burstFrame = 0;
            int[] settings = getStats(kind);
            // Sizes, velocities and offsets are scaled by 100 into position units; level and
            // health are used as stored.
            halfWidth = (short) (settings[0] * 100);
            halfHeight = (short) (settings[1] * 100);
            velocityX = (short) (settings[2] * 100);
            velocityY = (short) (settings[3] * 100);
            level = (byte) settings[4];
            health = (short) settings[5];
            timer = 0;
            int totalParts = (settings.length - 6) / 2;
            partOffsetX = new short[totalParts];
            partOffsetY = new short[totalParts];
            for (int i = 0; i < totalParts; i++) {
                partOffsetX[i] = (short) (settings[6 + i * 2] * 100);
                partOffsetY[i] = (short) (settings[7 + i * 2] * 100);
            }
            loadParts();
        } catch (Exception e) {
            System.out.println("Load unit data error.");
        }
    }

    private void loadParts() {
        // Each three-byte row is passed unchanged to the EnemyPart constructor; kinds without a
        // layout get the single default row.
        byte[][] partData = getPartLayout(kind);
        parts = new EnemyPart[partData.length];
        for (int i = 0; i < partData.length; i++) {
            parts[i] = new EnemyPart(partData[i][0], partData[i][1], partData[i][2]);
        }
    }

    public final void update() {
        // Units in states 0 and 4 are skipped entirely, including contact with the player.
        if ((state == 4) || (state == 0)) {
            return;
        }

        switch (kind) {
            case 100:
                break;
            default:
                // Each update, before its pattern runs, every non-player unit tries one angle-0
                // shot from offset 0 with part 0.
                fireSingle(0);
        }
        switch (unitType) {
            case -1:
            case 0:
                // Only phase 21 passes both the 20 to 24 window and the multiple-of-3 test, so
                // this fires at that phase only, and only if part 0's kind is not -1.
                if ((phase > 20) && (phase < 24) && (parts[0].kind != -1) && phase % 3 == 0) {
                    fireSingle(180);
                }
                if (phase % 10 == 0) {
                    this.wobble = BaseCanvas.randomRange(-300, 300);
                }
                posY += wobble;
                // Slides 300 left per update while the screen scrolls and 100 otherwise, and ends
                // only past the left edge.
                posX -= ((BaseCanvas.scrolling) ? 300 : 100);
                if (isOffScreenEdges(1)) {
                    state = 0;
                }
                phase++;
                break;
            case 1:
                if ((phase > 20) && (phase < 24) && (parts[0].kind != -1) && phase % 3 == 0) {
                    // The same single shot at phase 21, but angle -1 aims it at the player.
                    fireSingle(-1);
                }
                if (phase % 10 == 0) {
                    this.wobble = BaseCanvas.randomRange(-300, 300);
                }
                posY += wobble;
                posX -= ((BaseCanvas.scrolling) ? 300 : 100);
                if (isOffScreenEdges(1)) {
                    state = 0;
                }
                phase++;
                break;
            case 10:
                if (phase < 0) {
                    // phase starts at -20, so this slide lasts 20 updates and covers 6000 in all.
                    posX -= 300;
                } else {
                    // Every 10 phases, phase 0 included, the unit turns toward the player's y at
                    // 200 per update.
                    if (phase % 10 == 0) {
                        if (posY < BaseCanvas.player.posY) {
                            velocityY = 200;
                        } else {
                            velocityY = -200;
                        }
                    }
                    posY += velocityY;
                    // Fires at phases 0, 12 and so on up to 108; phase wraps at 120, which gives
                    // 10 volleys per cycle.
                    if (phase % 12 == 0) {
                        switch (kind) {
                            case 4:
                                fireSpread(new int[]{
                                            180, 225, 135
                                        });
                                break;
                            case 5:
                                fireSpread(new int[]{
                                            120, 240, 210, 150
                                        });
                                break;
                            case 6:
                                if (BaseCanvas.random() % 2 == 0) {
                                    fireSpread(new int[]{
                                                180, 225, 135
                                            });
                                } else {
                                    // fireFromPart shoots from offset 2 first and returns its
                                    // slot, and the second shot from offset 1 searches from there.
                                    spawnShot(1, 1, 180, fireFromPart(2, 1, 180));
                                }
                                break;
                        }

                    }
                }
                if (++phase == 120) {
                    phase = 0;
                }
                break;
            case 21: {
                    // GameData.knockback is set with knockbackTimer 20 when a player shot hits
                    // kind 7 or higher. For the 10 updates while knockbackTimer is above 10, the
                    // unit is pushed 6000 right. It then moves 600 left per update until x is
                    // 14600 or less and knockbackTimer has reached 0. The phase does not advance
                    // meanwhile.
                    if (GameData.knockback) {

                        if (GameData.knockbackTimer > 10) {
                            posX += 600;
                        } else {
                            posX -= 600;
                        }
                        if (GameData.knockbackTimer > 0) {
                            GameData.knockbackTimer--;
                        }
                        if (posX <= 14600 && GameData.knockbackTimer <= 0) {
                            GameData.knockback = false;
                        }
                    } else {
                        if (phase < 0) {
                            posX -= 250;
                        } else {
                            // Spreads fire at phases 6 and 12, then 66, 72 and 78.
                            if (((phase > 0) && (phase < 15) || (phase > 65) && (phase < 80)) && phase % 6 == 0) {
                                fireSpread(new int[]{
                                            180, 225, 135
                                        });
                            }

                            // Each rise and each fall spans 9 updates of 300, so the two 2700
                            // rises and two 2700 falls cancel over a cycle. Part 2 shots fire
                            // every fourth phase during both.
                            if (((phase > 15) && (phase < 25)) || ((phase > 55) && (phase < 65))) {
                                posY -= 300;

                                if (phase % 4 == 0) {
                                    fireFromPart(1, 2, 180);
                                }
                            }
                            if (((phase > 35) && (phase < 45)) || ((phase > 90) && (phase < 100))) {
                                posY += 300;

                                if (phase % 4 == 0) {
                                    fireFromPart(1, 2, 180);
                                }
                            }
                            // The dash out covers phases 106 to 119 and the return covers 121 to
                            // 134, 14 updates of 800 each, so the dash ends where it began; phase
                            // 120 holds still.
                            if (((phase > 105) && (phase < 120))) {
                                posX -= 800;
                            }
                            if (((phase > 120) && (phase < 135))) {
                                posX += 800;
                            }
                            // After the reset, the phase++ below makes the next cycle start at 1.
                            if (phase >= 135) {
                                phase = 0;
                            }
                        }

                        phase++;
                    }
                    break;
                }
            case 22: {

                    // Same knockback handling as pattern 21.
                    if (GameData.knockback) {

                        if (GameData.knockbackTimer > 10) {
                            posX += 600;
                        } else {
                            posX -= 600;
                        }
                        if (GameData.knockbackTimer > 0) {
                            GameData.knockbackTimer--;
                        }
                        if (posX <= 14600 && GameData.knockbackTimer <= 0) {
                            GameData.knockback = false;
                        }
                    } else {
                        if (phase < 0) {
                            // A slower entry than pattern 21: 150 per update, 3000 over the 20
                            // updates.
                            posX -= 150;
                        } else {
                            // Five-way spreads fire at phases 7, 14, 70 and 77.
                            if (((phase > 0) && (phase < 15) || (phase > 65) && (phase < 80)) && phase % 7 == 0) {
                                fireSpread(new int[]{
                                            120, 240, 180, 210, 150
                                        });
                            }

                            if (((phase > 15) && (phase < 25)) || ((phase > 55) && (phase < 65))) {
                                posY -= 300;

                                if (phase % 4 == 0) {
                                    // Each of these shots randomly comes from part 2 at angle 180
                                    // or from part 1 aimed at the player.
                                    if (BaseCanvas.random() % 2 == 0) {
                                        fireFromPart(1, 2, 180);
                                    } else {
                                        fireFromPart(1, 1, -1);
                                    }
                                }
                            }
                            if (((phase > 35) && (phase < 45)) || ((phase > 90) && (phase < 100))) {
                                posY += 300;
                                // Unlike the rise, the fall has no every-fourth-phase test, so it
                                // fires on each of its 18 updates.
                                if (BaseCanvas.random() % 2 == 0) {
                                    fireFromPart(1, 2, 180);
                                } else {
                                    fireFromPart(1, 1, -1);
                                }
                            }
                            if (((phase > 105) && (phase < 120))) {
                                posX -= 800;
                            }
                            if (((phase > 120) && (phase < 135))) {
                                posX += 800;
                            }
                            if (phase >= 135) {
                                phase = 0;
                            }
                        }

                        phase++;
                    }
                    break;
                }
            case 23: {
                    // This pattern has no knockback branch, so GameData.knockback does not move it.
                    if (phase < 0) {
                        // phase++ sits outside this else, so the entry slide still counts up to 0.
                        posX -= 350;
                    } else {
                        // Three-way fans at 165, 180 and 195 fire at phases 8, 56 and 64.
                        if (((phase > 0) && (phase < 15) || (phase > 50) && (phase < 65)) && phase % 8 == 0) {
                            fireFromPart(1, 2, 180);
                            fireFromPart(1, 2, 180 - 15);
                            fireFromPart(1, 2, 180 + 15);
                        }
                        // The four diagonal moves of 4 updates at 300 each (up-left, down-right,
                        // down-left, up-right) cancel out over a cycle.
                        if (((phase > 15) && (phase < 20))) {
                            posX -= 300;
                            posY -= 300;

                        }
                        if (((phase > 25) && (phase < 30))) {
                            posX += 300;
                            posY += 300;
                        }
                        if (((phase > 45) && (phase < 50))) {
                            posX -= 300;
                            posY += 300;
                        }
                        if (((phase > 65) && (phase < 70))) {
                            posX += 300;
                            posY -= 300;
                        }
                        // Paired shots at 170 and 190 fire at phases 35, 42, 77 and 84.
                        if (((phase > 30) && (phase < 45) || (phase > 75) && (phase < 90)) && phase % 7 == 0) {
                            fireFromPart(1, 3, 180 - 10);
                            fireFromPart(1, 3, 180 + 10);
                        }
                        // The 10-update dash left and the 10-update return each cover 5000, with
                        // aimed shots at phases 92, 96, 100, 104 and 108.
                        if (((phase > 90) && (phase <= 100))) {
                            posX -= 500;
                            if (phase % 4 == 0) {
                                fireFromPart(1, 1, -1);
                            }
                        }
                        if (((phase > 100) && (phase <= 110))) {
                            posX += 500;
                            if (phase % 4 == 0) {
                                fireFromPart(1, 1, -1);
                            }
                        }
                        // Five-way spreads fire at phases 112 and 116.
                        if (((phase > 110) && (phase < 120)) && phase % 4 == 0) {
                            fireSpread(new int[]{
                                        120, 240, 180, 210, 150
                                    });
                        }
                        if (phase >= 120) {
                            phase = 0;
                        }
                    }

                    phase++;
                    break;
                }
        }
        // Runs after the pattern, so contact uses the position the unit just moved to.
        resolveContact();
    }

    /**
     * Each angle uses offset 1 and part 1, and the slot just filled becomes the next search start,
     * so one volley does not rescan earlier slots. Once enemyBullets is full, the returned length
     * skips all later searches. A null array fires eight shots 45 apart.
     */
    private void fireSpread(int[] angles) {
        int slot = 0;
        if (angles != null) {
            for (int i = 0; i < angles.length; i++) {
                slot = fireAtPart(angles[i], slot);
            }
            return;
        }
        slot = fireAtPart(0, 0);
        slot = fireAtPart(45, slot);
        slot = fireAtPart(90, slot);
        slot = fireAtPart(135, slot);
        slot = fireAtPart(180, slot);
        slot = fireAtPart(225, slot);
        slot = fireAtPart(270, slot);
        slot = fireAtPart(315, slot);
    }

    private void resolveContact() {
        if (state != 1) {
            return;
        }
        if ((BaseCanvas.player.state == 0) || (BaseCanvas.player.state == 4)) {
            return;
        }
        if (!super.collidesWith(BaseCanvas.player)) {
            return;
        }
        // The player is hurt only while its flashTimer is 0; a new player unit starts at 40.
        if (BaseCanvas.player.flashTimer == 0) {
            BaseCanvas.hurtPlayer(level);
        }
        // The unit takes damage equal to the player's level even while the player is flashing and
        // unhurt.
        BaseCanvas.damageEnemy(this, BaseCanvas.player.level);
    }

    public final void fireForward() {
        // Fires one forward player shot from offset 0, searching from slot 0.
        spawnBullet(0, 0, 0);
    }

    /**
     * This places one player shot in BaseCanvas.playerBullets, using offset partIndex and the stats
     * of part 0. It returns the slot filled, or the array length when none is free.
     */
    private int spawnBullet(int partIndex, int angle, int startSlot) {
        int openSlot = startSlot;
        for (; openSlot < BaseCanvas.playerBullets.length; openSlot++) {
            if (BaseCanvas.playerBullets[openSlot] == null) {
                BaseCanvas.playerBullets[openSlot] = new Bullet(
                        posX + partOffsetX[partIndex] + randomOffset(),
                        posY + partOffsetY[partIndex],
                        parts[0].kind,
                        parts[0].level,
                        parts[0].speed,
                        angle,
                        true);
                BaseCanvas.playerBulletCount++;
                break;
            }
        }
        return openSlot;
    }

    private int fireSingle(int angle) {
        // Uses offset 0 and part 0, searching from slot 0.
        return spawnShot(0, 0, angle, 0);
    }

    private int fireAtPart(int angle, int startSlot) {
        // Uses offset 1 and part 1, resuming at startSlot.
        return spawnShot(1, 1, angle, startSlot);
    }

    private int fireFromPart(int offsetIndex, int partIndex, int angle) {
        return spawnShot(offsetIndex, partIndex, angle, 0);
    }

    /**
     * offsetIndex picks the position offset, and partIndex picks the part whose kind, level and
     * speed the shot takes; fireFromPart passes them in that order. These enemy shots go to
     * BaseCanvas.enemyBullets and are tested against the player. The method returns the slot
     * filled, or the array length when full.
     */
    private int spawnShot(int offsetIndex, int partIndex, int angle, int startSlot) {
        int chosenSlot = startSlot;
        for (; chosenSlot < BaseCanvas.enemyBullets.length; chosenSlot++) {
            if (BaseCanvas.enemyBullets[chosenSlot] == null) {
                // offsetIndex must be below partOffsetX.length and partIndex below parts.length,
                // or this throws.
                BaseCanvas.enemyBullets[chosenSlot] = new Bullet(
                        posX + partOffsetX[offsetIndex] - randomOffset(),
                        posY + partOffsetY[offsetIndex],
                        parts[partIndex].kind,
                        parts[partIndex].level,
                        parts[partIndex].speed,
                        angle,
                        false);
                BaseCanvas.enemyBulletCount++;
                break;
            }
        }
        return chosenSlot;
    }
}
