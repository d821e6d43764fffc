package math;

import java.util.Arrays;

/** Not a colour: a 3-float vector (x, y = up, z = depth) for velocities and forces. */
public class ColorTransform {
    private final float[] data;

    public ColorTransform(float x, float y, float z) { data = new float[] {x, y, z}; }

    public ColorTransform(float v) { this(v, v, v); }

    /**
     * Returns the backing array itself, so writes to it change this vector.
     */
    public float[] getData() { return data; }

    public boolean isValid() {
        for (float f : data) if (Float.isNaN(f) || Float.isInfinite(f)) return false;
        return true;
    }

    @Override
    public String toString() {
        String s = Arrays.toString(data);
        // Arrays.toString gives "[1.0, 2.0, 3.0]"; cutting the brackets yields "(1.0, 2.0, 3.0)".
        return "(" + s.substring(1, s.length() - 1) + ")";
    }
}
