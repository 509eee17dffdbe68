/*
 * Calls the game's rule methods directly on a stage-1 game whose loop is paused. The tests cover
 * ranged random numbers, integer square root, enemy spawning, damage and bursting, player hits,
 * items, enemy shot speed and the ranking insert. One Phone serves every test: start brings the
 * player to state 2 and freezes the loop, and clear resets enemies, items, shots, score and player
 * health before each test, so tests do not depend on their order.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the jobs rest on, called in a game that runs in MicroEmulator, stage 1 started, with
 * its loop stopped so that nothing else moves.
 */
public class RulesTest {
    /**
     * Static so the emulator starts only once for the class, and every test changes the same
     * running game.
     */
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = new Phone();
        phone.startGame();
        // Waits for the player to reach state 2, the same value clear restores, before the loop is
        // frozen.
        Phone.await(phone.player(), "state", 2);
        phone.pauseLoop();
    }

    @Before
    public void clear() throws Exception {
        // Empties the game's own arrays in place, then zeroes their counts to match.
        Object[][] arrays = {(Object[]) phone.get("enemies"), (Object[]) phone.get("items"), (Object[]) phone.get("enemyBullets")};
        for (int i = 0; i < arrays.length; i++) {
            for (int j = 0; j < arrays[i].length; j++) {
                arrays[i][j] = null;
            }
        }
        phone.set("enemyCount", new Integer(0));
        phone.set("itemCount", new Integer(0));
        phone.set("enemyBulletCount", new Integer(0));
        phone.set("score", new Integer(0));
        // Short and Byte are needed because Field.set does not narrow an Integer into a short or
        // byte field.
        Phone.setField(phone.player(), "health", new Short((short) 25));
        Phone.setField(phone.player(), "state", new Byte((byte) 2));
    }

    private static int call(String name, int a, int b) throws Exception {
        // The result is cast to Integer, so only int-returning methods can be called through this
        // helper.
        return ((Integer) phone.call(name, new Object[] {new Integer(a), new Integer(b)})).intValue();
    }

    private static Object spawn(int type, int kind) throws Exception {
        phone.call("spawnEnemy", new Object[] {new Byte((byte) type), new Byte((byte) kind)});
        // Reads the slot at enemyCount - 1 as the enemy just made.
        return ((Object[]) phone.get("enemies"))[phone.num("enemyCount") - 1];
    }

    @Test
    public void randomRangeStaysWithinBoundsGivenInEitherOrderAndReachesBoth() throws Exception {
        boolean low = false;
        boolean high = false;
        // Each end has a (20/21)^2000 chance, about e^-98, of never appearing in 2000 draws over
        // the 21 values 45 to 65.
        for (int i = 0; i < 2000; i++) {
            // The bounds are given high first, to check that either order works.
            int value = call("randomRange", 65, 45);
            assertTrue(value + " within 45 to 65", value >= 45 && value <= 65);
            low |= value == 45;
            high |= value == 65;
        }
        assertTrue(low && high);
        assertEquals(-3, call("randomRange", -3, -3));
    }

    @Test
    public void sqrtRoundsDown() throws Exception {
        // For Integer.MAX_VALUE: 46340² = 2147395600 fits, while 46341² = 2147488281 exceeds
        // 2147483647, so the floor is 46340.
        int[][] cases = {{0, 0}, {1, 1}, {24, 4}, {25, 5}, {26, 5}, {250000, 500}, {Integer.MAX_VALUE, 46340}};
        for (int i = 0; i < cases.length; i++) {
            assertEquals("sqrt " + cases[i][0], cases[i][1],
                    ((Integer) phone.call("sqrt", new Object[] {new Integer(cases[i][0])})).intValue());
        }
    }

    @Test
    public void spawnEnemyPicksASmallKindForMinusOneAndIsSkippedWhenNoSlotIsFree() throws Exception {
        Object[] enemies = (Object[]) phone.get("enemies");
        for (int i = 0; i < enemies.length; i++) {
            // Fills every slot with kind -1 spawns, each of which must land on a kind from 0 to 3.
            int kind = Phone.num(spawn(0, -1), "kind");
            assertTrue("kind " + kind, kind >= 0 && kind <= 3);
        }
        assertEquals(enemies.length, phone.num("enemyCount"));
        // Once every slot is taken, a further spawn must leave the count unchanged.
        phone.call("spawnEnemy", new Object[] {new Byte((byte) 10), new Byte((byte) 4)});
        assertEquals(enemies.length, phone.num("enemyCount"));
    }

    @Test
    public void damageFlashesThenBurstsOnceDroppingOneItemWithItsPoints() throws Exception {
        // A type 10, kind 4 enemy starts with 50 health, as the first hit of 10 leaving 40 shows.
        Object enemy = spawn(10, 4);
        phone.call("damageEnemy", new Object[] {enemy, new Integer(10)});
        assertEquals(40, Phone.num(enemy, "health"));
        assertEquals("hit flash: the four frames of hurt0.png", 4, Phone.num(enemy, "flashTimer"));
        assertEquals(1, Phone.num(enemy, "state"));
        assertEquals(0, phone.num("itemCount"));
        // 40 more damage brings health to 0 and state to 4. The third hit checks that a bursting
        // enemy adds no second item.
        phone.call("damageEnemy", new Object[] {enemy, new Integer(40)});
        assertEquals(4, Phone.num(enemy, "state"));
        phone.call("damageEnemy", new Object[] {enemy, new Integer(10)});
        assertEquals("a bursting enemy drops no more", 1, phone.num("itemCount"));
        Object item = ((Object[]) phone.get("items"))[0];
        // Points are indexed by item kind, so a kind 2 item must carry 300.
        int[] points = {10, 5, 300, 200, 100};
        assertEquals(points[Phone.num(item, "kind")], Phone.num(item, "points"));
        assertEquals(Phone.num(enemy, "posX"), Phone.num(item, "posX"));
    }

    @Test
    public void aHitPlayerBlinksAndBurstsAtZeroHealth() throws Exception {
        Object player = phone.player();
        // Health 25 minus 3 leaves 22.
        phone.call("hurtPlayer", new Object[] {new Byte((byte) 3)});
        assertEquals(22, Phone.num(player, "health"));
        assertEquals(20, Phone.num(player, "flashTimer"));
        assertEquals(2, Phone.num(player, "state"));
        // flashTimer is cleared so that a 0 after the next hit can come only from the burst. 22
        // damage takes health from 22 to 0.
        Phone.setField(player, "flashTimer", new Byte((byte) 0));
        phone.call("hurtPlayer", new Object[] {new Byte((byte) 22)});
        assertEquals(4, Phone.num(player, "state"));
        assertEquals("a burst is not a blink", 0, Phone.num(player, "flashTimer"));
    }

    @Test
    public void itemsHealUpToTwentyFiveOrAddScore() throws Exception {
        Object player = phone.player();
        // Health 20 plus a kind 0 item worth 10 is capped at 25. The items are placed at the
        // player's own position.
        Phone.setField(player, "health", new Short((short) 20));
        int x = Phone.num(player, "posX");
        int y = Phone.num(player, "posY");
        Class[] types = {int.class, int.class, int.class, int.class};
        Object heal = phone.make("BonusItem", types, new Object[] {new Integer(x), new Integer(y), new Integer(0), new Integer(10)});
        heal.getClass().getMethod("update", new Class[0]).invoke(heal, new Object[0]);
        assertEquals(25, Phone.num(player, "health"));
        assertEquals("a health item vanishes", 0, Phone.num(heal, "state"));
        // A kind 2 item of 300 adds to a score that clear set to 0.
        Object coin = phone.make("BonusItem", types, new Object[] {new Integer(x), new Integer(y), new Integer(2), new Integer(300)});
        coin.getClass().getMethod("update", new Class[0]).invoke(coin, new Object[0]);
        assertEquals(300, phone.num("score"));
        assertEquals("a score item shows its points", 2, Phone.num(coin, "state"));
    }

    @Test
    public void aUnitsShotsTakeTheirPartsSpeedInHundredthsOfAPixel() throws Exception {
        // kind 4's second part row is {0, 3, 6}: kind 0 shots of level 3 at 6 px a frame
        Object unit = spawn(10, 4);
        // phase is set to 12 before a single update, which must fire the part's three shots.
        Phone.setField(unit, "phase", new Short((short) 12));
        unit.getClass().getMethod("update", new Class[0]).invoke(unit, new Object[0]);
        Object[] shots = (Object[]) phone.get("enemyBullets");
        int spread = 0;
        for (int i = 0; i < shots.length; i++) {
            if (shots[i] != null && Phone.num(shots[i], "kind") == 0) {
                assertEquals(3, Phone.num(shots[i], "level"));
                int vx = Phone.num(shots[i], "velocityX");
                int vy = Phone.num(shots[i], "velocityY");
                // Speeds are in hundredths of a pixel, so 6 px a frame is 600 and vx² + vy² is
                // close to 360000. Adding 5000 before dividing by 10000 rounds the result to 36,
                // tolerating rounding in the direction.
                assertEquals(36, (vx * vx + vy * vy + 5000) / 10000);
                assertTrue("flies left", vx < 0);
                spread++;
            }
        }
        assertEquals(3, spread);
    }

    @Test
    public void aNameTakesItsPlaceInTheRankingAndTheLowerOnesMoveDown() throws Exception {
        int[] scores = (int[]) phone.get("scores");
        String[] names = (String[]) phone.get("names");
        for (int i = 0; i < 5; i++) {
            // The ranking becomes 900, 700, 500, 300, 100. A score of 600 goes between 700 and
            // 500, and 100 drops off.
            scores[i] = 900 - 200 * i;
            names[i] = "P" + i;
        }
        phone.set("score", new Integer(600));
        // Opens the name box with a null argument. Its first command then confirms the name, which
        // must lead to screen 11.
        phone.call("drawNameEntry", new Object[] {null});
        phone.textBox().setString("NEW");
        phone.command();
        assertEquals(11, phone.num("screen"));
        int[] expected = {900, 700, 600, 500, 300};
        String[] order = {"P0", "P1", "NEW", "P2", "P3"};
        for (int i = 0; i < 5; i++) {
            assertEquals(expected[i], scores[i]);
            assertEquals(order[i], names[i]);
        }
        // The name box reference is dropped once the name is taken.
        assertNull(Phone.field(phone.canvas, "nameBox"));
    }
}
