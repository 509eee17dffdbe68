/*
 * Runs every screen of a side-scrolling shooter on a fixed 176x208 area: paint switches on
 * super.screen and calls one draw method per state. The draw methods for loading, play, stage
 * intro, game over and win also advance that state's logic and move to another state through
 * enterState or setState. A stage begins in loadStage, which clears the actor arrays, reads its
 * waves from GameData, sets the scroll layers and loads the boss sprites. Each play frame updates
 * enemies (including wave spawning), bullets, the player and items, then draws back to front. Most
 * game state lives in shared fields of the base class (player, enemies, counts, score, stage), and
 * positions are kept in hundredths of a pixel and divided by 100 for drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Reads and writes BaseCanvas fields such as screen, keyPressed, stateTimer, overlay and selection
 * directly, plus shared static game state such as player, enemies, score and stage.
 */
public final class GameScreen extends BaseCanvas
{
    /**
     * Loaded in step 0 of loadSprites. drawPlayer uses this for normal frames and alternates it
     * with superPlayerSprite while player.flashTimer counts down.
     */
    public Sprite playerSprite;
    public Sprite superPlayerSprite;
    /**
     * Drawn at three positions from playerHistory to form a trail, only while player is in state
     * 5.
     */
    public Sprite playerShadowSprite;
    /**
     * Drawn for player whenever bombTimer is above 0.
     */
    public Sprite playerBombSprite;
    /**
     * Indexed by enemy kind. Slots 0 to 6 are loaded once at startup; slots 7 to 9 belong to
     * stages 1 to 3 and are replaced in loadStageSprites.
     */
    public Sprite[] enemySprites = new Sprite[10];
    /**
     * Indexed by enemy bullet kind in drawEnemyBullets.
     */
    public Sprite[] enemyBulletSprites = new Sprite[3];
    /**
     * Indexed by item kind in drawItems.
     */
    public Sprite[] itemSprites = new Sprite[5];
    /**
     * Slots 0 and 1 are picked by bombTimer thresholds for the player's effect; slot 2 decorates
     * enemy kinds 0 and 1 and bullet kind 2; slot 3 is loaded only for stage 3 and decorates kind
     * 9.
     */
    public Sprite[] effectSprites = new Sprite[4];
    /**
     * Slot 0 is the generic explosion sheet; slots 1 to 8 serve the kind-specific wrecks in
     * drawBurst, where kinds 4 to 6 use slot kind + 2.
     */
    public Sprite[] burstSprites = new Sprite[10];
    /**
     * Loaded only for stage 2 and drawn twice around each kind 8 enemy.
     */
    public Sprite bipSprite;
    /**
     * Its frame lives - 1 shows the life count in the HUD.
     */
    public Sprite numberSprite;
    /**
     * hpFrameImage, lifeImage, barImage and bloodImage are loaded in step 7; drawHud clips blood
     * to the health width and bar to the gauge width.
     */
    public Image hpFrameImage;
    public Image lifeImage;
    public Image barImage;
    public Image bloodImage;
    /**
     * One row per scroll layer: {x, y, speed}. x moves left by speed each scrolling frame and
     * wraps after a full 176 px.
     */
    public int[][] scrollOffsets = new int[3][3];
    /**
     * When true, layer 2 is drawn after the sprites and bullets instead of with the other
     * background layers.
     */
    public boolean layerInFront = false;
    /**
     * Frames to wait before the current wave spawns anything, taken from the wave's first entry.
     */
    public short spawnDelay = 0;
    /**
     * Index into waves. It equals waves.length once the last wave is cleared, which starts the
     * bossTimer countdown.
     */
    public byte waveIndex = 0;
    /**
     * True while the current wave still has enemies to spawn; the next wave loads only after this
     * is false and no enemies remain.
     */
    public boolean waveSpawning = true;
    /**
     * One row per wave entry, {countdown, reload, spawned}. Row 0 is not used because entry 0 of a
     * wave holds its start delay. loadStage sizes it to the longest wave of the stage.
     */
    public byte[][] waveState = null;
    public byte spawnedCount = 0;
    /**
     * Sum of the spawn counts of all entries in the current wave; spawning stops when spawnedCount
     * reaches it.
     */
    public byte waveTotal = 0;
    /**
     * Number of entries in the current wave, including entry 0.
     */
    public byte waveLength = 0;
    /**
     * Recomputed every state-2 frame from keys 14 and 5; true moves player up, false lets it sink.
     */
    public boolean holdingKey = false;
    /**
     * Frames to wait after the last wave before player leaves state 2; loadStage sets it to 15.
     */
    public byte bossTimer = 30;

    public GameScreen(GameMIDlet midlet)
    {
        super (midlet);
    }

    /**
     * Dispatches one frame to the current screen, then blacks out anything outside the 176x208
     * play area when the display is larger.
     */
    public final void paint(Graphics graphics) {
        try {
            // All screens draw in a fixed 176x208 area, whatever the real display size.
            graphics.setClip(0, 0, 176, 208);
            graphics.setFont(super.font);

            switch(super.screen) {
                case 2:
                    this.drawLoading(graphics);
                    break;
                case 3:
                    this.drawMenu(graphics);
                    break;
                case 4:
                    this.drawTitle(graphics);
                    // The clip is restored after drawTitle so the corner image is drawn against
                    // the full area.
                    graphics.setClip(0, 0, 176, 208);

                    if (super.cornerImage != null) {
                        // Anchor 20 is TOP|LEFT, so subtracting the image size puts the image
                        // flush with the bottom-right corner.
                        graphics.drawImage(super.cornerImage, 176 - super.cornerImage.getWidth(), 208 - super.cornerImage.getHeight(), 20);
                    }
                    break;
                case 5:
                    this.drawGame(graphics);
                    break;
                case 6:
                    this.drawScrolling(graphics);
                    break;
                case 7:
                    this.drawStageIntro(graphics);
                    break;
                case 8:
                    this.drawRank(graphics);
                    break;
                case 9:
                    this.drawSelect(graphics);
                    break;
                case 11:
                    this.drawSaving(graphics);
                    break;
                case 12:
                    this.drawWin(graphics);
                    break;
                case 13:
                    this.drawOptions(graphics);
                    break;
                case 14:
                    this.drawHelp(graphics);
                    break;
                case 15:
                    this.drawNameEntry(graphics);
                    break;
                case 16:
                    this.drawGameOver(graphics);
                    break;
                case 17:
                    this.drawPaused(graphics);
                    break;
                case 18:
                    this.drawCredits(graphics);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            // A failing draw method only loses the rest of that screen; the border fill below
            // still runs.
            ;
        } finally {
            // Clearing here, even after an exception, means a key press is seen by only one frame,
            // so one press cannot trigger two state changes.
            super.keyPressed = 0;
        }

        graphics.setColor(0);
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        // Fills the strip right of x 176 and the strip below y 208; on a display exactly 176x208
        // both have zero size.
        graphics.fillRect(176, 0, this.getWidth() - 176, this.getHeight());
        graphics.fillRect(0, 208, 176, this.getHeight() - 208);
    }


    /**
     * Has two phases. Until loaded is set, each frame runs one loadSprites step and draws a
     * progress bar. After that it shows a prompt and keeps reinitialising the game until a key
     * starts the first stage.
     */
    private void drawLoading(Graphics graphics)
    {
        if (super.loaded) {
            drawText(graphics, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 88, 203, 16316664, 10002632, 33);
            super.loadProgress = 0;
            // While waiting for a key, initGame runs every frame, so lives, score and stage are
            // fresh when play starts. stage becomes GameData.firstStage - 1 and the ++stage below
            // brings it to firstStage.
            this.initGame();
            super.stateTimer = 40;
            // Both an action and a press this frame are needed to start.
            if (super.keyAction != 0 && super.keyPressed != 0) {
                super.overlay = null;
                // Order matters: resetLevel first, then ++stage moves from firstStage - 1 to
                // firstStage, and loadStage reads that stage's waves and layers.
                this.resetLevel();
                ++stage;
                this.loadStage();
                super.background = null;
                super.overlay = null;
                super.stateTimer = 40;
                // Zeroed history makes drawSortedSprites skip the trail, since it only draws
                // entries whose y is not 0.
                playerHistory = new int[6][2];
                this.enterState((byte)5);
            }
        } else {
            // Post-increment walks steps 0, 1, 2 and so on, one per frame; step 12 sets loaded, so
            // loading takes 13 frames.
            this.loadSprites(super.loadProgress++);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            graphics.drawImage(super.backdrop, 88, 104, 3);
            super.overlay = loadImage("/help.png");
            if (super.overlay != null) {
                // Anchor 17 is TOP|HCENTER, so the image hangs from the top centre.
                graphics.drawImage(super.overlay, 88, 0, 17);
            }

            // Checked again because loadSprites may have set loaded during this same frame.
            if (!super.loaded) {
                graphics.setColor(10002632);
                // The bar grows 10 px per step and stops at step 10: progress 3 gives 3 * 10 + 46
                // = 76 px, progress 10 or more gives 146 px. The second rect is 2 px wider and 2
                // px lower, rounding the ends.
                graphics.fillRect(15, 183, (super.loadProgress > 10 ? 10 : super.loadProgress) * 10 + 46, 4);
                graphics.fillRect(14, 184, (super.loadProgress > 10 ? 10 : super.loadProgress) * 10 + 48, 2);
                drawText(graphics, "\u8bfb\u53d6\u4e2d", 22, 169, 16316664, 10002632, 20);
            }
        }

    }

    /**
     * Only draws the background layers; they still move if scrolling is true.
     */
    private void drawScrolling(Graphics graphics) {
        this.drawBackground(graphics);
    }

    /**
     * Key 18 leaves to state 4 with selection 1; key 17 resumes play in state 5.
     */
    private void drawPaused(Graphics graphics) {
        if (this.isKeyPressed((byte)18)) {
            this.setState((byte)4);
            super.selection = 1;
        } else if (this.isKeyPressed((byte)17)) {
            this.setState((byte)5);
        }

        this.updateMenu();
        graphics.setColor(16777215);
        graphics.fillRect(58, 65, 60, 20);
        graphics.fillRect(0, 189, 176, 1);
        graphics.setColor(12303291);
        graphics.fillRect(0, 190, 176, 18);
        graphics.setColor(0);
        // The label blinks, shown on even frames only.
        if (frameCounter % 2 == 0) {
            graphics.drawString("\u6682\u505c\u4e2d", 88, 66, 17);
        }

        // Anchors 36 (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT) put the two labels in the bottom corners.
        graphics.drawString("\u7ee7\u7eed", 0, 206, 36);
        graphics.drawString("\u9000\u51fa", 176, 206, 40);
    }

    /**
     * Must be entered with stateTimer at 40: the full screen is drawn only on that frame. Keys are
     * ignored for the next 40 frames, then any key leaves.
     */
    private void drawGameOver(Graphics graphics) {
        if (super.stateTimer == 40) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            graphics.drawImage(super.backdrop, 88, 104, 3);
            if (super.overlay == null) {
                super.overlay = loadImage("/gameover.png");
            }

            if (super.overlay != null) {
                graphics.drawImage(super.overlay, 88, 104, 3);
            }

            // Beating scores[4] means beating the fifth ranking entry, so scores must hold at
            // least five entries.
            if (score > super.scores[4]) {
                graphics.setColor(65280);
                graphics.drawString("\u60a8\u7684\u6210\u7ee9\u8fdb\u5165\u4e86\u6392\u884c\u699c", 88, 170, 17);
            } else {
                graphics.setColor(16776960);
                graphics.drawString("\u60a8\u7684\u6210\u7ee9\u672a\u80fd\u8fdb\u5165\u6392\u884c\u699c", 88, 170, 17);
            }
        }

        // The timer stops at 0 so the key test below can keep waiting.
        if (super.stateTimer > 0) {
            --super.stateTimer;
        }

        // A ranked score goes to state 15, otherwise to state 4. stage returns to 0 and stateTimer
        // is set back to 40 for the next screen.
        if (super.stateTimer == 0 && super.keyPressed != 0) {
            stage = 0;
            if (score > super.scores[4]) {
                this.setState((byte)15);
            } else {
                this.setState((byte)4);
            }

            super.selection = 0;
            super.overlay = null;
            super.stateTimer = 40;
        } else if (super.stateTimer == 1) {
            graphics.setColor(16711680);
            graphics.drawString(GameData.getString(11), 88, 190, 17);
        }

    }

    /**
     * Shown between stages. It must be entered with stateTimer at 40 and player still holding the
     * stage just finished, so after stage 1 the image is /stage1.png and the key press raises
     * stage to 2.
     */
    private void drawStageIntro(Graphics graphics) {
        if (super.stateTimer == 40) {
            this.resetLevel();
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            if (super.background == null) {
                super.background = loadImage("/back.png");
            }

            if (super.background != null) {
                graphics.drawImage(super.background, 88, 104, 3);
            }

            if (super.overlay == null) {
                super.overlay = loadImage("/stage" + stage + ".png");
            }

            if (super.overlay != null) {
                graphics.drawImage(super.overlay, 88, 104, 3);
            }
        }

        // Counts down with no floor. Only the 40 test reads it here, and keys are accepted from
        // the first frame.
        --super.stateTimer;
        if (super.keyAction != 0 && super.keyPressed != 0) {
            ++stage;
            // stage - 1 >= GameData.stageCount means every stage is done, so state 12 (win) is
            // entered instead of loading a stage.
            if (stage - 1 >= GameData.stageCount) {
                super.stateTimer = 40;
                this.enterState((byte)12);
            } else {
                this.loadStage();
                this.enterState((byte)5);
                super.background = null;
                super.overlay = null;
                super.stateTimer = 40;
                // Clearing the history keeps the previous stage's trail from being drawn.
                playerHistory = new int[6][2];
            }
        }

    }

    /**
     * Same flow as drawGameOver, with /win.png: drawn once at stateTimer 40, keys ignored for 40
     * frames, then state 15 for a ranked score or state 4.
     */
    private void drawWin(Graphics graphics) {
        if (super.stateTimer == 40) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            graphics.drawImage(super.backdrop, 88, 104, 3);
            if (super.overlay == null) {
                super.overlay = loadImage("/win.png");
            }

            if (super.overlay != null) {
                graphics.drawImage(super.overlay, 88, 104, 3);
            }

            if (score > super.scores[4]) {
                graphics.setColor(65280);
                graphics.drawString("\u60a8\u7684\u6210\u7ee9\u8fdb\u5165\u4e86\u6392\u884c\u699c", 88, 170, 17);
            } else {
                graphics.setColor(16776960);
                graphics.drawString("\u60a8\u7684\u6210\u7ee9\u672a\u80fd\u8fdb\u5165\u6392\u884c\u699c", 88, 170, 17);
            }
        }

        if (super.stateTimer > 0) {
            --super.stateTimer;
        }

        if (super.stateTimer == 0 && super.keyPressed != 0) {
            stage = 0;
            if (score > super.scores[4]) {
                this.setState((byte)15);
            } else {
                this.setState((byte)4);
            }

            super.selection = 0;
            super.overlay = null;
            super.stateTimer = 40;
        } else if (super.stateTimer == 1) {
            graphics.setColor(16711680);
            graphics.drawString(GameData.getString(11), 88, 190, 17);
        }

    }

    /**
     * Restarts the game: a new player, 5 lives, score 0, and stage one below firstStage so the
     * next ++stage lands on it.
     */
    private void initGame() {
        super.gameStarted = true;
        player = new EnemyUnit(-20, 104);
        lives = 5;
        score = 0;
        shakeY = 0;
        stage = (byte)(GameData.firstStage - 1);
    }

    /**
     * Sets up the current stage, which must be at least 1. Actor arrays and their counts are
     * cleared together, because the update and draw loops stop once they have seen count live
     * entries. waves must be read before the first loadWave, and waveState must be sized before it
     * too.
     */
    private void loadStage() {
        player.flashTimer = 20;
        // In hundredths, (-20, 104) px: left of the screen at mid height, ready to walk in under
        // state 3.
        player.posX = -2000;
        player.posY = 10400;
        flashing = false;
        itemCount = 0;
        enemyCount = 0;
        playerBulletCount = 0;
        enemyBulletCount = 0;
        this.waveIndex = 0;
        this.bossTimer = 15;
        GameData.knockback = false;
        GameData.knockbackTimer = 0;
        // State 3 moves player right 500 units per frame; with bossTimer not 0 it becomes state 2
        // after passing 4000. From -2000 that takes 13 frames: after 12 frames it is exactly 4000,
        // which is not past it.
        player.state = 3;
        bombTimer = 0;

        for(int i = 0; i < enemies.length; enemies[i++] = null) {
            ;
        }

        for(int i = 0; i < playerBullets.length; playerBullets[i++] = null) {
            ;
        }

        for(int i = 0; i < enemyBullets.length; enemyBullets[i++] = null) {
            ;
        }

        for(int i = 0; i < items.length; items[i++] = null) {
            ;
        }

        // Example: waves of 4, 6 and 5 entries give waveState 6 rows of 3, enough for every wave's
        // indices.
        waves = GameData.getLevelMap(stage);
        byte maxWaveLength = 0;

        for(int i = 0; i < waves.length; ++i) {
            if (waves[i].length > maxWaveLength) {
                maxWaveLength = (byte)waves[i].length;
            }
        }

        this.waveState = new byte[maxWaveLength][3];
        this.loadWave(this.waveIndex);
        this.setupScrollLayers();
        this.loadStageSprites();
    }

    /**
     * The stage 1 to 3 slots are cleared first so the previous stage's boss sprites are dropped;
     * each of stages 1 to 3 then loads its own, and any other stage loads none.
     */
    private void loadStageSprites() {

        this.effectSprites[3] = this.bipSprite = this.enemySprites[9] = this.enemySprites[8] = this.enemySprites[7] = null;
        switch(stage) {
            case 1:
                this.enemySprites[7] = new Sprite("/enemy7.png", 1, 40, 15);
                break;
            case 2:
                this.enemySprites[8] = new Sprite("/enemy8.png", 1, 37, 18);
                this.bipSprite = new Sprite("/bip.png", 3, 0, 0);
                break;
            case 3:
                this.enemySprites[9] = new Sprite("/enemy9.png", 2, 12, 66);
                this.effectSprites[3] = new Sprite("/rsb.png", 2, 0, 0);
                // hurtSprites[6] is drawn by drawHit for kind 9 only.
                hurtSprites[6] = new Sprite("/hurt6.png", 1, 4, 4);
                break;
            default:
                break;
        }

    }

    private void setupScrollLayers() {
        // layerTable row stage - 1: column 0 equal to 1 draws layer 2 in front of the sprites,
        // columns 1, 3 and 5 are layer y, columns 2, 4 and 6 are per-frame scroll speeds. stage
        // must be 1 or more here.
        this.layerInFront = GameData.layerTable[stage - 1][0] == 1;
        // Each layer restarts at x 0 with the stage's y and speed.
        this.scrollOffsets[0][0] = 0;
        this.scrollOffsets[0][1] = GameData.layerTable[stage - 1][1];
        this.scrollOffsets[0][2] = GameData.layerTable[stage - 1][2];
        this.scrollOffsets[1][0] = 0;
        this.scrollOffsets[1][1] = GameData.layerTable[stage - 1][3];
        this.scrollOffsets[1][2] = GameData.layerTable[stage - 1][4];
        this.scrollOffsets[2][0] = 0;
        this.scrollOffsets[2][1] = GameData.layerTable[stage - 1][5];
        this.scrollOffsets[2][2] = GameData.layerTable[stage - 1][6];
        this.buildScene();
    }

    /**
     * A wave is an array of entries. Entry 0 holds the start delay in [0][0]; each later entry is
     * {kind, count, value passed to spawnEnemy, optional start delay}. Example: entries with
     * counts 3 and 2 give waveTotal 5.
     */
    private void loadWave(byte wave) {
        this.waveSpawning = true;
        this.spawnedCount = 0;
        this.waveLength = (byte)waves[wave].length;
        this.waveTotal = 0;

        for(int i = 1; i < this.waveLength; ++i) {
            this.waveTotal += waves[wave][i][1];
        }

        this.spawnDelay = waves[wave][0][0];

        for(int i = 1; i < this.waveLength; ++i) {
            // entries with a fourth value start with an initial delay
            if (waves[wave][i].length == 4) {
                // The fourth value is in tens of frames and the product is stored in a byte, so it
                // must be 12 or less to stay positive.
                this.waveState[i][0] = (byte)(waves[wave][i][3] * 10);
            } else {
                this.waveState[i][0] = 0;
            }

            // The reload interval depends only on the enemy kind.
            this.waveState[i][1] = lookupSpeed(waves[wave][i][0]);
            this.waveState[i][2] = 0;
        }

    }


    /**
     * Runs one slice of startup loading per call, one frame each. Steps 3 and 9 to 11 load
     * nothing, and step 12 only marks loading done.
     */
    private void loadSprites(int step)
    {
        switch(step)
        {

            case 0:
                this.playerSprite = new Sprite("/role.png", 2, 12, 11);
                this.superPlayerSprite = new Sprite("/superrole.png", 2, 12, 11);
                this.playerShadowSprite = new Sprite("/rolebombshadow.png", 1, 12, 11);
                this.playerBombSprite = new Sprite("/rolebomb.png", 1, 12, 11);
                break;
            case 1:
                this.enemySprites[0] = new Sprite("/enemy0.png", 1, 29, 14);
                this.enemySprites[1] = new Sprite("/enemy1.png", 1, 29, 14);
                this.enemySprites[2] = new Sprite("/enemy2.png", 1, 22, 17);
                this.enemySprites[3] = new Sprite("/enemy3.png", 1, 22, 17);
                break;
            case 2:
                this.enemySprites[4] = new Sprite("/enemy4.png", 1, 28, 21);
                this.enemySprites[5] = new Sprite("/enemy5.png", 1, 28, 19);
                this.enemySprites[6] = new Sprite("/enemy6.png", 1, 24, 4);
                break;
            case 3:
                break;
            case 4:
                this.enemyBulletSprites[0] = new Sprite("/enemy_bullet0.png", 4, 4, 4);
                this.enemyBulletSprites[1] = new Sprite("/boss_bullet0.png", 4, 20, 5);
                this.enemyBulletSprites[2] = new Sprite("/boss_bullet1.png", 1, 12, 5);
                break;
            case 5:
                this.effectSprites[0] = new Sprite("/rfb.png", 2, 0, 0);
                this.effectSprites[1] = new Sprite("/rfs.png", 2, 0, 0);
                this.effectSprites[2] = new Sprite("/rse0.png", 2, 0, 0);
                break;
            case 6:
                this.itemSprites[0] = new Sprite("/addbighp.png", 4, 14, 12);
                this.itemSprites[1] = new Sprite("/addsmallhp.png", 4, 8, 7);
                this.itemSprites[2] = new Sprite("/addbigscore.png", 4, 6, 12);
                this.itemSprites[3] = new Sprite("/addmiddlescore.png", 4, 6, 9);
                this.itemSprites[4] = new Sprite("/addsmallscore.png", 4, 6, 7);
                break;
            case 7:
                this.burstSprites[0] = new Sprite("/burst.png", 5, 13, 17);
                this.burstSprites[1] = new Sprite("/burst00.png", 1, 14, 17);
                this.burstSprites[2] = new Sprite("/burst01.png", 1, 16, 21);
                this.burstSprites[3] = new Sprite("/burst1.png", 2, 26, 22);
                this.burstSprites[4] = new Sprite("/burst2.png", 1, 27, 26);
                this.burstSprites[5] = new Sprite("/burst3.png", 1, 13, 27);
                this.burstSprites[6] = new Sprite("/burst4.png", 1, 28, 21);
                this.burstSprites[7] = new Sprite("/burst5.png", 1, 28, 19);
                this.burstSprites[8] = new Sprite("/burst6.png", 1, 24, 4);
                // The HUD images and number sprite are loaded here, so drawHud depends on step 7
                // having run.
                this.hpFrameImage = loadImage("/hpframe.png");
                this.lifeImage = loadImage("/life.png");
                this.numberSprite = new Sprite("/num.png", 5, 0, 0);
                this.barImage = loadImage("/b.png");
                this.bloodImage = loadImage("/blood.png");
                break;
            case 8:
                hurtSprites[0] = new Sprite("/hurt0.png", 4, 14, 15);
                hurtSprites[1] = new Sprite("/hurt1.png", 4, 6, 13);
                hurtSprites[2] = new Sprite("/hurt2.png", 4, 7, 7);
                hurtSprites[3] = new Sprite("/hurt3.png", 4, 4, 4);
                hurtSprites[4] = new Sprite("/hurt4.png", 4, 4, 4);
                hurtSprites[5] = new Sprite("/hurt5.png", 4, 4, 4);
                break;
            case 12:
                super.loaded = true;
                break;
            default:
                break;
        }

    }

    /**
     * Play frame. A pause or quit key ends the frame at once. Otherwise actors are updated first,
     * and drawing is skipped when updatePlayer reports a state change. Draw order is background,
     * items, depth-sorted actors, enemy bullets, the optional front layer, then the HUD.
     */
    private void drawGame(Graphics graphics) {
        if (!this.handleMenuKeys()) {
            if (fsmTick == 0) {
                this.resetFrame();
            }

            this.updateEnemies();
            updateBullets();
            if (!this.updatePlayer()) {
                updateItems();
                this.drawBackground(graphics);
                this.drawItems(graphics);
                this.drawSortedSprites(graphics);
                this.drawEnemyBullets(graphics);
                if (this.layerInFront) {
                    graphics.setClip(0, 0, 176, 208);
                    this.drawScrollLayer(graphics, 2);
                }

                this.drawHud(graphics);
            }
        }
    }

    /**
     * Returns true only for quit (key 18) or pause (key 17), which leave play. A bomb press
     * returns false so the frame still runs.
     */
    private boolean handleMenuKeys() {
        if (super.keyPressed == 0) {
            return false;
        } else {
            boolean handled = false;
            if (this.isKeyPressed((byte)18)) {
                this.setState((byte)4);
                super.selection = 1;
                handled = true;
            } else if (this.isKeyPressed((byte)17)) {
                this.setState((byte)17);
                handled = true;
            } else if (player.state == 2 && this.isKeyPressed((byte)6) && bombTimer == 0 && bombs > 0) {
                bombTimer = 20;
                --bombs;
                gauge = 0;
            }

            return handled;
        }
    }

    /**
     * Advances player by its state: 0 waits to respawn, 2 is normal flight, 3 walks in or out, 5
     * is the bomb dash. Returns true when the screen state changed, so drawGame skips drawing this
     * frame.
     */
    private boolean updatePlayer() {
        // History shifts before player moves, so the newest entry is last frame's position and the
        // trail lags by at least one frame.
        shiftPlayerHistory();
        boolean stateChanged = false;
        if (fireCooldown > 0) {
            --fireCooldown;
        }

        if (player.flashTimer > 0) {
            --player.flashTimer;
        }

        switch(player.state) {
            case 0:
                // Lives are taken only when respawnTimer reaches exactly 0. Reaching 0 lives ends
                // the game in state 16; otherwise player is replaced with a fresh EnemyUnit.
                --respawnTimer;
                if (respawnTimer == 0) {
                    --lives;
                    if (lives == 0) {
                        this.enterState((byte)16);
                        super.selection = 0;
                        stateChanged = true;
                    } else {
                        player = new EnemyUnit(-20, 104);
                    }
                }
                break;
            case 2:
                // The gauge fills one step per state-2 frame, so a bomb is ready again 50 frames
                // after the last one.
                if (gauge < 50) {
                    ++gauge;
                } else {
                    bombs = 1;
                }

                if (this.isKeyPressed((byte)14) || this.isKeyPressed((byte)5)) {
                    holdingKey = true;
                } else {
                    holdingKey = false;
                }

                // Holding key 14 or 5 moves player up by velocityX; releasing lets it sink by the
                // same amount. y stays between 2000 and 18800 (20 to 188 px), give or take one
                // step.
                if (holdingKey) {
                    if (player.posY > 2000) {
                        player.posY -= player.velocityX;
                    }
                } else if (player.posY < 18800) {
                    player.posY += player.velocityX;
                }

                // Fires each time fireCooldown runs out, then waits fireInterval frames.
                if (fireCooldown <= 0) {
                    player.fireForward();
                    fireCooldown = fireInterval;
                }
                break;
            case 3:
                if (bombTimer > 0) {
                    --bombTimer;
                }

                if (flashing) {
                    flashing = false;
                }

                // State 3 moves player right by 500 units (5 px) per frame. Before the final
                // countdown ends, it hands control to state 2 once past 4000 (40 px). Afterwards
                // it must pass 19600 (196 px, off the 176 px screen) before the next intro or the
                // win screen.
                player.posX += 500;
                if (this.bossTimer == 0) {
                    if (player.posX > 19600) {
                        // stage < GameData.stageCount means another stage remains, so state 7 is
                        // entered; otherwise state 12.
                        this.enterState(stage < GameData.stageCount ? (byte)7 : (byte)12);
                        stateChanged = true;
                    }
                } else if (player.posX > 4000) {
                    player.state = 2;
                }
                break;
            case 5:
                // bombTimer starts at 20 and drops before the test. Values 19 to 10 move forward
                // and 9 to 0 move back, each 10 frames of 1000 units. player ends the dash where it
                // began.
                if (bombTimer > 0) {
                    decBombTimer();
                    if (bombTimer >= 10) {
                        player.posX += 1000;
                    } else {
                        player.posX -= 1000;
                    }
                }

                if (fireCooldown <= 0) {
                    player.fireForward();
                    fireCooldown = fireInterval;
                }
                break;
            default:
                break;
        }

        return stateChanged;
    }

    /**
     * Updates live items and frees those that reach state 0. The loop stops once it has seen
     * itemCount live items, so itemCount must match the non-null slots. Example: items in slots 0
     * and 3 with itemCount 2; slot 0 expires, itemCount drops to 1, and the loop stops after slot
     * 3.
     */
    private static void updateItems() {
        byte alive = 0;

        for(int i = 0; i < items.length; ++i) {
            if (items[i] != null) {
                items[i].update();
                if (items[i].state == 0) {
                    items[i] = null;
                    --itemCount;
                } else {
                    ++alive;
                }
            }

            if (alive >= itemCount) {
                break;
            }
        }

    }

    /**
     * Updates enemies the same early-exit way, runs the current wave's spawn timers and counts
     * down to the end-of-stage exit.
     */
    private void updateEnemies() {
        byte alive = 0;
        int i;
        for(i = 0; i < enemies.length; ++i) {
            if (enemies[i] != null) {
                enemies[i].update();
                if (enemies[i].state == 0) {
                    enemies[i] = null;
                    --enemyCount;
                    // The next wave loads only after the current one has spawned everything and
                    // its last enemy is freed. After the last wave, waveIndex equals waves.length
                    // and nothing loads.
                    if (enemyCount == 0 && !this.waveSpawning) {
                        ++this.waveIndex;
                        if (this.waveIndex < waves.length) {
                            this.loadWave(this.waveIndex);
                        }
                    }
                } else {
                    ++alive;
                }
            }

            if (alive >= enemyCount) {
                break;
            }
        }

        // This block only runs with a loaded wave: once waveIndex passes the last wave,
        // waveSpawning stays false.
        if (this.waveSpawning) {
            if (this.spawnDelay == 0) {
                for(i = 1; i < this.waveLength; ++i) {
                    // An entry with countdown 0 spawns one enemy and reloads the countdown.
                    // Example: reload 5 spawns at frames 0, 6, 12 and so on, 5 countdown frames
                    // plus the spawning frame. An entry that has reached its count does nothing.
                    if (this.waveState[i][0] == 0) {
                        if (this.waveState[i][2] < waves[this.waveIndex][i][1]) {
                            this.waveState[i][0] = this.waveState[i][1];
                            ++this.waveState[i][2];
                            ++this.spawnedCount;
                            spawnEnemy(waves[this.waveIndex][i][0], waves[this.waveIndex][i][2]);
                        }
                    } else {
                        --this.waveState[i][0];
                    }
                }

                if (this.spawnedCount >= this.waveTotal) {
                    this.waveSpawning = false;
                }
            } else {
                --this.spawnDelay;
            }
        }

        // After the last wave, bossTimer counts down frames before player switches from state 2 to
        // 3. It is set to 15 in loadStage.
        if (this.waveIndex == waves.length) {
            if (this.bossTimer == 0) {
                if (player.state == 2) {
                    player.state = 3;
                }
            } else {
                --this.bossTimer;
            }
        }

    }

    /**
     * Updates enemy bullets, then player bullets, freeing those in state 0. Each loop stops once
     * it has seen its count of live bullets, so each count must match its non-null slots.
     */
    private static void updateBullets() {
        byte alive = 0;

        int i;
        for(i = 0; i < enemyBullets.length; ++i) {
            if (enemyBullets[i] != null) {
                enemyBullets[i].update();
                if (enemyBullets[i].state == 0) {
                    enemyBullets[i] = null;
                    --enemyBulletCount;
                } else {
                    ++alive;
                }
            }

            if (alive >= enemyBulletCount) {
                break;
            }
        }

        alive = 0;

        for(i = 0; i < playerBullets.length; ++i) {
            if (playerBullets[i] != null) {
                playerBullets[i].update();
                if (playerBullets[i].state == 0) {
                    playerBullets[i] = null;
                    --playerBulletCount;
                } else {
                    ++alive;
                }
            }

            if (alive >= playerBulletCount) {
                break;
            }
        }

    }

    /**
     * Layers 0 and 1 are always drawn here; layer 2 is drawn here only when it is not in front.
     */
    private void drawBackground(Graphics graphics) {
        this.drawScrollLayer(graphics, 0);
        this.drawScrollLayer(graphics, 1);
        if (!this.layerInFront) {
            this.drawScrollLayer(graphics, 2);
        }

    }

    /**
     * Speed 0 draws the layer fixed. Otherwise, while scrolling, x moves left by speed and a
     * second copy 176 px to the right fills the gap. Example, speed 3: x goes 0, -3 and so on to
     * -174, then -177 reaches the -176 limit and x restarts at 0.
     */
    private void drawScrollLayer(Graphics graphics, int layer) {
        if (super.scrollImages[layer] != null) {
            if (this.scrollOffsets[layer][2] == 0) {
                graphics.drawImage(super.scrollImages[layer], this.scrollOffsets[layer][0], this.scrollOffsets[layer][1], 20);
            } else {
                if (scrolling) {
                    this.scrollOffsets[layer][0] -= this.scrollOffsets[layer][2];
                    if (this.scrollOffsets[layer][0] <= -176) {
                        this.scrollOffsets[layer][0] = 0;
                    }
                }

                graphics.drawImage(super.scrollImages[layer], this.scrollOffsets[layer][0], this.scrollOffsets[layer][1], 20);
                if (this.scrollOffsets[layer][0] < 0) {
                    graphics.drawImage(super.scrollImages[layer], this.scrollOffsets[layer][0] + 176, this.scrollOffsets[layer][1], 20);
                }
            }

        }
    }

    private void drawSortedSprites(Graphics graphics) {
        // each entry holds a draw id and its y position; 100 is the player, 101-103 its trail
        int[][] order = new int[enemyCount + 4][2];
        int count = 0;

        for(byte index = 0; index < enemies.length; ++index) {
            if (enemies[index] != null) {
                order[count][0] = index;
                order[count][1] = enemies[index].posY;
                ++count;
            }

            if (count >= enemyCount) {
                break;
            }
        }

        order[enemyCount][0] = 101;
        // History rows 0, 2 and 4 are the oldest, middle and newer samples, spacing the trail
        // copies two frames apart.
        order[enemyCount][1] = playerHistory[0][1];
        order[enemyCount + 1][0] = 102;
        order[enemyCount + 1][1] = playerHistory[2][1];
        order[enemyCount + 2][0] = 103;
        order[enemyCount + 2][1] = playerHistory[4][1];
        order[enemyCount + 3][0] = 100;
        order[enemyCount + 3][1] = player.posY;

        int swap;
        int i;
        // Bubble sort by y ascending, so actors higher on screen are drawn first and lower ones
        // overlap them. Only strictly greater y swaps, so on equal y the enemies, listed first,
        // stay behind player.
        for(i = order.length - 1; i > 0; --i) {
            for(int j = 0; j < i; ++j) {
                if (order[j][1] > order[j + 1][1]) {
                    swap = order[j][1];
                    order[j][1] = order[j + 1][1];
                    order[j + 1][1] = swap;
                    swap = order[j][0];
                    order[j][0] = order[j + 1][0];
                    order[j + 1][0] = swap;
                }
            }
        }

        for(i = 0; i < order.length; ++i) {
            switch(order[i][0]) {
                case 100:
                    this.drawPlayer(graphics);
                    break;
                case 101:
                case 102:
                case 103:
                    // A trail copy is drawn only during the bomb dash and only for a history entry
                    // with y not 0, which a freshly zeroed history has.
                    if (player.state == 5 && playerHistory[(order[i][0] - 101) * 2][1] != 0) {
                        this.playerShadowSprite.draw(graphics, playerHistory[(order[i][0] - 101) * 2][0] / 100, playerHistory[(order[i][0] - 101) * 2][1] / 100);
                        // The trail effect changes from slot 0 to slot 1, with a 15 px instead of
                        // 21 px offset, in the last 5 bomb frames.
                        int effect = bombTimer >= 5 ? 0 : 1;
                        this.effectSprites[effect].draw(graphics, playerHistory[(order[i][0] - 101) * 2][0] / 100 - (bombTimer >= 5 ? 21 : 15), playerHistory[(order[i][0] - 101) * 2][1] / 100 - 3);
                    }
                    break;
                default:
                    this.drawEnemy(graphics, order[i][0]);
                    break;
            }
        }

    }

    /**
     * State 4 hands the enemy to drawBurst, which sets state 0 when its animation ends so
     * updateEnemies frees the slot. Otherwise the enemy is drawn by kind; kinds 7 to 9 add damage
     * marks as health drops.
     */
    private void drawEnemy(Graphics graphics, int index) {
        if (enemies[index] != null) {
            if (enemies[index].state == 4) {
                this.drawBurst(graphics, enemies[index]);
            } else {
                switch(enemies[index].kind) {
                    case 0:
                    case 1:
                        enemies[index].render(graphics, this.enemySprites[enemies[index].kind]);
                        this.effectSprites[2].draw(graphics, enemies[index].posX / 100 + 11, enemies[index].posY / 100 + 16 + shakeY);
                        break;
                    case 7:
                        enemies[index].render(graphics, this.enemySprites[enemies[index].kind]);
                        // Marks build up as health falls: kind 7 at 60 shows the first mark, at 15
                        // all three. health 0 shows none.
                        if (enemies[index].health > 0 && enemies[index].health < 80) {
                            hurtSprites[1].draw(graphics, enemies[index].posX / 100, enemies[index].posY / 100 + 4);
                        }

                        if (enemies[index].health > 0 && enemies[index].health < 50) {
                            hurtSprites[1].draw(graphics, enemies[index].posX / 100 + 12, enemies[index].posY / 100 + 15);
                        }

                        if (enemies[index].health > 0 && enemies[index].health < 20) {
                            hurtSprites[1].draw(graphics, enemies[index].posX / 100 - 10, enemies[index].posY / 100 + 40);
                        }
                        break;
                    case 8:
                        this.bipSprite.draw(graphics, enemies[index].posX / 100, enemies[index].posY / 100 - 18 + shakeY);
                        enemies[index].render(graphics, this.enemySprites[enemies[index].kind]);
                        this.bipSprite.draw(graphics, enemies[index].posX / 100 + 19, enemies[index].posY / 100 - 16 + shakeY);
                        // Kind 8 uses four thresholds; health 35 shows the marks for below 100, 70
                        // and 40.
                        if (enemies[index].health > 0 && enemies[index].health < 100) {
                            hurtSprites[1].draw(graphics, enemies[index].posX / 100 + 17, enemies[index].posY / 100 - 4);
                        }

                        if (enemies[index].health > 0 && enemies[index].health < 70) {
                            hurtSprites[1].draw(graphics, enemies[index].posX / 100 - 13, enemies[index].posY / 100 + 44);
                        }

                        if (enemies[index].health > 0 && enemies[index].health < 40) {
                            hurtSprites[1].draw(graphics, enemies[index].posX / 100 - 17, enemies[index].posY / 100 + 11);
                        }

                        if (enemies[index].health > 0 && enemies[index].health < 20) {
                            hurtSprites[1].draw(graphics, enemies[index].posX / 100 + 16, enemies[index].posY / 100 + 37);
                        }
                        break;
                    case 9:
                        this.effectSprites[3].draw(graphics, enemies[index].posX / 100 + 47, enemies[index].posY / 100);
                        this.effectSprites[3].draw(graphics, enemies[index].posX / 100 + 47, enemies[index].posY / 100 - 14 + shakeY);
                        this.effectSprites[3].draw(graphics, enemies[index].posX / 100 + 43, enemies[index].posY / 100 + 6 + shakeY);
                        enemies[index].render(graphics, this.enemySprites[enemies[index].kind]);
                        // Kind 9 uses thresholds 110, 80, 50 and 20.
                        if (enemies[index].health > 0 && enemies[index].health < 110) {
                            hurtSprites[1].draw(graphics, enemies[index].posX / 100 + 23, enemies[index].posY / 100 + 14);
                        }

                        if (enemies[index].health > 0 && enemies[index].health < 80) {
                            hurtSprites[1].draw(graphics, enemies[index].posX / 100 + 26, enemies[index].posY / 100 - 40);
                        }

                        if (enemies[index].health > 0 && enemies[index].health < 50) {
                            hurtSprites[1].draw(graphics, enemies[index].posX / 100 - 10, enemies[index].posY / 100 - 11);
                        }

                        if (enemies[index].health > 0 && enemies[index].health < 20) {
                            hurtSprites[1].draw(graphics, enemies[index].posX / 100 + 40, enemies[index].posY / 100 - 15);
                        }
                        break;
                    default:
                        enemies[index].render(graphics, this.enemySprites[enemies[index].kind]);
                        break;
                }

                // flashTimer counts down the hit flash, one frame per draw, in drawHit.
                if (enemies[index].flashTimer > 0) {
                    this.drawHit(graphics, enemies[index]);
                }

            }
        }
    }

    /**
     * Draws player unless in state 0 (waiting to respawn). It also switches the bomb states, since
     * bombTimer set by handleMenuKeys takes effect here.
     */
    private void drawPlayer(Graphics graphics) {
        if (player.state != 0) {
            // While bombing (state 5), background scrolling is frozen. It resumes when bombTimer
            // runs out and player returns to state 2.
            if (player.state == 5) {
                scrolling = false;
                if (bombTimer <= 0) {
                    player.state = 2;
                    scrolling = true;
                }
            }

            // The first frame with bombTimer above 0 puts player in state 5, and the dash in
            // updatePlayer starts next frame. A bomb overrides any hit flash or burst.
            if (bombTimer > 0) {
                player.state = 5;
                player.render(graphics, this.playerBombSprite);
            } else if (player.flashTimer == 0) {
                if (player.state == 4) {
                    this.drawBurst(graphics, player);
                } else {
                    player.render(graphics, this.playerSprite);
                }
            } else if (player.flashTimer % 2 == 0) {
                player.render(graphics, this.playerSprite);
            } else {
                player.render(graphics, this.superPlayerSprite);
            }

            // The player's effect switches to slot 1 with a 15 px offset in the last 10 bomb
            // frames, while the dash is moving back.
            int effect = bombTimer >= 10 ? 0 : 1;
            this.effectSprites[effect].draw(graphics, player.posX / 100 - (bombTimer >= 10 ? 21 : 15), player.posY / 100 - 3);
        }
    }

    /**
     * Draws enemy bullets by kind, stopping after enemyBulletCount live ones; kind 2 also gets an
     * effect sprite.
     */
    private void drawEnemyBullets(Graphics graphics) {
        byte drawn = 0;

        for(int i = 0; i < enemyBullets.length; ++i) {
            if (enemyBullets[i] != null) {
                switch(enemyBullets[i].kind) {
                    case 2:
                        enemyBullets[i].render(graphics, this.enemyBulletSprites[enemyBullets[i].kind]);
                        this.effectSprites[2].draw(graphics, enemyBullets[i].posX / 100 + 12, enemyBullets[i].posY / 100 - 5);
                        break;
                    default:
                        enemyBullets[i].render(graphics, this.enemyBulletSprites[enemyBullets[i].kind]);
                        break;
                }

                ++drawn;
            }

            if (drawn >= enemyBulletCount) {
                break;
            }
        }

    }

    /**
     * Draws items by kind, stopping after itemCount live ones.
     */
    private void drawItems(Graphics graphics) {
        byte drawn = 0;

        for(int i = 0; i < items.length; ++i) {
            if (items[i] != null) {
                items[i].render(graphics, this.itemSprites[items[i].kind]);
                ++drawn;
            }

            if (drawn >= itemCount) {
                break;
            }
        }

    }

    /**
     * HUD: health bar, bomb gauge, score and life count. Each bar reveals only the left part of
     * its image through a clip. Example: health 25 gives a 50 px blood bar; gauge 30 shows 30 px
     * of the bar image.
     */
    private void drawHud(Graphics graphics) {
        int healthWidth = player.health * 2;
        graphics.setClip(0, 0, 176, 208);
        // Anchor 36 (BOTTOM|LEFT) at y 208 rests the frame on the bottom edge.
        graphics.drawImage(this.hpFrameImage, 0, 208, 36);
        graphics.drawImage(this.lifeImage, 0, 0, 20);
        drawText(graphics, String.valueOf(score), 165, 7, 16776960, 16711680, 24);
        // A full gauge blinks an outline around the bar, switching colour every frame.
        if (gauge == 50) {
            graphics.setColor(frameCounter % 2 == 0 ? 16776960 : 16711680);
            graphics.fillRect(26, 201, 50, 1);
            graphics.fillRect(25, 202, 1, 1);
            graphics.fillRect(24, 203, 2, 1);
            graphics.fillRect(25, 205, 1, 1);
            graphics.fillRect(26, 206, 50, 1);
            graphics.fillRect(76, 202, 1, 1);
            graphics.fillRect(77, 203, 2, 1);
            graphics.fillRect(76, 205, 1, 1);
        }

        graphics.setClip(26, 191, healthWidth, 2);
        graphics.drawImage(this.bloodImage, 26, 191, 20);
        graphics.setClip(26, 203, gauge, 2);
        graphics.drawImage(this.barImage, 26, 203, 20);
        // Frame lives - 1, so lives 5 shows frame 4; lives must be at least 1 here.
        this.numberSprite.drawFrame(lives - 1, graphics, 34, 5);
    }

    /**
     * Advances one frame of the wreck animation for actor and sets state 0 when it ends. timer
     * moves the debris 5 or 7 px per frame, and burstFrame counts frames.
     */
    private void drawBurst(Graphics graphics, EnemyUnit actor) {
        switch(actor.kind) {
            case 0:
            case 1:
                this.burstSprites[3].drawFrame(actor.burstFrame, graphics, actor.posX / 100, actor.posY / 100);
                this.burstSprites[1].draw(graphics, actor.posX / 100, actor.posY / 100 + 20 + actor.timer);
                // Example for kinds 0 and 1: an actor at y 150 px ends when 150 + 20 + timer
                // passes 228, so timer must exceed 58, which takes 9 frames of 7.
                if (actor.posY / 100 + 20 + actor.timer > 228) {
                    actor.state = 0;
                }

                ++actor.burstFrame;
                actor.timer += 7;
                break;
            case 2:
                this.burstSprites[4].draw(graphics, actor.posX / 100 + actor.timer, actor.posY / 100);
                this.burstSprites[2].draw(graphics, actor.posX / 100 + actor.timer, actor.posY / 100 + 28);
                // Kind 2 drifts right by timer, yet its end test adds timer to y with a 196 limit.
                if (actor.posY / 100 + actor.timer > 196) {
                    actor.state = 0;
                }

                ++actor.burstFrame;
                actor.timer += 5;
                break;
            case 3:
                this.burstSprites[5].draw(graphics, actor.posX / 100, actor.posY / 100 + actor.timer);
                this.burstSprites[2].draw(graphics, actor.posX / 100, actor.posY / 100 + 28 + actor.timer);
                if (actor.posY / 100 + actor.timer > 228) {
                    actor.state = 0;
                }

                ++actor.burstFrame;
                actor.timer += 7;
                break;
            case 4:
            case 5:
            case 6:
                // Kinds 4 to 6 map to burst slots 6 to 8, for example kind 5 to slot 7.
                this.burstSprites[actor.kind + 2].draw(graphics, actor.posX / 100 + actor.timer, actor.posY / 100);
                if (actor.posY / 100 + actor.timer > 228) {
                    actor.state = 0;
                }

                ++actor.burstFrame;
                actor.timer += 5;
                break;
            // Bosses (kinds 7 to 9) blink, drawn on even frames only, with explosions at fixed
            // offsets, and end after 40 frames.
            case 7: {
                if (actor.burstFrame % 2 == 0) {
                    actor.render(graphics, this.enemySprites[actor.kind]);
                }

                int[][] offsets = new int[][]{{-17, -3}, {2, 0}, {-25, 17}, {25, 21}, {-16, 33}, {-4, 47}, {22, 45}};
                this.drawBurstAt(graphics, offsets, actor.burstFrame, actor.posX / 100, actor.posY / 100);
                ++actor.burstFrame;
                if (actor.burstFrame == 40) {
                    actor.state = 0;
                }
                break;
            }
            case 8: {
                if (actor.burstFrame % 2 == 0) {
                    actor.render(graphics, this.enemySprites[actor.kind]);
                }

                int[][] offsets = new int[][]{{-17, -3}, {2, 0}, {-25, 17}, {25, 21}, {-16, 33}};
                this.drawBurstAt(graphics, offsets, actor.burstFrame, actor.posX / 100, actor.posY / 100);
                ++actor.burstFrame;
                if (actor.burstFrame == 40) {
                    actor.state = 0;
                }
                break;
            }
            case 9: {
                if (actor.burstFrame % 2 == 0) {
                    actor.render(graphics, this.enemySprites[actor.kind]);
                }

                int[][] offsets = new int[][]{{-2, -46}, {2, 0}, {21, 19}, {37, -18}, {27, -40}};
                this.drawBurstAt(graphics, offsets, actor.burstFrame, actor.posX / 100, actor.posY / 100);
                ++actor.burstFrame;
                if (actor.burstFrame == 40) {
                    actor.state = 0;
                }
                break;
            }
            // Any other kind plays the generic sheet once and ends when burstFrame reaches its
            // frame count.
            default:
                this.burstSprites[0].drawFrame(actor.burstFrame, graphics, actor.posX / 100, actor.posY / 100);
                ++actor.burstFrame;
                if (actor.burstFrame == this.burstSprites[0].frames) {
                    actor.state = 0;
                }
                break;
        }

    }

    /**
     * Draws the generic explosion at each offset around (x, y). Adding i to the frame staggers the
     * points across the 5-frame cycle, so neighbouring points are in different phases.
     */
    private void drawBurstAt(Graphics graphics, int[][] offsets, int frame, int x, int y) {
        for(int i = 0; i < offsets.length; ++i) {
            this.burstSprites[0].drawFrame((frame + i) % 5, graphics, x + offsets[i][0], y + offsets[i][1]);
        }

    }

    private static void drawHitEffect(Graphics graphics, int sprite, int offsetX, int offsetY, EnemyUnit actor) {
        // The frame is counted from the end: flashTimer falls by one per call, so the hit
        // animation plays forwards. With 4 frames, flashTimer 4 shows frame 0 and flashTimer 1
        // shows frame 3. flashTimer must never exceed the sheet's frame count.
        hurtSprites[sprite].drawFrame(hurtSprites[sprite].frames - actor.flashTimer, graphics, actor.posX / 100 + offsetX, actor.posY / 100 + offsetY);
    }

    /**
     * Draws one frame of the hit flash for actor and counts flashTimer down, so drawEnemy calls it
     * each frame until flashTimer reaches 0. Bosses get four extra hurt sprites at random spots
     * near fixed areas; kind 9 also gets hurtSprites[6].
     */
    private void drawHit(Graphics graphics, EnemyUnit actor) {
        switch(actor.kind) {
            case 7:
            case 8:
                drawHitEffect(graphics, randomRange(2, 5), randomRange(-40, -20), randomRange(65, 45), actor);
                drawHitEffect(graphics, randomRange(2, 5), randomRange(-5, 10), randomRange(65, 50), actor);
                drawHitEffect(graphics, randomRange(2, 5), randomRange(35, 20), randomRange(60, 45), actor);
                drawHitEffect(graphics, randomRange(2, 5), randomRange(-20, -35), randomRange(10, 25), actor);
                break;
            case 9:
                drawHitEffect(graphics, randomRange(2, 5), randomRange(-22, 0), randomRange(-23, -5), actor);
                drawHitEffect(graphics, randomRange(2, 5), randomRange(-8, -2), randomRange(21, 27), actor);
                drawHitEffect(graphics, randomRange(2, 5), randomRange(20, 40), randomRange(-25, 0), actor);
                drawHitEffect(graphics, randomRange(2, 5), randomRange(13, 30), randomRange(25, 45), actor);
                hurtSprites[6].draw(graphics, actor.posX / 100 - 6, actor.posY / 100 + 1);
                break;
            default:
                break;
        }

        // Uses the same count-from-the-end frame rule as drawHitEffect on the base hurt sheet.
        hurtSprites[0].drawFrame(hurtSprites[0].frames - actor.flashTimer, graphics, actor.posX / 100, actor.posY / 100);
        --actor.flashTimer;
    }

    private static void decBombTimer() {
        --bombTimer;
    }

    /**
     * Moves every entry one slot toward 0, dropping the oldest, and stores player's position in
     * the last slot.
     */
    private static void shiftPlayerHistory() {
        for(int i = 0; i < playerHistory.length; ++i) {
            if (i < playerHistory.length - 1) {
                playerHistory[i][0] = playerHistory[i + 1][0];
                playerHistory[i][1] = playerHistory[i + 1][1];
            } else {
                playerHistory[i][0] = player.posX;
                playerHistory[i][1] = player.posY;
            }
        }

    }
}
