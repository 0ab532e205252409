package app.pelrovio;

/**
 * Plain mutable holder. A new instance starts disabled with a zero index.
 */
public class GameFlags {
    public boolean enabled = false;
    public int index = 0;
}
