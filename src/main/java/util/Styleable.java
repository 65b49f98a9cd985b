package util;

/**
 * Attribute sets for obtainStyledAttributes. CustomAnalogClock_drop reads no attribute, so its set
 * is empty.
 */
public abstract class Styleable {
    public static final int[] CustomAnalogClock = {};
}
