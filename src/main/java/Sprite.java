/*
 * Draws one frame of a sprite whose frames are stacked vertically in one image, placed at a screen
 * point and shifted up and left by the sprite's clip offset. The constructor loads the image
 * through BaseCanvas and derives the frame size. drawFrame chooses a frame by number, while draw
 * chooses it from BaseCanvas.frameCounter.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    private Image image;
    private byte offsetX;
    private byte offsetY;
    public short width;
    public short height;
    public byte frames;

    public Sprite( String path, int frames, int clipX, int clipY ) {
        loadImage( path, frames, clipX, clipY );
        this.width = ( short ) this.image.getWidth();
        // Frame height is the image height split evenly; for example, a 96-pixel strip with 4
        // frames gives 24-pixel frames.
        this.height = ( short ) ( this.image.getHeight() / frames );
    }

    private void loadImage( String path, int frameCnt, int clipX, int clipY ) {
        this.image = BaseCanvas.loadImage( path );
        this.offsetX = ( byte ) clipX;
        this.offsetY = ( byte ) clipY;
        this.frames = ( byte ) frameCnt;
    }

    public final void drawFrame( int frame, Graphics g, int screenX,
                                 int screenY ) {
        // The clip is set to one frame-sized box, and the whole strip is drawn raised by frame ×
        // height, so only that frame shows. Anchor 20 is TOP | LEFT, and the clip stays set after
        // return.
        g.setClip( screenX - this.offsetX,
                screenY - this.offsetY,
                this.width,
                this.height );
        g.drawImage( this.image,
                screenX - this.offsetX,
                ( screenY - this.offsetY ) - ( frame * this.height ),
                20 );
    }

    // frames are stacked vertically; animated sprites follow the canvas tick counter
    public final void draw( Graphics g, int screenX, int screenY ) {
        g.setClip( screenX - this.offsetX,
                screenY - this.offsetY,
                this.width,
                this.height );
        switch( this.frames ) {

            default:
                // With a counter of 7 and 3 frames, 7 % 3 = 1, so the strip is raised by one frame
                // height.
                g.drawImage( this.image,
                        screenX - this.offsetX,
                        ( screenY - this.offsetY )
                        - ( ( BaseCanvas.frameCounter % this.frames ) * this.height ),
                        20 );
                break;
            case 1:
                g.drawImage( this.image,
                        screenX - this.offsetX,
                        screenY - this.offsetY,
                        20 );
        }
    }
}
