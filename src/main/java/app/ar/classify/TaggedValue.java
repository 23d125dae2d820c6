package app.ar.classify;

/**
 * A named value with its geometry, e.g. one floor of a building and its height.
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
