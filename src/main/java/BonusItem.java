/*
 * Runs pickups that move only while BaseCanvas.scrolling is set, bounce off the playfield edges a
 * limited number of times, and end past the edges named in edgeMask. update moves and bounces the
 * item, then calls collectIfPlayerHit, which adds points to health or score on contact. Score
 * pickups then enter state 2, where render draws the points as text for 10 updates. Positions are
 * in hundredths of a pixel.
 */
import javax.microedition.lcdui.Graphics;

public final class BonusItem extends GameObject {
    /**
     * Goes to health for types 0 and 1 and to score for types 2 to 4; state 2 also draws it as
     * text.
     */
    public int points;
    
    /**
     * Counts the remaining edge bounces in state 1; in state 2 the same field counts down the 10
     * updates that the points text stays.
     */
    public byte bounces = 0;

    /**
     * Bit mask for isOffScreenEdges: 1 left, 2 top, 4 bottom, 8 right.
     */
    public int edgeMask;

    /**
     * Types other than 0 to 4 head toward the centre horizontally (8800 is half of 17600) and
     * bounce off edges up to 6 times. Their edgeMask of 15 tests every edge, so any edge
     * removes them. Types 0 to 4 drift left at 200 without bouncing, and with mask 1 they leave
     * only by the left edge.
     */
    public BonusItem(int x, int y, int type, int extraPoints) {
        this.posX = x;
        this.posY = y;
        this.edgeMask = 15;
        this.state = 1;
        this.velocityX = x > 8800 ? (short) -300 : (short) 300;
        // An even random value sends the item up, and any other value sends it down.
        this.velocityY = BaseCanvas.random() % 2 == 0 ? (short) -300 : (short) 300;
        this.bounces = 6;
        this.points = extraPoints;
        this.kind = (byte) type;
        // Types outside 0 to 4 keep halfWidth and halfHeight at 0, so only the player's own box
        // decides a hit.
        switch (type) {
            case 0:
                halfWidth = 1400;
                halfHeight = 1200;
                this.velocityX = -200;
                this.velocityY = 0;
                this.bounces = 0;
                this.edgeMask = 1;
                break;
            case 1:
                halfWidth = 800;
                halfHeight = 700;
                this.velocityX = -200;
                this.velocityY = 0;
                this.bounces = 0;
                this.edgeMask = 1;
                break;
            case 4:
                halfWidth = 600;
                halfHeight = 700;
                this.velocityX = -200;
                this.velocityY = 0;
                this.bounces = 0;
                this.edgeMask = 1;
                break;
            case 3:
                halfWidth = 600;
                halfHeight = 900;
                this.velocityX = -200;
                this.velocityY = 0;
                this.bounces = 0;
                this.edgeMask = 1;
                break;
            case 2:
                halfWidth = 600;
                halfHeight = 1200;
                this.velocityX = -200;
                this.velocityY = 0;
                this.bounces = 0;
                this.edgeMask = 1;
                break;
        }

    }

    public final void render(Graphics g, Sprite target) {
        if (this.state == 2) {
            // The clip is 36 by 18 pixels from the item's top edge, which bounds the text.
            g.setClip(this.posX / 100, (this.posY - this.halfHeight) / 100, 36, 18);
            BaseCanvas.drawText(g, String.valueOf(this.points), this.posX / 100, (this.posY - this.halfHeight) / 100, 16777215, 8947848, 20);
            return;
        }
        target.draw(g, this.posX / 100, this.posY / 100);
    }

    public final void update() {
        // In state 2 the item neither moves nor collides, and it ends once the countdown started
        // at 10 reaches 0.
        if (this.state == 2) {
            bounces--;
            if (this.bounces == 0) {
                this.state = 0;
            }
            return;
        }
        if (BaseCanvas.scrolling) {
            this.posX += this.velocityX;
            this.posY += this.velocityY;
        }
        // Each edge is tested separately, so a corner can use two bounces in one update. Because
        // of abs, an item still past an edge on the next update keeps its inward direction but
        // spends another bounce. The vertical limits use fixed margins of 2000 and 1000 instead of
        // halfHeight.
        if (this.bounces > 0) {
            if (this.posX - this.halfWidth <= 0) {
                this.velocityX = (short) Math.abs(this.velocityX);
                this.bounces = (byte) (this.bounces - 1);
            }
            if (this.posX + this.halfWidth >= 17600) {
                this.velocityX = (short) (-Math.abs(this.velocityX));
                this.bounces = (byte) (this.bounces - 1);
            }
            if (this.posY - 2 * 1000 <= 0) {
                this.velocityY = (short) Math.abs(this.velocityY);
                this.bounces = (byte) (this.bounces - 1);
            }
            if (this.posY + 1 * 1000 >= 20800) {
                this.velocityY = (short) (-Math.abs(this.velocityY));
                this.bounces = (byte) (this.bounces - 1);
            }
        }
        // Kinds 2 to 4 switch to the points display; every other kind ends at once.
        if (collectIfPlayerHit()) {
            if ((this.kind != 2) && (this.kind != 4) && (this.kind != 3)) {
                this.state = 0;
            } else {
                this.state = 2;
                this.bounces = 10;
            }
        }
        // This runs after collection, so a pickup collected while already past an allowed edge
        // ends without showing its points.
        if (isOffScreenEdges(this.edgeMask)) {
            this.state = 0;
        }
    }

    private boolean collectIfPlayerHit() {
        if ((BaseCanvas.player.state == 0) || (BaseCanvas.player.state == 4)) {
            return false;
        }
        if (!collidesWith(BaseCanvas.player)) {
            return false;
        }
        switch (kind) {
            case 0:
            case 1:
                BaseCanvas.player.health += this.points;
                // Example: health 20 plus points 10 gives 30, which is capped to 25.
                if (BaseCanvas.player.health > 25) {
                    BaseCanvas.player.health = 25;
                }
                break;
            case 2:
            case 3:
            case 4:
                BaseCanvas.score += this.points;
                break;
        }
        return true;
    }
}
