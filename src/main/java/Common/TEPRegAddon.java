/*
 * An add-on copied from a catalogue package's code, title and price.
 */
package Common;

public class TEPRegAddon {
    public String code;
    public String name;
    public double price;
}
