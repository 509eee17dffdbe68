/*
 * Moves shots fired by the player or by enemies, tests them each update against enemies or the
 * player, and plays a hit effect before removal. update sets the state and render acts on it:
 * state 1 is in flight, state 2 plays the effect one frame per draw, and state 0 marks the bullet
 * finished. Kinds below 3 travel, while kinds 3 and up stay where they were placed and last a
 * single update.
 */
import javax.microedition.lcdui.Graphics;

public final class Bullet extends GameObject {

    /**
     * Holds the next effect frame drawn in state 2; render advances it.
     */
    public byte frame = 0;

    public boolean playerShot;

    /**
     * Index into BaseCanvas.hurtSprites for the state 2 effect; the constructor sets it to 0.
     */
    public byte effectIndex;

    /**
     * Angle -1 aims at the player's position at creation time, so posX and posY are set before
     * setVelocity runs. level is the damage later passed to hurtPlayer or damageEnemy. Kinds
     * outside 0 to 11 keep zero half sizes.
     */
    public Bullet(int x, int y, byte bulletKind, byte bulletLevel, int speed, int angle, boolean isPlayerShot) {
        posX = x;
        posY = y;
        playerShot = isPlayerShot;
        state = 1;
        setVelocity(angle, speed);
        level = bulletLevel;
        kind = bulletKind;
        effectIndex = 0;
        switch (kind) {
            case 0:
                halfWidth = 200;
                halfHeight = 200;
                break;
            case 1:
                halfWidth = 200;
                halfHeight = 200;
                break;
            case 2:
                halfWidth = 500;
                halfHeight = 500;
                break;
            case 3:
                halfWidth = 500;
                halfHeight = 200;
                break;
            case 4:
                halfWidth = 1400;
                halfHeight = 700;
                break;
            case 5:
                halfWidth = 1000;
                halfHeight = 1600;
                break;
            case 6:
                halfWidth = 1500;
                halfHeight = 1800;
                break;
            case 7:
                halfWidth = 1800;
                halfHeight = 1900;
                break;
            case 8:
                halfWidth = 2200;
                halfHeight = 900;
                break;
            case 9:
                halfWidth = 2600;
                halfHeight = 1300;
                break;
            case 10:
                halfWidth = 2700;
                halfHeight = 1700;
                break;
            case 11:
                halfWidth = 2600;
                halfHeight = 4600;
                break;
        }
    }

    private void setVelocity(int angle, int velocity) {
        if (angle == -1) {
            // This aims at BaseCanvas.player even for player shots.
            super.aimAt(velocity, BaseCanvas.player);
            return;
        }
        // GameData.cos and sin are scaled by 10000, so a value of 7071 with speed 300 gives 300 *
        // 7071 / 10000 = 212 after integer division.
        velocityX = (short) (velocity * GameData.cos(angle) / 10000);
        velocityY = (short) (velocity * GameData.sin(angle) / 10000);
    }

    /**
     * State 2 plays the effect chosen by effectIndex, one frame per draw, and ends the bullet
     * after its last frame.
     */
    public final void render(Graphics g, Sprite target) {
        switch (state) {
            default:
                break;
            case 1:
                target.draw(g, posX / 100, posY / 100);
                break;
            case 2:
                BaseCanvas.hurtSprites[effectIndex].drawFrame(frame++, g, posX / 100, posY / 100);
                // frame was already advanced, so the last frame drawn is frames - 1 before the
                // bullet ends.
                if (frame == BaseCanvas.hurtSprites[effectIndex].frames) {
                    state = 0;
                }
                break;
        }
    }

    public final void update() {
        if (state != 1) {
            return;
        }
        // Only kinds below 3 move; the larger kinds are tested where they spawned.
        if (kind < 3) {
            posX += velocityX;
            posY += velocityY;
        }
        // When playerShot is true the bullet is tested against enemies; when false, against the
        // player.
        if (playerShot) {
            hitEnemy();
        } else {
            hitPlayer();
        }
        // Kinds 3 and up end in the same update they are tested. This also replaces a state 2 set
        // by a hit, so they never play the hit effect.
        if (kind >= 3) {
            state = 0;
            return;
        }
        if (isOffScreen()) {
            state = 0;
        }
    }

    /**
     * The bullet switches to state 2 on any contact but damages the player only while its
     * flashTimer is 0; update ignores the return value.
     */
    private boolean hitPlayer() {
        if ((BaseCanvas.player.state == 0) || (BaseCanvas.player.state == 4)) {
            return false;
        }
        if (!collidesWith(BaseCanvas.player)) {
            return false;
        }
        state = 2;
        if (BaseCanvas.player.flashTimer == 0) {
            BaseCanvas.hurtPlayer(this.level);
        }
        return true;
    }

    /**
     * This hits at most one enemy per update, the first live one in array order. Hitting kind 7 or
     * higher sets GameData.knockback with knockbackTimer 20, which starts the knockback in
     * EnemyUnit patterns 21 and 22.
     */
    private boolean hitEnemy() {
        byte index = 0;
        for (int i = 0; i < BaseCanvas.enemies.length; i++) {
            if (BaseCanvas.enemies[i] != null) {
                // Only enemies in state 1 can be hit.
                if (BaseCanvas.enemies[i].state == 1 && collidesWith(BaseCanvas.enemies[i])) {
                    state = 2;
                    BaseCanvas.damageEnemy(BaseCanvas.enemies[i], level);
                    if (BaseCanvas.enemies[i].kind >= 7) {
                        GameData.knockback = true;
                        GameData.knockbackTimer = 20;
                    }
                    return true;
                }
                index++;
            }
            // index counts only non-null slots, so the scan stops after enemyCount occupied
            // entries.
            if (index >= BaseCanvas.enemyCount) {
                break;
            }
        }
        return false;
    }
}
