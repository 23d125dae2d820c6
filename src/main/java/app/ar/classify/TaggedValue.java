package app.ar.classify;

/**
 * A named value with its geometry fields, one line of a building's floor grid.
 */
public final class TaggedValue {
    public String name;
    public double value;
    public String[] geo;

    public TaggedValue(String name, double value, String[] geo) {
        this.name = name;
        this.value = value;
        this.geo = geo;
    }
}
