/*
 * Adds a provider string to a direction reading. reset() clears it to null, and the three-argument
 * update() sets heading, accuracy and provider together.
 */
package app.ar.classify;

public final class NaviDirectionReading extends DirectionReading {
  public String provider;

  public NaviDirectionReading() {
    super();
    reset();
  }

  public final void update(double direction, int acc, String provider) {
    super.update(direction, acc);
    this.provider = provider;
  }

  @Override public final void reset() {
    super.reset();
    provider = null;
  }
}
