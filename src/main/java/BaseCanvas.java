/*
 * Runs the game loop, maps phone keys to logical key bits, and drives the menu screens around
 * play, while holding the static arrays and counters that units, bullets and items share. A thread
 * started by resume repaints and then sleeps each pass, so each screen's draw method both reads
 * this frame's key and draws. pause stops the loop by clearing the thread field that run checks.
 * setState and enterState switch the screen number and drop held keys. The ranking is read from
 * the "rank" record store on the first init and written back by the saving screen after a name is
 * entered.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;

/**
 * The canvas under GameScreen: the loop thread, the keys, the menu screens and the state that
 * every unit shares. Screens are numbered; GameScreen.paint draws the one in screen each frame.
 */
public abstract class BaseCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * The player's unit; hurtPlayer changes its health, state and flashTimer.
     */
    public static EnemyUnit player;
    /**
     * spawnEnemy fills the first null slot, so at most 20 enemies live at once and further spawns
     * are dropped.
     */
    public static EnemyUnit[] enemies = new EnemyUnit[20];
    // the enemies' shots, filled by EnemyUnit.spawnShot and tested against the player
    public static Bullet[] enemyBullets = new Bullet[50];
    // the player's shots, filled by EnemyUnit.spawnBullet and tested against the enemies
    public static Bullet[] playerBullets = new Bullet[10];
    /**
     * Items dropped by damageEnemy; a burst while all ten slots are full drops nothing.
     */
    public static BonusItem[] items = new BonusItem[10];
    // the number of non-null slots in each array above
    public static int enemyCount;
    public static int enemyBulletCount;
    public static int playerBulletCount;
    public static int itemCount;

    public static Sprite[] hurtSprites = new Sprite[7];
    public static int[][] playerHistory = new int[6][2];
    /**
     * Counts every loop pass on every screen; the title prompt blinks on it.
     */
    public static int frameCounter;
    public static int renderWobble;
    public static byte stage;
    public static byte[][][] waves;
    public static int score;
    public static int lives;
    public static int bombTimer;
    public static int fireCooldown;
    public static int gauge;
    public static int bombs;
    public static int respawnTimer;
    /**
     * Frames on the current screen since enterState; setState alone does not reset it, so it keeps
     * counting across such switches.
     */
    public static int fsmTick;
    public static int shakeY;
    public static boolean flashing;
    public static boolean scrolling;
    public static int moveX;
    public static int moveY;
    public static int powerLevel;
    // frames between two of the player's shots
    public static int fireInterval = 4;
    /**
     * Set by the select and settings screens; hurtPlayer plays its tone only while true.
     */
    public static boolean sound;

    private static final Random generator = new Random();
    // health (types 0 and 1) or score (types 2 to 4) of a dropped item
    private static final int[] itemPoints = {10, 5, 300, 200, 100};
    // the screen each menu item opens: loading a new game, the game, ranking, settings, help, exit
    private static final byte[] menuScreens = {2, 5, 8, 13, 14, 18};

    /**
     * Number of the screen being drawn; it is 0 only until init first runs, which init uses to
     * load once.
     */
    public byte screen;
    public Font font;
    public Image backdrop;
    public Image cornerImage;
    public Image background;
    public Image overlay;
    public Image[] scrollImages = new Image[3];
    // the code of the key that went down this frame; paint clears it
    public int keyPressed;
    // one bit a logical key held down
    public int keyAction;
    public byte loadProgress;
    public boolean loaded;
    public boolean gameStarted;
    public int selection;
    public int stateTimer = 40;
    // the ranking, highest first
    public int[] scores = new int[5];
    public String[] names = {"", "", "", "", ""};

    protected GameMIDlet midlet;
    /**
     * The running loop thread; run exits once this no longer names it, so setting null stops the
     * loop after its current frame.
     */
    private Thread loop;
    /**
     * Help page shown, 0 to 2; reset to 0 whenever a menu item is chosen.
     */
    private byte page;
    /**
     * Non-null while the name TextBox is shown, so drawNameEntry builds it only once.
     */
    private TextBox nameBox;

    public BaseCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * The first call loads images and the ranking and opens screen 9; every call then starts the
     * loop if it is stopped.
     */
    public void init() {
        // screen is 0 only before the first start
        if (screen == 0) {
            backdrop = loadImage("/backdrop.png");
            cornerImage = loadImage("/corner.png");
            // Null when no ranking has been stored, which leaves empty names and zero scores.
            byte[] record = GameData.accessRecordStore(true, null, "rank");
            if (record != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                // Read in the order drawSaving writes, a name then a score five times; a short or
                // bad record stops reading and leaves the remaining slots as they were.
                try {
                    for (int i = 0; i < 5; i++) {
                        names[i] = in.readUTF();
                        scores[i] = in.readInt();
                    }
                } catch (IOException e) {
                }
            }
            enterState((byte) 9);
        }
        resume();
    }

    public void pause() {
        // Play on screen 5 moves to screen 17, so the game is picked up from there when the loop
        // runs again.
        if (screen == 5) {
            setState((byte) 17);
        }
        loop = null;
    }

    public void resume() {
        // Only one loop thread: a call while one is running does nothing.
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    public void run() {
        Thread current = Thread.currentThread();
        // Each thread runs only while it is still the one in loop, so a thread left behind by
        // pause ends even if resume has already started a new one.
        while (loop == current) {
            repaint();
            // serviceRepaints waits for paint to finish, so each pass draws one frame before the
            // counters move.
            serviceRepaints();
            ++frameCounter;
            ++fsmTick;
            try {
                // About 60 ms a frame plus drawing time; an interrupt only cuts the wait short.
                Thread.sleep(60);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Logical key numbers: 0-9 the digits, 10 star, 11 pound, 12 up, 13 down, 14 fire, 15 left,
     * 16 right, 17 the left soft key, 18 the right one; -1 for any other key.
     */
    private int keyNumber(int code) {
        // Digit keys map by their offset from KEY_NUM0, e.g. KEY_NUM5 gives 5.
        if (code >= KEY_NUM0 && code <= KEY_NUM9) {
            return code - KEY_NUM0;
        }
        switch (code) {
            case KEY_STAR:
                return 10;
            case KEY_POUND:
                return 11;
            case -6:
                return 17;
            case -7:
                return 18;
        }
        // Codes not matched above fall back to the device's game actions, so arrow keys and the
        // keys a device maps to them both count.
        switch (getGameAction(code)) {
            case UP:
                return 12;
            case DOWN:
                return 13;
            case FIRE:
                return 14;
            case LEFT:
                return 15;
            case RIGHT:
                return 16;
        }
        return -1;
    }

    protected void keyPressed(int code) {
        int key = keyNumber(code);
        if (key >= 0) {
            // Key n sets bit n; keys 0 to 18 fit in one int, e.g. fire, 14, sets 0x4000.
            keyAction |= 1 << key;
        }
        // Kept even when the code maps to no key, so the any-key screens react to every key.
        keyPressed = code;
    }

    protected void keyReleased(int code) {
        int key = keyNumber(code);
        if (key >= 0) {
            keyAction &= ~(1 << key);
        }
    }

    public boolean isKeyPressed(byte key) {
        // Held state, unlike pressed, which sees only the press made this frame.
        return (keyAction & (1 << key)) != 0;
    }

    // key went down this frame
    private boolean pressed(int key) {
        // A keyPressed of 0 means no press this frame; the code is mapped again here, so a digit
        // and an arrow that share a number both match.
        return keyPressed != 0 && keyNumber(keyPressed) == key;
    }

    // a key held across a change of screen must be pressed again
    public void setState(byte s) {
        screen = s;
        keyAction = 0;
    }

    // fsmTick counts the frames on screen s: the loop adds one after this frame, so the next
    // frame, the first that s draws, reads 0
    public void enterState(byte s) {
        setState(s);
        fsmTick = -1;
    }

    public static Image loadImage(String path) {
        // Any failure to load gives null instead of an exception.
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    public static void drawText(Graphics g, String text, int x, int y, int colour, int outlineColour, int anchor) {
        // The outline is the text drawn in outlineColour one pixel left, right, up and down, then
        // drawn over in colour.
        g.setColor(outlineColour);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(colour);
        g.drawString(text, x, y, anchor);
    }

    public static int random() {
        return generator.nextInt();
    }

    // from the smaller bound to the larger, both included, in either order
    public static int randomRange(int a, int b) {
        // random() >>> 1 clears the sign, so the remainder is never negative; e.g. randomRange(4,
        // 0) is 0 plus a value from 0 to 4.
        return Math.min(a, b) + (random() >>> 1) % (Math.abs(a - b) + 1);
    }

    // the integer square root, rounded down
    public static int sqrt(int n) {
        // Builds the root one bit at a time from 2^15 down, keeping each bit whose square still
        // fits; the long product keeps the square from overflowing. e.g. n = 10: bit 2 gives 4 ≤
        // 10, root 2; bit 1 gives 9 ≤ 10, root 3; result 3. n of 0 or below gives 0.
        int root = 0;
        for (int bit = 1 << 15; bit > 0; bit >>= 1) {
            if ((long) (root + bit) * (root + bit) <= n) {
                root += bit;
            }
        }
        return root;
    }

    // frames between two spawns of one wave entry: type 0 comes as a stream of small enemies
    public static byte lookupSpeed(int type) {
        return type == 0 ? (byte) 6 : (byte) 20;
    }

    // kind -1 is a random small kind; with no free slot the spawn is skipped
    public static void spawnEnemy(byte type, byte kind) {
        if (kind == -1) {
            kind = (byte) randomRange(0, 3);
        }
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] == null) {
                enemies[i] = new EnemyUnit(type, kind);
                enemyCount++;
                return;
            }
        }
    }

    /**
     * flashTimer is the enemy's hit flash, one frame of hurt0.png a draw. A live enemy whose
     * health runs out bursts and drops one item.
     */
    public static void damageEnemy(EnemyUnit e, int damage) {
        e.health -= damage;
        e.flashTimer = 4;
        // Only state 1 bursts, so further hits on a bursting enemy in state 4 lower its health
        // without a second drop.
        if (e.health <= 0 && e.state == 1) {
            e.state = 4;
            for (int i = 0; i < items.length; i++) {
                if (items[i] == null) {
                    // The type indexes itemPoints, e.g. type 2 gives a 300 item.
                    int type = randomRange(0, 4);
                    items[i] = new BonusItem(e.posX, e.posY, type, itemPoints[type]);
                    itemCount++;
                    return;
                }
            }
        }
    }

    /**
     * The player is hit for level: it bursts at 0 health or below, else blinks and cannot be hit
     * for 20 frames.
     */
    public static void hurtPlayer(byte level) {
        if (sound) {
            try {
                // playTone takes the note, duration in ms and volume; a failure is ignored so a
                // missing sound does not stop the hit.
                Manager.playTone(72, 100, 80);
            } catch (Exception e) {
            }
        }
        player.health -= level;
        if (player.health <= 0) {
            player.state = 4;
        } else {
            player.flashTimer = 20;
        }
    }

    // a stage is about to start
    public void resetLevel() {
        gauge = 0;
        bombs = 0;
    }

    // first frame of play
    public void resetFrame() {
        scrolling = true;
    }

    public void buildScene() {
        for (int i = 0; i < 3; i++) {
            // Names join the stage and the index, e.g. /scene10.png to /scene12.png for stage 1; a
            // missing image leaves null in its slot.
            scrollImages[i] = loadImage("/scene" + stage + i + ".png");
        }
    }

    // a cleared frame with the backdrop, a title and the soft key labels; -1 leaves one out
    private void drawPage(Graphics g, int title, int left, int right) {
        g.setColor(0);
        // Clears a 176 by 208 area and centres the backdrop on its middle, 88, 104.
        g.fillRect(0, 0, 176, 208);
        g.drawImage(backdrop, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        if (title >= 0) {
            // Strings come by index from GameData: the title at the top centre, soft key labels in
            // the bottom corners.
            drawText(g, GameData.getString(title), 88, 4, 0xffff00, 0, Graphics.TOP | Graphics.HCENTER);
        }
        if (left >= 0) {
            drawText(g, GameData.getString(left), 2, 206, 0xffffff, 0, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right >= 0) {
            drawText(g, GameData.getString(right), 174, 206, 0xffffff, 0, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    private void drawLines(Graphics g, String[] lines, int y) {
        for (int i = 0; i < lines.length; i++) {
            // Lines start at y and sit 15 px apart.
            drawText(g, lines[i], 6, y + i * 15, 0xffffff, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    // 9: sound on or off, before the title
    protected void drawSelect(Graphics g) {
        if (pressed(17) || pressed(18)) {
            // The left soft key turns sound on and the right one off; either goes on to the title.
            sound = pressed(17);
            setState((byte) 4);
        }
        drawPage(g, -1, 25, 26);
        drawText(g, GameData.getString(17), 88, 96, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER);
    }

    // 4: any key opens the menu, keeping its choice
    protected void drawTitle(Graphics g) {
        if (keyPressed != 0) {
            setState((byte) 3);
        }
        drawPage(g, -1, -1, -1);
        // The prompt shows 6 of every 10 frames.
        if (frameCounter % 10 < 6) {
            drawText(g, GameData.getString(11), 88, 170, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // 3: the main menu; 继续游戏 only while a game is in progress
    protected void drawMenu(Graphics g) {
        // Keys are handled before drawing, so the mark drawn is this frame's.
        updateMenu();
        if (pressed(14) || pressed(5) || pressed(17)) {
            page = 0;
            // selection indexes menuScreens, e.g. 0 opens screen 2 and 5 opens 18.
            setState(menuScreens[selection]);
        }
        drawPage(g, -1, 19, -1);
        int y = 40;
        for (int i = 0; i < 6; i++) {
            // A skipped item takes no row, so the rows stay 22 px apart without a gap.
            if (i != 1 || stage > 0) {
                drawText(g, GameData.getString(i), 88, y, i == selection ? 0xffff00 : 0xffffff, 0,
                        Graphics.TOP | Graphics.HCENTER);
                y += 22;
            }
        }
    }

    // up and down move the menu's mark, wrapping, past 继续游戏 while no game is in progress
    public void updateMenu() {
        // Up or 2 steps back, down or 8 steps forward.
        int step = pressed(12) || pressed(2) ? -1 : pressed(13) || pressed(8) ? 1 : 0;
        if (step != 0) {
            do {
                // Adding 6 keeps the sum positive before the remainder, e.g. 0 - 1 gives 5; the
                // loop steps over item 1 while stage is 0, so down from 0 lands on 2.
                selection = (selection + step + 6) % 6;
            } while (selection == 1 && stage == 0);
        }
    }

    // 13: settings
    protected void drawOptions(Graphics g) {
        // Fire, 5, left or right each flip sound once a press.
        if (pressed(14) || pressed(5) || pressed(15) || pressed(16)) {
            sound = !sound;
        }
        if (pressed(18)) {
            setState((byte) 3);
        }
        drawPage(g, 3, -1, 16);
        drawText(g, GameData.getString(17) + "  " + GameData.getString(sound ? 25 : 26), 88, 96, 0xffffff, 0,
                Graphics.TOP | Graphics.HCENTER);
    }

    // 14: help pages 0 to 2
    protected void drawHelp(Graphics g) {
        // Left or 4 goes back and right or 6 forward, stopping at pages 0 and 2.
        if ((pressed(15) || pressed(4)) && page > 0) {
            page--;
        }
        if ((pressed(16) || pressed(6)) && page < 2) {
            page++;
        }
        if (pressed(18)) {
            setState((byte) 3);
        }
        drawPage(g, 4, -1, 16);
        drawLines(g, GameData.helpPages[page], 26);
    }

    // 18: the closing page; any key ends the MIDlet
    protected void drawCredits(Graphics g) {
        if (keyPressed != 0) {
            // The loop is stopped before exit, so no frame is drawn after it.
            loop = null;
            midlet.exit();
        }
        drawPage(g, -1, -1, -1);
        // Page 3 of helpPages holds the closing text.
        drawLines(g, GameData.helpPages[3], 10);
        drawText(g, GameData.getString(11), 88, 204, 0xffffff, 0, Graphics.BOTTOM | Graphics.HCENTER);
    }

    // 8: the ranking
    protected void drawRank(Graphics g) {
        if (pressed(18)) {
            setState((byte) 3);
        }
        drawPage(g, 2, -1, 16);
        for (int i = 0; i < 5; i++) {
            drawText(g, (i + 1) + ". " + names[i], 20, 40 + i * 24, 0xffffff, 0, Graphics.TOP | Graphics.LEFT);
            drawText(g, String.valueOf(scores[i]), 156, 40 + i * 24, 0xffffff, 0, Graphics.TOP | Graphics.RIGHT);
        }
    }

    // 15: the score beats the fifth; the name box stays until a name is given
    protected void drawNameEntry(Graphics g) {
        if (nameBox == null) {
            // Holds up to 8 characters of any kind.
            nameBox = new TextBox(GameData.getString(21), "", 8, TextField.ANY);
            nameBox.addCommand(new Command(GameData.getString(19), Command.OK, 1));
            nameBox.setCommandListener(this);
            midlet.display.setCurrent(nameBox);
        }
    }

    public void commandAction(Command c, Displayable d) {
        String name = nameBox.getString();
        // An empty name is ignored and the box stays shown.
        if (name.length() == 0) {
            return;
        }
        // Inserts into the descending ranking: lower scores shift down a slot and the fifth falls
        // off. e.g. scores 900, 500, 300, 200, 100 and score 400: 200 moves to slot 4, 300 to 3,
        // the loop stops at i = 2 since 400 is not above 500, and 400 goes in slot 2. A tie goes
        // below the existing entry.
        int i = 4;
        for (; i > 0 && score > scores[i - 1]; i--) {
            scores[i] = scores[i - 1];
            names[i] = names[i - 1];
        }
        scores[i] = score;
        names[i] = name;
        // leave 15 first, or a frame drawn on the canvas in between would ask for the name again
        enterState((byte) 11);
        nameBox = null;
        // Puts the canvas back so paint and keys reach it again.
        midlet.display.setCurrent(this);
    }

    // 11: the ranking is written on the frame after the one that shows 请稍候...
    protected void drawSaving(Graphics g) {
        drawPage(g, -1, -1, -1);
        drawText(g, GameData.getString(18), 88, 96, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER);
        // fsmTick reads 0 on the first frame after enterState, so the write waits for the second,
        // after the waiting text has been shown.
        if (fsmTick > 0) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            try {
                for (int i = 0; i < 5; i++) {
                    out.writeUTF(names[i]);
                    out.writeInt(scores[i]);
                }
            } catch (IOException e) {
            }
            // Stored under the same name that init reads.
            GameData.accessRecordStore(false, bytes.toByteArray(), "rank");
            setState((byte) 8);
        }
    }
}
