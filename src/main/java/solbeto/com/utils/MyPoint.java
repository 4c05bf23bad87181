package solbeto.com.utils;

/**
 * A point of the page-curl geometry.
 */
public class MyPoint {
    public float x;
    public float y;

    /**
     * Fields are public and mutable; the no-argument form starts at 0,0.
     */
    public MyPoint() {
    }

    public MyPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
