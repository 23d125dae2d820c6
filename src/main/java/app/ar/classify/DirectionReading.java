/*
 * Holds one heading in degrees with an integer accuracy. The constructor and reset() set the pair
 * -1/-999, which isValid() rejects, and update() overwrites both fields. clone() gives the copy
 * kept as a last-sent reading.
 */
package app.ar.classify;

import androidx.annotation.NonNull;

public class DirectionReading implements Cloneable {
  public int accuracy;
  public double degree;

  public DirectionReading() {
    degree = -1;
    accuracy = -999;
    reset();
  }

  public final void update(double dir, int acc) {
    degree = dir;
    accuracy = acc;
  }

  public void reset() {
    degree = -1;
    accuracy = -999;
  }

  /**
   * Valid means degree in (0, 360] and accuracy in [-1, 3], so the reset pair -1/-999 fails on
   * both.
   */
  public final boolean isValid() {
    return degree > 0 && degree <= 360 && accuracy >= -1 && accuracy <= 3;
  }

  @NonNull @Override public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  @Override public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("degree=").append(degree).append(", acc=").append(accuracy);
    return sb.toString();
  }
}
