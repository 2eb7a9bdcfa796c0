package Common;

public class TEPRegAddon {
    public String name;
    public double price;
}
