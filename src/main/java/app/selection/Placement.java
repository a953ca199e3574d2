/*
 * Holds a mode, an x/y position and a width as mutable values; the fields are public, so they can
 * be read or written with or without the accessors.
 */
package app.selection;

public class Placement {
    public int getMode() {
        return mode;
    }

    public float getWidth() {
        return width;
    }

    public float getPosX() {
        return posX;
    }

    public float getPosY() {
        return posY;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setPosX(float posX) {
        this.posX = posX;
    }

    public void setPosY(float posY) {
        this.posY = posY;
    }

    public int mode;
    public float posX;
    public float posY;
    public float width;
}
