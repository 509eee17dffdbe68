/**
 * One row of GameObject.getPartLayout: the kind, level and speed of the shots a unit fires from
 * that part.
 */
public final class EnemyPart {

    public byte kind;

    public byte level;

    // hundredths of a pixel per frame, like every other speed: the row's 6 moves a shot 6 px
    public int speed;

    public EnemyPart(byte kind, byte level, byte speed) {
        this.kind = kind;
        this.level = level;
        // Scaled here once, so a row byte of 127 becomes 12700; the int field holds what a byte
        // could not.
        this.speed = speed * 100;
    }
}
