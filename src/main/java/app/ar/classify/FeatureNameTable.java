/*
 * Maps source ids 1 to 8 to short names; any other id, 0 included, comes back as its decimal text.
 */
package app.ar.classify;

/** Names of the indoor/outdoor sources by id. */
public final class FeatureNameTable {
    private static final String[] NAMES = {null, "Wf", "C", "Gm", "L", "Gs", "Ar", "Gn", "Loc"};

    public static String nameOf(int feature) {
        return contains(feature) ? NAMES[feature] : String.valueOf(feature);
    }

    public static boolean contains(int feature) {
        return feature > 0 && feature < NAMES.length;
    }
}
