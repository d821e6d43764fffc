/*
 * Holds a float rectangle as mutable fields that callers read and set one by one, and tests points
 * against it.
 */
package rs.lib.mp.pixi;

/** A plain rectangle: top-left corner and size. */
public class Rectangle {
    private float x, y, width, height;

    public Rectangle() {
    }

    public Rectangle(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public float getX() { return x; }
    public void setX(float x) { this.x = x; }
    public float getY() { return y; }
    public void setY(float y) { this.y = y; }
    public float getWidth() { return width; }
    public void setWidth(float width) { this.width = width; }
    public float getHeight() { return height; }
    public void setHeight(float height) { this.height = height; }

    /**
     * Left and top edges count as inside, right and bottom do not. For [0, 0, 10, 10], (0, 0) is
     * inside and (10, 5) is outside. A zero or negative width or height contains no point.
     */
    public boolean contains(float px, float py) {
        return px >= x && py >= y && px < x + width && py < y + height;
    }

    @Override
    public String toString() {
        return "[" + x + ", " + y + ", " + width + ", " + height + "]";
    }
}
