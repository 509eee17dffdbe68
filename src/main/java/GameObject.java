/**
 * Holds the state shared by the game objects: position, half size, velocity, kind, state and
 * level. Positions are in hundredths of a pixel on a 17600 by 20800 field. Subclasses move by
 * adding velocity to position, and they use the bounds tests and the axis-aligned box overlap test
 * here to leave the field and to hit each other. aimAt sets a velocity toward a target, and the
 * static tables getStats and getPartLayout supply the per-kind stats and part rows that EnemyUnit
 * loads.
 */
public abstract class GameObject {

    public int posX;

    public int posY;

    /**
     * Half extents of the hit box around (posX, posY), in the same units.
     */
    public short halfWidth;
    public short halfHeight;

    public short velocityX;

    public short velocityY;

    public byte kind;

    /**
     * Subclasses use 1 while an object is active and set 0 once it is finished; hit tests skip a
     * player in state 0 or 4.
     */
    public byte state;

    public byte level;

    public int timer;

    public GameObject() {
    }

    /**
     * Leaving by the left, top or bottom needs the whole box past the edge, but the right test
     * uses the centre only. With halfWidth 1000, x 17601 is already off, while x -999 is still on.
     */
    public final boolean isOffScreen() {
        if (posX + halfWidth < 0) {
            return true;
        }
        if (posX > 17600) {
            return true;
        }
        if (posY + halfHeight < 0) {
            return true;
        }
        if (posY - halfHeight > 20800) {
            return true;
        }
        return false;
    }

    /**
     * Bits of side: 1 left, 2 top, 4 bottom, 8 right. A mask of 15 tests all four edges and a mask
     * of 1 tests only the left; each test matches the one in isOffScreen.
     */
    public final boolean isOffScreenEdges(int side) {
        if ((side & 1) == 1 && posX + halfWidth < 0) {
            return true;
        }
        if ((side >>> 1 & 1) == 1 && posY + halfHeight < 0) {
            return true;
        }
        if ((side >>> 2 & 1) == 1 && posY - halfHeight > 20800) {
            return true;
        }
        if ((side >>> 3 & 1) == 1 && posX > 17600) {
            return true;
        }
        return false;
    }

    public final boolean collidesWith(GameObject target) {
        int diffX = Math.abs(posX - target.posX);
        int diffY = Math.abs(posY - target.posY);
        int combinedHalfW = halfWidth + target.halfWidth;
        int combinedHalfH = halfHeight + target.halfHeight;
        // The test is strict, so boxes that only touch do not collide: half widths 200 and 1000 at
        // a distance of 1200 give no hit.
        if (diffX < combinedHalfW && diffY < combinedHalfH) {
            return true;
        }
        return false;
    }

    public final void aimAt(int speed, GameObject target) {
        int dx = target.posX - posX;
        int dy = target.posY - posY;
        // Within the 17600 by 20800 field the sum of squares is at most 742400000, which fits in
        // an int.
        int dist = BaseCanvas.sqrt(dx * dx + dy * dy);
        // A target at the same point gets a plain leftward velocity at full speed.
        if (dist == 0) {
            velocityX = (short) -speed;
            velocityY = 0;
            return;
        }
        // With dx 3000, dy 4000, a distance of 5000 and speed 300, the velocity is (180, 240);
        // multiplying before dividing keeps precision.
        velocityX = (short) (speed * dx / dist);
        velocityY = (short) (speed * dy / dist);
    }

    /**
     * Each row is halfWidth, halfHeight, velocityX, velocityY, level, health, then x,y offset
     * pairs, all in pixels; kinds not listed, such as 10, return null.
     */
    public static int[] getStats(byte kind) {
        int[] stat = null;
        switch (kind) {
            case 0:
            case 1:
                stat = new int[]{
                    10, 12, 5, 5, 3, 10, -2, 25
                };
                break;
            case 2:
            case 3:
                stat = new int[]{
                    15, 15, 5, 5, 3, 10, -1, 38, -15, 35
                };
                break;
            case 8:
                stat = new int[]{
                    35, 11, 4, 5, 3, 120, -4, 31, -37, 33
                };
                break;
            case 4:
                stat = new int[]{
                    20, 14, 5, 5, 3, 50, 0, 43, -28, 36
                };
                break;
            case 6:
                stat = new int[]{
                    23, 4, 5, 5, 3, 60, 3, 15, -16, 23, -8, 29
                };
                break;
            case 5:
                stat = new int[]{
                    15, 16, 5, 5, 3, 50, 5, 47, -26, 39
                };
                break;
            case 7:
                stat = new int[]{
                    39, 15, 5, 4, 4, 100, -7, 43, -34, 34
                };
                break;
            case 9:
                stat = new int[]{
                    11, 18, 4, 4, 1, 140, 17, -11, -4, -7
                };
                break;
            case 100:
                stat = new int[]{
                    9, 8, 6, 4, 3, 25, 15, 3
                };
                break;
        }

        return stat;
    }

    /**
     * Returns one three-byte row per EnemyPart; kinds not listed get a single row that starts with
     * -1.
     */
    public static byte[][] getPartLayout(byte kind) {
        byte[][] defStat = null;
        switch (kind) {
            case 0:
            case 1:
                defStat = new byte[][]{
                    {
                        4, 3, 7
                    }
                };
                break;
            case 2:
            case 3:
                defStat = new byte[][]{
                    {
                        5, 3, 7
                    }
                };
                break;
            case 8:
                defStat = new byte[][]{
                    {
                        10, 5, 7
                    }, {
                        0, 3, 9
                    }, {
                        2, 4, 10
                    }
                };
                break;
            case 4:
                defStat = new byte[][]{
                    {
                        6, 5, 7
                    }, {
                        0, 3, 6
                    }
                };
                break;
            case 5:
                defStat = new byte[][]{
                    {
                        7, 5, 7
                    }, {
                        0, 3, 6
                    }
                };
                break;
            case 7:
                defStat = new byte[][]{
                    {
                        9, 5, 7
                    }, {
                        1, 4, 6
                    }, {
                        2, 4, 10
                    }
                };
                break;
            case 9:
                defStat = new byte[][]{
                    {
                        11, 5, 7
                    }, {
                        0, 3, 9
                    }, {
                        1, 4, 6
                    }, {
                        2, 4, 10
                    }
                };
                break;
            case 6:
                defStat = new byte[][]{
                    {
                        8, 5, 7
                    }, {
                        2, 4, 10
                    }
                };
                break;
            case 100:
                defStat = new byte[][]{
                    {
                        3, 10, 7
                    }
                };
                break;
            default:
                defStat = new byte[][]{
                    {
                        -1, 0, 0
                    }
                };
                break;
        }
        return defStat;
    }

    /**
     * Returns 0, so shots start exactly at their offsets.
     */
    public static int randomOffset() {
        return 0;
    }
}
