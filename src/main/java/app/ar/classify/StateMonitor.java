/*
 * Classifies motion from accelerometer and gyroscope samples into a still flag and an in-car
 * stability flag. update() accepts a sample at most every 100 ms into a 10-sample and a 30-sample
 * sliding window. At most once per 1000 ms it scores the full windows: a linear score on variance
 * features decides still, and a logistic score on normalised features decides stable. The stable
 * streak and the still flag go to ObjectStore; losing stability clears inCar and the sample
 * history, and a gap over 5000 ms resets everything.
 */
package app.ar.classify;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public final class StateMonitor {

  /**
   * Weights for the 12 still features, including the group sums at slots 3, 7 and 11.
   */
  private static final double[] stillCoefs   = {128.25942393, 134.77741269, -21.55478117, 241.48205545, 
                                                0.52307293, 0.34320546, 0.75314693, 1.61942532, 3.11837627, 
                                                39.81258537, 4.54218312, 47.47314475};
  /**
   * Added to the still dot product; a result below 0 means still.
   */
  private static final double A = -1.15591241;
  /**
   * Weights for the 13 normalised in-car features; B is added before the logistic function.
   */
  private static final double[] inCarCoefs   = {2.304613, -16.653759, -1.096354, -6.240498, -12.163938, 
                                                -27.173078, -27.19915, 1.174531, -0.802031, 2.395518, 
                                                -9.540529, -21.041634, 0.964554};
  private static final double B = 4.12197986;
  /**
   * Per-feature bounds: each in-car feature is clipped to [min, max] and mapped to 0..1.
   */
  private static final double[] featureMax   = {1.00000000, 12.686369, 10.599328, 9.358655, 3.739806, 
                                               2.515989, 2.194263, 47.269241, 31.744462, 21.306826, 
                                               29.485673, 8.247526, 84.080218};
  private static final double[] featureMin   = {0.15141000, 0.001796, 0.001503, 0.001034, 0.000133, 
                                               0.000098, 0.000067, 0.000049, 0.000007, 0.000000, 
                                               0.004814, 0.000348, 0.000092};

  // acceleration and gyroscope sliding window
  private SlidingWindow shortWindow = new SlidingWindow(10);
  // longer acceleration and gyroscope sliding window
  private SlidingWindow longWindow  = new SlidingWindow(30);

  SampleBuffer history = new SampleBuffer();

  /**
   * True when the in-car score exceeds 0.5; stableCount counts consecutive stable checks, capped
   * at 10000.
   */
  boolean                stable        = false;
  private boolean                still         = false;
  private int                    stableCount   = 0;
  boolean                inCar         = false;

  /**
   * Feature buffers reused on every check to avoid allocation.
   */
  private double[]       stillFeatures = new double[12];
  private double[]       inCarFeatures = new double[13];
  private double[]       tmpVec        = new double[3];

  /**
   * Set to MAX_VALUE on reset and on each accepted sample; with stable gating isStationary() needs
   * it to be exactly 0.
   */
  private double         bestDelta;

  private long           lastUpdate    = 0L;
  private long           lastCheck     = 0L;

  public final void reset() {
    if (Logger.isDebugEnabled()) {
      Logger.log(Log.DEBUG, "StateMonitor", "reset()", null);
    }
    this.shortWindow.clear();
    this.longWindow.clear();
    this.history.clear();
    this.lastCheck = 0;
    this.lastUpdate = 0;
    this.stable = false;
    this.still = false;
    this.stableCount = 0;
    this.inCar = false;
    this.bestDelta = Double.MAX_VALUE;
  }

  public final boolean isStationary() {
    return Config.options.isStableGated() ? (bestDelta == 0.0 && still) : still;
  }

  /**
   * The 5000 ms gap reset runs before the 100 ms throttle, so a late sample restarts the windows
   * and is still pushed as the first sample.
   */
  public final void update(long currentTime, double[] accel, double[] gyro) {
    if (lastUpdate != 0L && currentTime - lastUpdate > 5000L) {
      if (Logger.isDebugEnabled())
        Logger.log(Log.DEBUG, "StateMonitor", "sensor deltaT is " + (currentTime - lastUpdate) + ".", null);
      reset();
    }
    if (lastUpdate != 0L && currentTime - lastUpdate < 100L) {// 100ms
      return; 
    }

    shortWindow.push(accel, gyro);
    longWindow.push(accel, gyro);
    bestDelta = Double.MAX_VALUE;
    lastUpdate = currentTime;

    if (currentTime - lastCheck < 1000L)
      return; // 1000ms
    lastCheck = currentTime;

    // A window that is not full scores 0, which reads as neither still (needs < 0) nor stable
    // (needs > 0.5).
    double stillness = shortWindow.isFull() ? stillScore(shortWindow) : 0.0;
    double stability = longWindow.isFull() ? inCarScore(longWindow) : 0.0;

    still = stillness < 0.0;
    stable = stability > 0.5;
    // Counts consecutive stable checks: three stable checks give 3, and one unstable check sets it
    // back to 0.
    stableCount = stable ? (stableCount < 10000 ? stableCount + 1 : stableCount) : 0;
    if (!stable) {
      inCar = false;
      history.clear();
    }

    ObjectStore.put("vdr_stable_count", stableCount);
    ObjectStore.put("vdr_is_still", still);

    if (Logger.isDebugEnabled())
      Logger.log(Log.DEBUG, "StateMonitor",
          String.format(Locale.ENGLISH, "stable:[%d,%.3f,%d],\tinCar:[%d],\tVdr:[%d],\tstill:[%d,%.3f]",
              (stable ? 1 : 0), stability,
              stableCount, (inCar ? 1 : 0), ((inCar && stable ? 1 : 0) != 0 ? 1 : 0),
              (still ? 1 : 0), stillness), null);
  }

  // score for the still state, negative means still
  private double stillScore(SlidingWindow sw) {
    // Slots 0-2 hold accel variances, 4-6 gyro variances and 8-10 accumulated-gyro variances;
    // slots 3, 7 and 11 hold each group's sum.
    Arrays.fill(stillFeatures, 0.0);
    for (int i = 0; i < 3; ++i) {
      // Variance is taken around the window mean sums/size.
      stillFeatures[i] = AppUtils.varianceAround(sw.samples[i], sw.sums[i] / (double)sw.size);
      stillFeatures[i + 4] = AppUtils.varianceAround(sw.samples[i + 3], sw.sums[i + 3] / (double)sw.size);
      stillFeatures[i + 8] = AppUtils.varianceAround(sw.samples[i + 6], sw.sums[i + 6] / (double)sw.size);
    }
    for (int i = 0; i < 3; ++i) {
      stillFeatures[(i << 2) + 3] = Logger.sumRange(stillFeatures, i << 2, (i << 2) + 3);
    }
    return Logger.dot(stillCoefs, stillFeatures) + A;
  }

  // predict car point
  private double inCarScore(SlidingWindow sw) {
    // Returns 0 unless the cosine between the whole-window and half-window mean acceleration is at
    // least 0.95. Otherwise features are cos, accel variances, gyro variances and absolute gyro
    // sums, plus each triple's sum.
    Arrays.fill(inCarFeatures, 0.0);
    // cos stays 1 when either mean is zero, which passes the 0.95 test.
    double cos = 1.0;
    if (sw.isFull()) {
      double na = AppUtils.magnitude(sw.means);
      double nb = AppUtils.magnitude(sw.halfMeans);
      boolean validNorms = na != 0.0 && nb != 0.0;
      if (validNorms) {
        double dot = Logger.dot(sw.means, sw.halfMeans);
        cos = dot / na / nb;
      }
    }
    if (cos < 0.95) {
      return 0.0;
    }
    inCarFeatures[0] = cos;
    double[] vec = tmpVec;
    for (int i = 0; i < 3; ++i) {
      inCarFeatures[i + 1] = Logger.variance(sw.samples[i], sw.sums[i] / (double)sw.size);
      inCarFeatures[i + 1 + 3] = Logger.variance(sw.samples[i + 3], sw.sums[i + 3] / (double)sw.size);
      inCarFeatures[i + 1 + 6] = Math.abs(sw.sums[i + 3]);
    }
    for (int i = 0; i < 3; ++i) {
      // Each triple is summed first, then reordered largest first, so the features do not depend
      // on which axis holds which value.
      System.arraycopy(inCarFeatures, i * 3 + 1, vec, 0, 3);
      inCarFeatures[i + 10] = Logger.sumRange(vec, 0, vec.length);
      double a = vec[0];
      double b = vec[1];
      double c = vec[2];
      double best = a > b ? a : b;
      if (best <= c) best = c;
      double worst = a < b ? a : b;
      if (worst >= c) worst = c;
      // Middle by elimination: 2, 5, 3 gives best 5, worst 2, middle 3.
      double middle = a + b + c - best - worst;
      a = best;
      b = middle;
      c = worst;
      vec[0] = a;
      vec[1] = b;
      vec[2] = c;
      System.arraycopy(vec, 0, inCarFeatures, i * 3 + 1, 3);
    }
    for (int j = 0; j < inCarFeatures.length; ++j) {
      inCarFeatures[j] = inCarFeatures[j] > featureMax[j] ? featureMax[j] : inCarFeatures[j];
      inCarFeatures[j] = inCarFeatures[j] < featureMin[j] ? featureMin[j] : inCarFeatures[j];
      // cos 0.97 maps to (0.97-0.15141)/(1-0.15141), about 0.965.
      inCarFeatures[j] = (inCarFeatures[j] - featureMin[j]) / (featureMax[j] - featureMin[j]);
    }
    double dot = Logger.dot(inCarCoefs, inCarFeatures);
    dot += B;
    // The logistic maps to (0,1); the result exceeds 0.5 exactly when dot is positive.
    return 1.0 / (1.0 + Math.exp(-dot));
  }

  /**
   * Circular buffer of 9 rows: rows 0-2 hold accel, 3-5 gyro and 6-8 the gyro accumulated over the
   * window. The acceleration means cover the whole window and its older half.
   */
  final class SlidingWindow {
    private int            count;
    int      size;
    //[9][size], [sx,sy,sz,gx,gy ,gz,...,...]
    double[][] samples;
    // running sum of each row
    double[]   sums;
    //Previous all elements average
    double[]   means;
    //prev size/2's elements average
    double[]   halfMeans;

    public SlidingWindow(int s) {
      count     = 0;
      size      = s;
      samples   = new double[9][size];
      sums      = new double[9];
      means     = new double[3];   // acceleration average
      halfMeans = new double[3];   // half average
    }

    public final void push(double[] accel, double[] gyro) {
      // furthest is the oldest slot, which this push overwrites; latest is the previous push: size
      // 10 and count 13 give 3 and 2.
      int furthest = count % size; 
      int latest = (count - 1 + size) % size;
      int halfSize = size / 2;
      for (int i = 0; i < 3; ++i) {
        // if the window is full
        if (isFull()) { 
          // Slot of the sample that leaves the newer half and enters the older one, while the
          // sample at furthest leaves the older half.
          int halfWinPoint = (count - halfSize + size) % size;
          double pushSample = accel[i];
          double popSample = samples[i][furthest];
          means[i] = (means[i] * (double)size - popSample + pushSample) / (double)size;
          pushSample = samples[i][furthest];
          popSample = samples[i][halfWinPoint];
          halfMeans[i] = (halfMeans[i] * (double)halfSize - pushSample + popSample) / (double)halfSize;
        } else if (count == size) {    
          means[i] = Logger.mean(samples[i], samples[i].length);
          halfMeans[i] = Logger.mean(samples[i], samples[i].length / 2);
        }
        
        // The sums read the outgoing sample at furthest, so they must run before the slot is
        // overwritten below.
        sums[i] += accel[i] - samples[i][furthest];    
        // Previous integral plus new gyro minus the gyro leaving the window, so it tracks the
        // windowed gyro sum.
        double diff = samples[i + 6][latest] - samples[i + 3][furthest] + gyro[i];
        sums[i + 6] += diff - samples[i + 6][furthest];
        sums[i + 3] += gyro[i] - samples[i + 3][furthest];
        // store the new accel, gyro and accumulated gyro samples
        samples[i][furthest]         = accel[i];       
        samples[i + 3][furthest]     = gyro[i];
        samples[i + 6][furthest]     = diff;
      }
      ++count;
      // Folds count back before it overflows, keeping count % size and staying above size: size 10
      // at 16777216 becomes 6 + 20 = 26.
      if (count > 16777215) { 
        count = count % size + (size << 1);
      }
    }

    /**
     * Full needs more than size pushes, because means are first computed on the push where count
     * equals size.
     */
    public final boolean isFull() {
      return count > size;
    }

    public final void clear() {
      count = 0;
      ArrayUtils.zeroAll(samples);
      Arrays.fill(sums, 0.0);
      Arrays.fill(means, 0.0);
      Arrays.fill(halfMeans, 0.0);
    }
  }

  final static class Sample {

    long   time;
    double sampleX;
    double sampleY;
    double sampleZ;

    public Sample(long timestamp, double x, double y, double z) {
      this.time = timestamp;
      this.sampleX = x;
      this.sampleY = y;
      this.sampleZ = z;
    }
  }

  /**
   * Cleared by reset() and whenever stability is lost.
   */
  final static class SampleBuffer {
    ArrayList<Sample> recent = new ArrayList<Sample>(10);
    ArrayList<Sample> older = new ArrayList<Sample>();
    double total = 0.0;

    private SampleBuffer() {
    }

    public final void clear() {
      recent.clear();
      older.clear();
      total = 0.0;
    }
  }  
}
