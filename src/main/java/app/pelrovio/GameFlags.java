package app.pelrovio;

/**
 * Plain mutable holder. A new instance starts disabled with a zero count.
 */
public class GameFlags {
    public boolean enabled = false;
    public int count = 0;
}
