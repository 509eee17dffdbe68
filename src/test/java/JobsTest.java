/*
 * Plays the game's jobs end to end through a Phone helper that sends key codes, steps or pauses
 * the loop, and reads or sets fields by name. Most tests reach a screen by tapping through the
 * menu, then check screen numbers, field values and counts of coloured pixels in the painted
 * frame. play() is the common start for tests in play: stage 1 with its waves held back and the
 * player flown in. Whenever a test changes game state directly, it pauses the loop around the
 * change so no frame sees it half done.
 */
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * One test a job, each played through GameMIDlet running in MicroEmulator with no window. Keys go
 * in as the phone sends them; results are read from the game's state and from what it paints.
 */
public class JobsTest {
    /**
     * The game under test; stop pauses its loop so no frame thread runs on into the next test.
     */
    private Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.pauseLoop();
        }
    }

    /**
     * Argument arrays and boxed bytes for the reflective calls into the canvas, whose methods take
     * byte parameters.
     */
    private Object[] args(Object a) {
        return new Object[] {a};
    }

    private Object[] args(Object a, Object b) {
        return new Object[] {a, b};
    }

    private Byte b(int value) {
        return new Byte((byte) value);
    }

    private int playerNum(String name) throws Exception {
        return Phone.num(phone.player(), name);
    }

    /** The player built after the given one. */
    private Object respawned(Object old) throws Exception {
        // Polls every 2 ms for up to 10 s until the player object differs from old, which is how a
        // respawn shows.
        long end = System.currentTimeMillis() + 10000;
        while (phone.player() == null || phone.player() == old) {
            assertTrue("no new player", System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
        return phone.player();
    }

    /** Stage 1 with its player flown in and the waves held back. */
    private void play() throws Exception {
        phone = new Phone();
        phone.startGame();
        // A spawn delay of 30000 keeps the waves from entering during the test.
        phone.set("spawnDelay", new Short((short) 30000));
        Phone.await(phone.player(), "state", 2);
    }

    /** An enemy of the given type and kind at x, y pixels, its entry slide over. */
    private Object enemyAt(int type, int kind, int x, int y) throws Exception {
        // The loop is paused so the enemy is placed before any update moves it.
        phone.pauseLoop();
        phone.call("spawnEnemy", args(b(type), b(kind)));
        // Slot 0, since spawnEnemy fills the first null slot and play() leaves the array empty.
        Object enemy = ((Object[]) phone.get("enemies"))[0];
        // Positions are in hundredths of a pixel, so x pixels is x * 100.
        Phone.setField(enemy, "posX", new Integer(x * 100));
        Phone.setField(enemy, "posY", new Integer(y * 100));
        Phone.setField(enemy, "phase", new Short((short) 1));
        phone.resumeLoop();
        return enemy;
    }

    @Test
    public void startAsksForSoundThenShowsTitleThenMenu() throws Exception {
        phone = new Phone();
        phone.awaitScreen(9);
        // The left soft key chooses sound on, which the title screen then shows as 1.
        phone.tap(Phone.LEFT_SOFT);
        phone.awaitScreen(4);
        assertEquals(1, phone.num("sound"));
        phone.tap(Phone.FIRE);
        phone.awaitScreen(3);
    }

    @Test
    public void menuMovesTheMarkAndOffersContinueOnlyDuringAGame() throws Exception {
        phone = new Phone();
        phone.menu();
        assertEquals(0, phone.num("selection"));
        // From 0, down steps over item 1 while no game is in progress.
        phone.tap(Phone.DOWN);
        assertEquals("继续游戏 is left out before a game", 2, phone.num("selection"));
        phone.tap(Phone.UP);
        // Two ups from 2 reach 0, then wrap to 5.
        phone.tap(Phone.UP);
        assertEquals("the mark wraps", 5, phone.num("selection"));
        // Down wraps 5 to 0, the new game item, which opens loading screen 2; fire there starts
        // play only once loaded is set.
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        phone.awaitScreen(2);
        Phone.await(phone.canvas, "loaded", 1);
        phone.tap(Phone.FIRE);
        phone.awaitScreen(5);
        // The right soft key leaves play for the title; back in the menu, item 1 is now offered
        // and expected to be marked.
        phone.tap(Phone.RIGHT_SOFT);
        phone.awaitScreen(4);
        phone.tap(Phone.FIRE);
        phone.awaitScreen(3);
        assertEquals("leaving the game marks 继续游戏", 1, phone.num("selection"));
        // Digits 8 and 2 move the mark like down and up.
        phone.tap('8');
        assertEquals(2, phone.num("selection"));
        phone.tap('2');
        assertEquals(1, phone.num("selection"));
    }

    @Test
    public void settingsTurnSoundOnAndOffAndGoBack() throws Exception {
        phone = new Phone();
        phone.menu();
        phone.tap(Phone.DOWN);
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        phone.awaitScreen(13);
        assertEquals(0, phone.num("sound"));
        // Fire and right each flip sound once a tap.
        phone.tap(Phone.FIRE);
        assertEquals(1, phone.num("sound"));
        phone.tap(Phone.RIGHT);
        assertEquals(0, phone.num("sound"));
        phone.tap(Phone.RIGHT_SOFT);
        phone.awaitScreen(3);
    }

    @Test
    public void helpPagesTurnAndGoBack() throws Exception {
        phone = new Phone();
        phone.menu();
        // Two ups from 0 reach 4, the help item, which opens screen 14.
        phone.tap(Phone.UP);
        phone.tap(Phone.UP);
        phone.tap(Phone.FIRE);
        phone.awaitScreen(14);
        String[][] pages = (String[][]) phone.shared("GameData", "helpPages");
        assertEquals(4, pages.length);
        for (int i = 0; i < 4; i++) {
            assertTrue("help" + i + ".txt has lines", pages[i].length > 1);
        }
        assertEquals(0, phone.num("page"));
        // Three forward taps from page 0 stop at 2, the last help page.
        phone.tap(Phone.RIGHT);
        phone.tap('6');
        phone.tap(Phone.RIGHT);
        assertEquals(2, phone.num("page"));
        phone.tap(Phone.LEFT);
        assertEquals(1, phone.num("page"));
        phone.tap('4');
        assertEquals(0, phone.num("page"));
        phone.tap(Phone.RIGHT_SOFT);
        phone.awaitScreen(3);
    }

    @Test
    public void newGameLoadsThenStageOneScrollsAndItsWavesComeIn() throws Exception {
        phone = new Phone();
        phone.menu();
        phone.tap(Phone.FIRE);
        phone.awaitScreen(2);
        // Loading finishes, yet the screen stays 2 until a key is pressed.
        Phone.await(phone.canvas, "loadProgress", 5);
        Phone.await(phone.canvas, "loaded", 1);
        phone.frames(3);
        assertEquals("the loading screen waits for a key", 2, phone.num("screen"));
        phone.tap(Phone.FIRE);
        phone.awaitScreen(5);
        assertEquals(1, phone.num("stage"));
        assertEquals(5, ((Object[]) phone.get("waves")).length);
        // The live offsets array, so reading it again after three frames shows the scroll.
        int[][] offsets = (int[][]) phone.get("scrollOffsets");
        int x = offsets[0][0];
        phone.frames(3);
        assertTrue("the background scrolls", offsets[0][0] != x);
        // wave 0 is fifteen small enemies of type 0, wave 1 one unit of type 10 and kind 4
        Phone.await(phone.canvas, "spawnedCount", 15);
        Phone.await(phone.canvas, "waveIndex", 1);
        Phone.await(phone.canvas, "enemyCount", 1);
        Object[] enemies = (Object[]) phone.get("enemies");
        Object unit = enemies[0] != null ? enemies[0] : enemies[1];
        assertEquals(10, Phone.num(unit, "unitType"));
        assertEquals(4, Phone.num(unit, "kind"));
    }

    @Test
    public void holdingFiveOrOkRisesLettingGoFallsAndThePlayerFires() throws Exception {
        play();
        int y = playerNum("posY");
        // press and release hold the key across frames, unlike tap.
        phone.press('5');
        phone.frames(4);
        phone.release('5');
        assertTrue("rises", playerNum("posY") < y);
        y = playerNum("posY");
        phone.frames(4);
        assertTrue("falls", playerNum("posY") > y);
        y = playerNum("posY");
        phone.press(Phone.FIRE);
        phone.frames(4);
        phone.release(Phone.FIRE);
        assertTrue("rises on OK", playerNum("posY") < y);
        Object[] shots = (Object[]) phone.get("playerBullets");
        // Polls up to 5 s for the player's first shot to land in slot 0.
        long end = System.currentTimeMillis() + 5000;
        while (shots[0] == null && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        assertNotNull("the player fired", shots[0]);
    }

    @Test
    public void shotsAndRammingBurstEnemiesThatDropItemsAndTheHudShowsThePlayer() throws Exception {
        play();
        // The enemy sits 35 px ahead at the player's height, in the path of the player's shots;
        // /100 turns hundredths into pixels.
        Object enemy = enemyAt(10, 4, playerNum("posX") / 100 + 35, playerNum("posY") / 100);
        boolean flashed = false;
        long end = System.currentTimeMillis() + 20000;
        // Polls while the enemy is alive in state 1, noting any moment its flashTimer was above 0.
        while (Phone.num(enemy, "state") == 1 && System.currentTimeMillis() < end) {
            flashed |= Phone.num(enemy, "flashTimer") > 0;
            Thread.sleep(1);
        }
        assertTrue("a hit enemy flashes", flashed);
        assertEquals("and bursts", 4, Phone.num(enemy, "state"));
        Phone.await(phone.canvas, "itemCount", 1);
        // Pausing keeps the counted HUD pixels from a single frame: the health bar is expected at
        // 2 px a health point up to 50 px, and the gauge bar at 1 px a point.
        phone.pauseLoop();
        int health = playerNum("health");
        assertTrue(health > 0);
        assertEquals("health bar", Math.min(2 * health, 50), phone.count(0xff0000, 26, 191, 60, 1));
        assertEquals("gauge bar", phone.num("gauge"), phone.count(0x00ff00, 26, 203, 60, 1));
        assertTrue("lives", phone.count(0xffffff, 34, 5, 8, 10) > 0);
        assertTrue("score", phone.count(0xffff00, 120, 7, 50, 14) > 0);
    }

    @Test
    public void enemyShotsArePaintedAndMoveLeftWhileTheHudStays() throws Exception {
        play();
        // a kind 4 unit fires three kind 0 shots every 12 updates
        enemyAt(10, 4, 120, 40);
        Object[] shots = (Object[]) phone.get("enemyBullets");
        Object shot = null;
        // Steps one frame at a time, up to 20, until a live kind 0 shot appears; pausing keeps the
        // array still while it is scanned.
        for (int frame = 0; frame < 20 && shot == null; frame++) {
            phone.frames(1);
            phone.pauseLoop();
            for (int i = 0; i < shots.length; i++) {
                if (shots[i] != null && Phone.num(shots[i], "kind") == 0 && Phone.num(shots[i], "state") == 1) {
                    shot = shots[i];
                }
            }
            phone.resumeLoop();
        }
        assertNotNull(shot);
        // For three frames: yellow is found around the shot, the HUD's grey band is present, and
        // one frame later the shot's x is smaller.
        for (int frame = 0; frame < 3; frame++) {
            phone.pauseLoop();
            int x = Phone.num(shot, "posX") / 100;
            int y = Phone.num(shot, "posY") / 100;
            assertTrue("the shot is painted", phone.count(0xffff00, x - 4, y - 4, 8, 8) > 0);
            assertTrue("the HUD is painted", phone.count(0x404040, 0, 188, 80, 20) > 0);
            phone.resumeLoop();
            phone.frames(1);
            assertTrue("the shot moves left", Phone.num(shot, "posX") / 100 < x);
        }
    }

    /** An enemy shot of kind 0 and the given level on the player, as EnemyUnit.spawnShot puts it. */
    private void shootPlayer(int level) throws Exception {
        phone.pauseLoop();
        Object[] shots = (Object[]) phone.get("enemyBullets");
        // Built at the player's position with kind 0 and the given level, so the next collision
        // check finds it on the player.
        shots[0] = phone.make("Bullet", new Class[] {int.class, int.class, byte.class, byte.class, int.class, int.class, boolean.class},
                new Object[] {new Integer(playerNum("posX")), new Integer(playerNum("posY")), b(0), b(level), new Integer(0),
                              new Integer(180), Boolean.FALSE});
        // The count is raised by hand because the slot was filled directly.
        phone.set("enemyBulletCount", new Integer(phone.num("enemyBulletCount") + 1));
        phone.resumeLoop();
    }

    @Test
    public void enemyShotsHurtAndBlinkAndAtZeroThePlayerBurstsAndComesBack() throws Exception {
        play();
        // Waits out the blink the player starts with, so the level 3 shot counts: 25 health falls
        // to 22.
        Phone.await(phone.player(), "flashTimer", 0);
        shootPlayer(3);
        Phone.await(phone.player(), "health", 22);
        assertTrue("blinks", playerNum("flashTimer") > 0);
        Phone.await(phone.player(), "flashTimer", 0);
        Object player = phone.player();
        // A level 30 shot drops health below 0; the player reaches state 0, then a new one comes
        // with 25 health and one life fewer.
        shootPlayer(30);
        Phone.await(player, "state", 0);
        assertEquals(25, Phone.num(respawned(player), "health"));
        assertEquals(4, phone.num("lives"));
    }

    @Test
    public void eachLossTakesOneLifeAndTheFifthEndsTheGame() throws Exception {
        play();
        assertEquals(5, phone.num("lives"));
        // Each hurtPlayer(100) ends the current player; lives count down from 4, and after the
        // last loss no new player is awaited.
        for (int lives = 4; lives >= 0; lives--) {
            Object player = phone.player();
            phone.pauseLoop();
            phone.call("hurtPlayer", args(b(100)));
            phone.resumeLoop();
            Phone.await(player, "state", 0);
            if (lives > 0) {
                respawned(player);
                assertEquals(lives, phone.num("lives"));
            }
        }
        phone.awaitScreen(16);
        assertEquals(0, phone.num("lives"));
        // a score of 0 does not beat the fifth: no name is asked for
        Phone.await(phone.canvas, "stateTimer", 0);
        phone.tap(Phone.FIRE);
        phone.awaitScreen(4);
    }

    @Test
    public void aFullGaugeLetsSixDashForwardAndBack() throws Exception {
        play();
        // bombs becomes 1 once the gauge fills at 50.
        Phone.await(phone.canvas, "bombs", 1);
        assertEquals(50, phone.num("gauge"));
        int x = playerNum("posX");
        // Six starts a dash; the farthest x is tracked until the player is back in state 2. Ten
        // frames of 10 px is 100 px, or 10000 in hundredths.
        phone.tap('6');
        int farthest = x;
        long end = System.currentTimeMillis() + 10000;
        do {
            farthest = Math.max(farthest, playerNum("posX"));
            Thread.sleep(1);
        } while (playerNum("state") != 2 && System.currentTimeMillis() < end);
        assertEquals("dashes forward 10 frames of 10 px", x + 10000, farthest);
        assertEquals("and back", x, playerNum("posX"));
        assertEquals(0, phone.num("bombs"));
    }

    @Test
    public void softKeysAndPauseAppPauseAndTheTitleResumesTheSameGame() throws Exception {
        play();
        phone.tap(Phone.LEFT_SOFT);
        phone.awaitScreen(17);
        phone.frames(2);
        assertEquals("the press that paused does not resume", 17, phone.num("screen"));
        phone.tap(Phone.LEFT_SOFT);
        phone.awaitScreen(5);
        // A score set during play shows that the menu resumes the same game and not a new one.
        phone.set("score", new Integer(1234));
        phone.tap(Phone.RIGHT_SOFT);
        phone.awaitScreen(4);
        phone.tap(Phone.FIRE);
        phone.awaitScreen(3);
        phone.tap(Phone.FIRE);
        phone.awaitScreen(5);
        assertEquals(1234, phone.num("score"));
        assertEquals(1, phone.num("stage"));
        // pauseApp moves play to screen 17 and stops frames; after 150 ms for the last frame to
        // pass, frameCounter must stay still for 300 ms.
        MIDletBridge.getMIDletAccess().pauseApp();
        phone.awaitScreen(17);
        Thread.sleep(150);
        int frame = phone.num("frameCounter");
        Thread.sleep(300);
        assertEquals("no frames while the MIDlet is paused", frame, phone.num("frameCounter"));
        // startApp restarts the loop, yet play stays paused on 17.
        MIDletBridge.getMIDletAccess().startApp();
        phone.frames(2);
        assertEquals(17, phone.num("screen"));
    }

    /** Skips to the stage's boss wave, kills the boss and waits for the player to fly off. */
    private void finishStage(int boss) throws Exception {
        // Clears every enemy and jumps to the last wave, which loadWave starts.
        phone.pauseLoop();
        Object[] enemies = (Object[]) phone.get("enemies");
        for (int i = 0; i < enemies.length; i++) {
            enemies[i] = null;
        }
        phone.set("enemyCount", new Integer(0));
        int last = ((Object[]) phone.get("waves")).length - 1;
        phone.set("waveIndex", b(last));
        phone.call("loadWave", args(b(last)));
        phone.resumeLoop();
        Phone.await(phone.canvas, "enemyCount", 1);
        Object unit = enemies[0];
        // The boss kind grows with the stage: 7, 8, then 9.
        assertEquals(boss, Phone.num(unit, "kind"));
        phone.pauseLoop();
        // 1000 damage bursts the boss with one hit.
        phone.call("damageEnemy", args(unit, new Integer(1000)));
        phone.resumeLoop();
        // waveIndex past the last wave marks the stage as over.
        Phone.await(phone.canvas, "waveIndex", last + 1);
    }

    @Test
    public void aStageEndsAfterItsBossAndTheThirdEndsInTheWinScreen() throws Exception {
        play();
        for (int stage = 1; stage <= 2; stage++) {
            finishStage(6 + stage);
            phone.awaitScreen(7);
            phone.frames(2);
            // Screen 7 shows the stage's overlay image before fire starts the next stage.
            assertNotNull("stage" + stage + ".png", phone.get("overlay"));
            phone.tap(Phone.FIRE);
            phone.awaitScreen(5);
            assertEquals(stage + 1, phone.num("stage"));
        }
        finishStage(9);
        phone.awaitScreen(12);
    }

    @Test
    public void aHighScoreAsksForANameAndTheRankingIsSavedShownAndKept() throws Exception {
        play();
        phone.pauseLoop();
        // A score of 500 beats an empty ranking, and with one life left hurtPlayer(100) ends the
        // game.
        phone.set("score", new Integer(500));
        phone.set("lives", new Integer(1));
        phone.call("hurtPlayer", args(b(100)));
        phone.resumeLoop();
        phone.awaitScreen(16);
        Phone.await(phone.canvas, "stateTimer", 0);
        phone.tap(Phone.FIRE);
        phone.awaitScreen(15);
        TextBox box = phone.textBox();
        // A command on an empty box must leave the same TextBox on display.
        phone.command();
        Thread.sleep(200);
        assertSame("an empty name is not taken", box, phone.current());
        box.setString("ACE");
        phone.command();
        phone.awaitScreen(8);
        assertSame(phone.canvas, phone.current());
        assertEquals(500, ((int[]) phone.get("scores"))[0]);
        assertEquals("ACE", ((String[]) phone.get("names"))[0]);
        phone.pauseLoop();
        // A new Phone on the same record store manager runs init again, which reads the saved
        // ranking back.
        phone = new Phone(MIDletBridge.getRecordStoreManager());
        assertEquals(500, ((int[]) phone.get("scores"))[0]);
        assertEquals("ACE", ((String[]) phone.get("names"))[0]);
    }

    @Test
    public void exitShowsTheClosingPageAndAKeyEndsTheMidlet() throws Exception {
        phone = new Phone();
        phone.menu();
        // Up from 0 wraps to 5, the exit item, which opens screen 18.
        phone.tap(Phone.UP);
        phone.tap(Phone.FIRE);
        phone.awaitScreen(18);
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // Any key on 18 ends the MIDlet; polls up to 10 s for the current MIDlet to change.
        phone.press(Phone.FIRE);
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == midlet) {
            assertTrue("the MIDlet is not destroyed", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }
}
