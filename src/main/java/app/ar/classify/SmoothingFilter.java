/*
 * An AngleFilter whose constructor argument is fixed at 0.995.
 */
package app.ar.classify;

public final class SmoothingFilter extends AngleFilter {

    public SmoothingFilter() {
        super(0.995d);
    }

}
