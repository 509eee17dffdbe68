/*
 * Holds shared game constants and helpers: labels looked up by index, fixed-point sine and cosine
 * in whole degrees, saving and loading one record in a record store, per-level layouts, and help
 * pages read from text resources. The static initializer loads the help pages once, when the class
 * is first used, calling readTextLines for each resource. The trigonometry functions share
 * sinTable and fold any angle onto its first-quadrant entry. The remaining public static fields
 * are plain mutable values with starting settings.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public final class GameData {
    /**
     * Returns the LABEL entry at idx. Several entries are empty strings, and any index outside
     * 0..28 throws ArrayIndexOutOfBoundsException.
     */
    public final static String getString( int idx ) {
        return LABEL[idx];
    }
    /**
     * Each entry equals its own position, so index 0..5 maps to the same number.
     */
    static public final byte[] levelIndex = { 0, 1, 2, 3, 4, 5 };
    /**
     * getLevelMap builds layouts only for levels 1 to 3 and returns null for any other number.
     */
    public static byte stageCount = 3;
    public static byte firstStage = 1;
    public static boolean knockback = false;
    public static int knockbackTimer = 0;

    // sine of 0..90 degrees, scaled by 10000
    static private final short[] sinTable = {
            0,
            175,
            349,
            524,
            698,
            872,
            1045,
            1219,
            1392,
            1564,
            1736,
            1908,
            2079,
            2249,
            2419,
            2588,
            2756,
            2924,
            3090,
            3255,
            3420,
            3584,
            3746,
            3907,
            4067,
            4226,
            4384,
            4540,
            4695,
            4848,
            5000,
            5150,
            5299,
            5446,
            5592,
            5736,
            5878,
            6018,
            6156,
            6293,
            6428,
            6561,
            6691,
            6820,
            6947,
            7071,
            7193,
            7314,
            7431,
            7547,
            7660,
            7771,
            7880,
            7986,
            8090,
            8192,
            8290,
            8387,
            8480,
            8572,
            8660,
            8746,
            8829,
            8910,
            8988,
            9063,
            9135,
            9205,
            9272,
            9336,
            9397,
            9455,
            9511,
            9563,
            9612,
            9659,
            9703,
            9744,
            9781,
            9816,
            9848,
            9877,
            9902,
            9925,
            9945,
            9962,
            9976,
            9986,
            9994,
            9998,
            10000
    };

    /**
     * Returns sin(direction) × 10000 as a short, taking whole degrees of any sign. The table holds
     * 91 entries, so its index is the angle from 0 to 90. Angles above 360 are reduced mod 360,
     * and 360 itself is kept. That value falls to the last branch, where 360 - 360 reads entry 0.
     */
    public static final short sin( int direction ) {
        if( direction > 360 ) {
            direction %= 360;
        }
        // Negative angles land in 1..360. For example, -30 gives 360 - 30 = 330, and -360 gives
        // 360 - 0 = 360.
        if( direction < 0 ) {
            direction = 360 - ( -direction % 360 );
        }
        // Each quadrant mirrors onto the table. For example, 150 reads entry 30 (5000), 200 reads
        // entry 20 negated (-3420), and 330 reads entry 30 negated (-5000).
        if( direction < 180 ) {
            if( direction < 90 ) {
                return sinTable[direction];
            }
            return sinTable[180 - direction];
        }
        if( direction < 270 ) {
            return ( short ) -sinTable[direction - 180];
        }
        return ( short ) -sinTable[360 - direction];
    }

    /**
     * Applies the same angle reduction as sin, then folds cos(d) = sin(90 - d) into the table. For
     * example, 0 reads entry 90 (10000), 120 gives entry 30 negated (-5000), 180 takes the 270 - d
     * branch for -10000, and 300 reads entry 30 (5000).
     */
    static public final short cos( int direction ) {
        if( direction > 360 ) {
            direction %= 360;
        }
        if( direction < 0 ) {
            direction = 360 - ( -direction % 360 );
        }
        if( direction < 180 ) {
            if( direction < 90 ) {
                return sinTable[90 - direction];
            }
            return ( short ) -sinTable[direction - 90];
        }
        if( direction < 270 ) {
            return ( short ) -sinTable[270 - direction];
        }
        return sinTable[direction - 270];
    }

    // true reads the first record, false replaces the store with buf
    static public final byte[] accessRecordStore( boolean fromStoreToMemory, byte[] buf, String name ) {
        // In read mode, returns the bytes of record 1, or null when the store is empty or any step
        // fails. In write mode, returns null on every path.
        RecordStore recordStore = null;
        byte[] returnBuf = null;
        // A write needs data, so a null buf in write mode returns at once without touching any
        // store.
        if( buf == null && fromStoreToMemory == false ) {
            return null;
        }
        // Deleting first means the reopened store is new and empty, so the write goes through
        // addRecord and becomes the only record. A failed delete, such as for a store that does
        // not exist yet, is ignored.
        if( !fromStoreToMemory ) {
            try {
                RecordStore.deleteRecordStore( name );
            }
            catch( Exception e ) {
            }
        }
        try {
            // Because the create flag is true, reading an absent store creates an empty one and
            // yields null instead of failing.
            recordStore = RecordStore.openRecordStore( name, true );
            if( recordStore.getNumRecords() == 0 ) {
                if( !fromStoreToMemory ) {
                    recordStore.addRecord( buf, 0, buf.length );
                }
            }
            else if( fromStoreToMemory ) {
                // Record ids in a record store start at 1, so this reads the first record ever
                // added.
                returnBuf = recordStore.getRecord( 1 );
            }
            else {
                // This branch runs only if the delete did not leave the store empty; the first
                // record is then overwritten in place.
                recordStore.setRecord( 1, buf, 0, buf.length );
            }
        }
        catch( Exception e ) {
        }
        finally {
            // Closing in finally releases the store on every path. Close errors are dropped like
            // all errors above, so a caller sees only a null result.
            if( recordStore != null ) {
                try {
                    recordStore.closeRecordStore();
                }
                catch( Exception e ) {
                }
            }
        }
        return returnBuf;
    }

    // reads a two-byte-char text resource: skips the leading mark, splits lines at "\r\n" until the stream ends
    private static String[] readTextLines( String resourceName ) {
        // Fixed buffers hold 30 lines of up to 40 characters each. Writing past either bound
        // throws and, like end of stream, lands in the catch below, which keeps the lines counted
        // so far.
        char[][] array = new char[30][40];
        int charIdx = 0;
        int linesCnt = 0;
        int[] charsEachLine = new int[30];
        // Resources are looked up through the Object class; the callers here pass names that start
        // with a slash.
        Class cls = new Object().getClass();
        InputStream is = cls.getResourceAsStream( resourceName );
        DataInputStream dis = new DataInputStream( is );
        try {
            // readChar consumes two bytes, high byte first, so this drops the first two-byte
            // character before the text.
            dis.readChar();
        }
        catch( IOException ioe ) {
        }
        try {
            char chr;
            // The loop has no exit of its own. At end of stream readChar throws EOFException,
            // which ends reading through the catch.
            while( true ) {
                chr = dis.readChar();
                // A carriage return closes the current line, and the following character, the line
                // feed, is read and dropped. Only lines ended this way are counted, so any text
                // after the last CR LF pair is not returned.
                if( chr == '\r' ) {
                    charsEachLine[linesCnt] = charIdx;
                    ++linesCnt;
                    charIdx = 0;
                    dis.readChar();
                    continue;
                }
                array[linesCnt][charIdx] = chr;
                charIdx++;
            }
        }
        catch( Exception ex ) {
            try {
                dis.close();
            }
            catch( IOException ioe ) {
            }
            // Each line becomes a string of exactly its recorded length. For a body of a, b, CR,
            // LF, linesCnt is 1 and the result is {"ab"}.
            String[] returnArray = new String[linesCnt];
            for( int i = 0; i < linesCnt; ++i ) {
                returnArray[i] = String.valueOf( array[i],
                        0,
                        charsEachLine[i] );
            }
            return returnArray;
        }
    }

    /**
     * Builds fresh arrays on every call, so a caller may change them without affecting later
     * calls. Each element pairs a one-value header with a three-value body. Level 1 has 5
     * elements, level 2 has 7 and level 3 has 8. In each level only the last element has header
     * 20; every earlier one has header 10.
     */
    static public final byte[][][] getLevelMap( int level ) {
        byte[][][] rootMap = null;
        switch( level ) {
            case 1:
                rootMap = new byte[][][] { { { ( byte ) 10 }, {
                        ( byte ) 0, ( byte ) 15, ( byte ) -1
                } },
                                           { { ( byte ) 10 }, {
                                                   ( byte ) 10, ( byte ) 1, ( byte ) 4
                                           } },
                                           { { ( byte ) 10 }, {
                                                   ( byte ) 0, ( byte ) 15, ( byte ) -1
                                           } },
                                           { { ( byte ) 10 }, {
                                                   ( byte ) 10, ( byte ) 1, ( byte ) 4
                                           } },
                                           { { ( byte ) 20 }, {
                                                   ( byte ) 21, ( byte ) 1, ( byte ) 7
                                           } }
                };
                break;
            case 2:
                rootMap = new byte[][][] { { { ( byte ) 10 }, {
                        ( byte ) 0, ( byte ) 15, ( byte ) -1
                } },
                                           { { ( byte ) 10 }, {
                                                   ( byte ) 10, ( byte ) 1, ( byte ) 5
                                           } },
                                           { { ( byte ) 10 }, {
                                                   ( byte ) 0, ( byte ) 15, ( byte ) -1
                                           } },
                                           { { ( byte ) 10 }, {
                                                   ( byte ) 10, ( byte ) 1, ( byte ) 4
                                           } },
                                           { { ( byte ) 10 }, {
                                                   ( byte ) 0, ( byte ) 6, ( byte ) -1
                                           } },
                                           { { ( byte ) 10 }, {
                                                   ( byte ) 10, ( byte ) 1, ( byte ) 5
                                           } },
                                           { { ( byte ) 20 }, {
                                                   ( byte ) 22, ( byte ) 1, ( byte ) 8
                                           } }
                };
                break;
            case 3:
                rootMap = new byte[][][] { { { ( byte ) 10 }, {
                        ( byte ) 0, ( byte ) 15, ( byte ) -1
                } },
                                           { { ( byte ) 10 }, {
                                                   ( byte ) 10, ( byte ) 1, ( byte ) 6
                                           } },
                                           { { ( byte ) 10 }, {
                                                   ( byte ) 0, ( byte ) 15, ( byte ) -1
                                           } },
                                           { { ( byte ) 10 }, {
                                                   ( byte ) 10, ( byte ) 1, ( byte ) 5
                                           } },
                                           { { ( byte ) 10 }, {
                                                   ( byte ) 0, ( byte ) 15, ( byte ) -1
                                           } },
                                           { { ( byte ) 10 }, {
                                                   ( byte ) 10, ( byte ) 1, ( byte ) 6
                                           } },
                                           { { ( byte ) 10 }, {
                                                   ( byte ) 0, ( byte ) 5, ( byte ) -1
                                           } },
                                           { { ( byte ) 20 }, {
                                                   ( byte ) 23, ( byte ) 1, ( byte ) 9
                                           } }
                };
                break;

        }
        return rootMap;
    }

    /**
     * Set once by the static block below, with one line array per resource, in order from help0 to
     * help3.
     */
    public static String[][] helpPages;
    /**
     * Three rows of seven values each.
     */
    static public final short[][] layerTable = { { 1,
                                                   0,
                                                   1,
                                                   101,
                                                   3,
                                                   103,
                                                   4 }, { 1,
                                                          0,
                                                          1,
                                                          0,
                                                          3,
                                                          0,
                                                          4 }, { 0,
                                                                 0,
                                                                 1,
                                                                 103,
                                                                 2,
                                                                 109,
                                                                 3 }
    };

    static {
        // Runs once at class initialization. Static initializers run in textual order, so LABEL is
        // assigned after this block; readTextLines does not depend on it.
        helpPages = new String[][] { readTextLines( "/help0.txt" ),
                                     readTextLines( "/help1.txt" ),
                                     readTextLines( "/help2.txt" ),
                                     readTextLines( "/help3.txt" ) };
    }

    /**
     * Read through getString. The empty strings keep later labels at fixed positions, such as
     * index 11 and index 15.
     */
    private static final String[] LABEL = { "新游戏",
                                            "继续游戏",
                                            "排行榜",
                                            "游戏设置",
                                            "帮助说明",
                                            "退出",
                                            "",
                                            "",
                                            "",
                                            "",
                                            "",
                                            "按任意键继续",
                                            "",
                                            "",
                                            "",
                                            "通关",
                                            "返回",
                                            "声音",
                                            "请稍候...",
                                            "确定",
                                            "胜利",
                                            "请输入姓名",
                                            "",
                                            "",
                                            "",
                                            "开",
                                            "关",
                                            "",
                                            "" };
}
