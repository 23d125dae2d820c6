/*
 * Turns a snapshot of GPS satellites into quality scores. extractFeatures projects each
 * satellite's elevation and azimuth onto a unit sky disc, takes the convex hull of those points,
 * and sums up its area and shape together with SNR and elevation statistics in eight values. The
 * scoring methods each take a feature array: a single sigmoid layer, a Gaussian-kernel SVM, two
 * tree ensembles and a plain SNR ratio. The SVM and tree scorers map their raw output onto a 0–100
 * integer scale through piecewise formulas. toSignal smooths successive ratio scores, and reset
 * restarts its count together with the location list.
 */
package app.ar.classify;

import android.location.GpsSatellite;
import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class GpsEvaluateCore {
    /**
     * THRESHOLD and RANGE place the raw SVM sum on the 0–100 scale: a sum equal to THRESHOLD
     * scores 0, and one equal to THRESHOLD + RANGE scores 100.
     */
    private static final double THRESHOLD = -10.47352985411967;
    private static final double RANGE = 10.534955913193361;
    List<Location> locations;
    GpsSatelliteSet satelliteSet;
    public volatile long lastTime;
    SignInfo signInfo;
    long timeBase;
    private int count;
    private double[] history = new double[5];
    int sampleCount;
    double primaryFeature = 0.0;
    private final double tolerance = 0.0004;

    /**
     * Creates the location list on the first call so the constructor can reuse this method. It
     * leaves history, primaryFeature, lastTime, satelliteSet and signInfo untouched.
     */
    public final void reset() {
        count = 0;
        timeBase = 0;
        sampleCount = 0;
        if (locations == null) {
            locations = new ArrayList<>();
        } else {
            locations.clear();
        }
        Logger.log(Log.INFO, TAG, "GpsEvaluateCore init", null);
    }

    public GpsEvaluateCore() {
        reset();
        signInfo = new SignInfo();
    }

    /**
     * Runs one dense layer from 11 inputs to 8 sigmoid outputs. The input is first scaled to unit
     * Euclidean length, so only its direction matters. The norm is the divisor, so the input must
     * not be all zeros. Callers must pass at least 11 values, and any beyond the eleventh are
     * ignored.
     */
    static double[] neuralNetwork(double[] characteristicsIn) {
        // W1 is indexed [input][hidden]: 11 rows, one per input, each holding the 8 weights for
        // the hidden nodes.
        double[][] W1 = {
                {-0.285226102, -1.86197122, -0.575074505, 0.460370685, 0.630194966, 1.1677332, -1.8258113,
                        -2.70136304},
                {3.93639879, -3.07170076, -2.29339126, 0.20160596, 0.901094341, -1.63004984, 2.81083092, -0.144497137},
                {-2.81030995, 2.42831652, -0.754134277, -0.593459395, -1.05815924, -0.20237723, -0.0723360907,
                        0.826718465},
                {-0.164150135, 0.774847825, -2.00980031, 3.27874471, -0.728825401, 0.807956705, -0.257046615,
                        0.393501559},
                {-0.625716942, 2.19033003, -0.72530869, -2.57369783, -1.91968388, 3.49895657, 1.24959616, 1.59808846},
                {2.44255789, 1.26020136, 0.188079324, -2.408464, 2.85946186, 4.70622836, -2.47327884, 2.40161347},
                {1.85177546, 2.857691, -0.845687061, -1.37874576, -1.73443756, 2.99581226, -1.06703224, 0.0433545468},
                {-3.60538154, 1.64371616, 1.35427027, 0.471497613, -1.04615187, 0.306256835, -2.33392438, -4.17902623},
                {-0.076383813, 2.45212524, 0.177620759, 2.00011455, -0.910101997, -2.89301685, 2.99581549, 3.14827597},
                {-3.46452691, -1.44198081, 1.11029611, 0.828450986, -0.00219673107, -5.56757079, 2.76076499,
                        -3.74446284},
                {-0.186518227, 3.40957264, 2.2733662, -1.41813852, 0.549048028, -2.95914011, 4.53658662, -0.473253451}
        };
        // One bias per hidden node, added after that node's weighted sum.
        double[] B1 = {-1.8201033, -2.11178096, 1.37837053, 0.56228114, 0.20939102, 5.16692612, -0.43065262,
                1.12264019};
        double vectorNorm = 0.0;
        for (int i = 0; i < 11; ++i) {
            vectorNorm += Math.pow(characteristicsIn[i], 2);
        }

        vectorNorm = Math.sqrt(vectorNorm);
        double[] characteristicsNormalized = new double[11];
        for (int i = 0; i < 11; i++) {
            characteristicsNormalized[i] = characteristicsIn[i] / vectorNorm;
        }

        final int HIDDEN_LAYER_NODE_NUM = 8;
        final int INPUT_LAYER_NODE_NUM = 11;
        double[] hiddenSums = new double[HIDDEN_LAYER_NODE_NUM];
        for (int hiddenNode = 0; hiddenNode < HIDDEN_LAYER_NODE_NUM; hiddenNode++) {
            for (int inputNode = 0; inputNode < INPUT_LAYER_NODE_NUM; inputNode++) {
                hiddenSums[hiddenNode] += characteristicsNormalized[inputNode] * W1[inputNode][hiddenNode];
            }
            hiddenSums[hiddenNode] += B1[hiddenNode];
        }

        double[] activations = new double[HIDDEN_LAYER_NODE_NUM];
        for (int i = 0; i < HIDDEN_LAYER_NODE_NUM; i++) {
            // This is the logistic sigmoid, so each activation falls between 0 and 1; a hidden sum
            // of 0 gives exactly 0.5.
            activations[i] = 1.0 / (1.0 + Math.pow(Math.E, -hiddenSums[i]));
        }

        return activations;
    }

    // True when every point lies on the line through the first two points.
    private static boolean isCollinear(List<Point2> points) {
        if (points.size() < 2) return true;

        Point2 dir1 = points.get(0);
        Point2 dir2 = points.get(1);
        for (int i = 2; i < points.size(); i++) {
            Point2 currentResidual = points.get(i);
            // This is the cross product of (dir2 - dir1) and (point - dir1), and zero means the
            // point lies on the line. Example: dir1 (0,0), dir2 (1,1) and point (2,2) give 1·2 -
            // 1·2 = 0. The comparison is exact, so a point that misses the line only through
            // rounding counts as off it.
            double k = (dir2.posX - dir1.posX) * (currentResidual.posY - dir1.posY) -
                    (dir2.posY - dir1.posY) * (currentResidual.posX - dir1.posX);

            int direction = k > 0 ? Sign.POSITIVE : (k < 0 ? Sign.NEGATIVE : Sign.ZERO);

            if (direction != Sign.ZERO) {
                return false;
            }
        }
        return true;
    }

    /**
     * Matches exact coordinates. extractFeatures uses it so that two satellites projecting to the
     * same spot are kept only once.
     */
    private static boolean containsPoint(List<Point2> points, Point2 point) {
        for (Point2 p : points) {
            if (p.posX == point.posX && p.posY == point.posY) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns eight features in a fixed order: hull area, mean SNR, SNR variance, distance of the
     * mean hull position from the disc centre, winding number, entropy, elevation mean, elevation
     * variance. With fewer than four satellites in the list, or a hull area of at most 0.00001, it
     * returns the defaults 0, 0, 1, 1, -2, 1, 0, 1.
     */
    static double[] extractFeatures(ArrayList<GpsSatellite> satellites) {
        int satelliteCount = satellites.size();
        double hullArea = 0.0;
        double meanSNR = 0.0;
        double snrVariance = 1.0;
        double elevationMean = 0;
        int windingNumber = -2;
        double locationEntropy = 1.0;
        double satelliteDiscretePositionAvg = 1;
        double elevationVariance = 1;
        if (satelliteCount >= 4) {
            ArrayList<Double> SNRs = new ArrayList<>();
            ArrayList<Point2> satellitePros = new ArrayList<>();
            ArrayList<Double> satelliteEles = new ArrayList<Double>();

            for (int i = 0; i < satelliteCount; i++) {
                Point2 satellitePro = new Point2();
                double elevation = 0;
                double azimuth = 0;
                double snr = 0;
                GpsSatellite satellite;
                satellite = satellites.get(i);
                // Converts degrees to radians. SNR is divided by 100, so a reading of 35 becomes
                // 0.35.
                elevation = satellite.getElevation() / 180.0 * Math.PI;
                azimuth = satellite.getAzimuth() / 180.0 * Math.PI;
                snr = satellite.getSnr() / 100.0;
                // This is a polar projection: the radius is 1 at the horizon and 0 at the zenith,
                // and the angle is the azimuth. Example: elevation 45° gives radius 0.5, and
                // azimuth 90° then puts the point at about (0, 0.5).
                satellitePro.posX = ((Math.PI / 2 - elevation) / (Math.PI / 2)) * Math.cos(azimuth);
                satellitePro.posY = ((Math.PI / 2 - elevation) / (Math.PI / 2)) * Math.sin(azimuth);
                // Drops satellites whose scaled SNR is below 0.0001 (a raw reading under 0.01) and
                // those whose projection is already present. SNRs, satellitePros and satelliteEles
                // stay index-aligned.
                if (snr >= 0.0001 && !containsPoint(satellitePros, satellitePro)) {
                    SNRs.add(snr);
                    satellitePros.add(satellitePro);
                    satelliteEles.add(elevation);

                    if (Logger.isEnabled()) {
                        Logger.log(Log.INFO, TAG,
                                String.format(Locale.ENGLISH, "satellitePro (x,y)=(%.4f,%.4f)", satellitePro.posX,
                                        satellitePro.posY), null);
                    }
                }
            }

            Point2[] p;
            // Any set of fewer than three kept points counts as collinear here, so the hull is
            // only built from at least three points that are not all on one line.
            boolean result = isCollinear(satellitePros);
            if (result) {
                p = null;
                hullArea = 0;
            } else {
                p = new ConvexHull(satellitePros).convexHull();
                hullArea = Logger.polygonArea(p);
            }

            // The tiny-area cut-off also sends near-flat hulls to the default branch.
            // windingNumber, centroid and entropy each stop before the final entry of the hull
            // array.
            if (hullArea > 0.00001 && p != null) {
                windingNumber = windingNumber(p);
                Point2 avgPosition = centroid(p);
                locationEntropy = entropy(avgPosition, p);
                satelliteDiscretePositionAvg = Math
                        .sqrt(avgPosition.posX * avgPosition.posX + avgPosition.posY * avgPosition.posY);

                // The SNR and elevation statistics use every kept satellite, not only the hull
                // vertices.
                double[] res = meanAndVariance(SNRs);
                meanSNR = res[0];
                snrVariance = res[1];
                // Slots 6 and 7 hold the elevation mean and variance in radians.
                res = meanAndVariance(satelliteEles);
                elevationMean = res[0];
                elevationVariance = res[1];
            } else {
                hullArea = 0.0;
                meanSNR = 0;
                snrVariance = 1.0;
                satelliteDiscretePositionAvg = 1.0;
                windingNumber = -2;
                locationEntropy = 1.0;
                elevationMean = 0;
                elevationVariance = 1.0;
            }
        }

        if (Logger.isEnabled()) {
            Logger.log(Log.INFO, TAG, "volumeEnum:" + hullArea + ",satelliteEnum:" + satelliteCount, null);
        }
        double[] result = new double[8];

        result[0] = hullArea;
        result[1] = meanSNR;
        result[2] = snrVariance;
        result[3] = satelliteDiscretePositionAvg;
        result[4] = windingNumber;
        result[5] = locationEntropy;
        result[6] = elevationMean;
        result[7] = elevationVariance;

        return result;
    }

    /**
     * Sums, in degrees, the signed angles that consecutive entries subtend at the disc centre. A
     * sum of at least 359.99999 returns 1, a sum of at most 0.00001 returns -1, and anything
     * between logs a message and returns 0. Example: a square around the centre, listed
     * counter-clockwise with its first corner repeated at the end, gives four +90° steps, 360 in
     * total, so 1.
     */
    private static int windingNumber(Point2[] vertex) {
        double angleSum = 0;
        int windingNumber = 0;
        for (int i = 0; i < vertex.length - 1; i++) {
            double cosA = (vertex[i + 1].posX * vertex[i].posX + vertex[i + 1].posY * vertex[i].posY)
                    / (Math.sqrt(vertex[i + 1].posX * vertex[i + 1].posX + vertex[i + 1].posY * vertex[i + 1].posY)
                    * Math.sqrt(vertex[i].posX * vertex[i].posX + vertex[i].posY * vertex[i].posY));
            // Clamping keeps acos defined when rounding pushes the cosine just past ±1.
            if (cosA > 1) {
                cosA = 1;
            }
            if (cosA < -1) {
                cosA = -1;
            }
            double temp = Math.acos(cosA);
            int k = -1;
            // The sign of the 2D cross product gives the turn direction; a zero cross product
            // counts as negative.
            double direction = vertex[i].posX * vertex[i + 1].posY - vertex[i + 1].posX * vertex[i].posY;
            if (direction > 0) {
                k = 1;
            }
            angleSum += k * temp * 180 / Math.PI;
        }
        if (angleSum >= 0.00001 && angleSum <= 359.99999) {
            Logger.log(Log.INFO, TAG, "poininploygon:poininploygon_erro", null);
        }

        if (angleSum <= 0.00001) {
            windingNumber = -1;
        }
        if (angleSum >= 359.99999) {
            windingNumber = 1;
        }
        return windingNumber;
    }

    /**
     * Averages every entry except the last. Example: (1,0), (0,1), (-1,0), (1,0) averages the
     * first three points to (0, 1/3).
     */
    private static Point2 centroid(Point2[] area) {
        int sumNumber = area.length - 1;
        double meanX = 0.0;
        double meanY = 0.0;
        Point2 satellitePositionAvg = new Point2();
        for (int i = 0; i < sumNumber; i++) {
            meanX += area[i].posX;
            meanY += area[i].posY;
        }
        satellitePositionAvg.posX = meanX / sumNumber;
        satellitePositionAvg.posY = meanY / sumNumber;

        return satellitePositionAvg;
    }

    /**
     * Computes the Shannon entropy (in nats) of the distances from each entry but the last to the
     * mean position, with each distance divided by their total. Equal distances to k points give
     * ln k; for example, the four corners of a square give ln 4 ≈ 1.386.
     */
    private static double entropy(Point2 avgPos, Point2[] area) {
        List<Double> tempList = new ArrayList<Double>();
        List<Double> entropyList = new ArrayList<Double>();
        double sumEntropy = 0.0;
        for (int i = 0; i < area.length - 1; i++) {
            double distance = Math.sqrt((area[i].posX - avgPos.posX) * (area[i].posX - avgPos.posX)
                    + (area[i].posY - avgPos.posY) * (area[i].posY - avgPos.posY));
            tempList.add(distance);
            sumEntropy += distance;
        }

        for (Double entropy : tempList) {
            entropyList.add(entropy / sumEntropy);
        }

        double result = 0;
        for (Double entropy : entropyList) {
            result -= entropy * Math.log(entropy);
        }

        return result;
    }

    /**
     * Uses the sample variance, dividing by n - 1. Example: 1, 2, 3 give mean 2 and variance (1 +
     * 0 + 1) / 2 = 1.
     */
    private static double[] meanAndVariance(List<Double> values) {
        double mean = 0.0d;
        double variance = 0.0d;
        double sum = 0.0d;
        double sumQuadratic = 0.0d;
        int sampleNum = values.size();

        for (Double value : values) {
            sum += value;
        }
        mean = sum / sampleNum;
        for (Double value : values) {
            sumQuadratic += Math.pow(value - mean, 2);
        }
        variance = sumQuadratic / (sampleNum - 1);
        return new double[]{mean, variance};
    }

    private static final String TAG = "GpsEvaluateCore";
    private double[] weights = new double[]{
            0.3333470303827873, 0.3457499980926514, 0.011216915978749723, 0.273631174379485, -1, 1.057893689322965,
            0.7155849933176751, 0.12245620275425685, 0.0245361328125, 0.8724636815514728, 31.02058847860425
    };
    /**
     * trainScaleMean and trainScaleSigma hold one mean and one spread for each of the seven SVM
     * inputs; svmScore turns each input into (value - mean) / sigma.
     */
    private double[] trainScaleMean = new double[]{
            0.140446028843391, 0.26219377108616, 0.0459421757899988, 0.967161079798273, 1.96069120929326,
            0.694906967053764, 1.10254085324902
    };
    private double[] trainScaleSigma = new double[]{
            0.019839330956788, 0.015563920080105, 0.018796326363538, 0.082555065757376, 0.068389701429234,
            0.032955062699198, 1.283756139472616
    };
    /**
     * These are parallel lists. Support vector i pairs with coefficient i and needs at least seven
     * values. svmScore loops over coefficients, so supportVectors must have at least as many
     * entries.
     */
    private ArrayList<double[]> supportVectors = new ArrayList<double[]>();
    private ArrayList<Double> coefficients = new ArrayList<Double>();

    /**
     * Reads only the first seven features. Each term of the sum is a coefficient times
     * exp(-squared distance) to its support vector, measured in z-score units with a kernel width
     * of 1.
     */
    final int svmScore(double[] characteristics) {
        if (Logger.isEnabled()) {
            Logger.log(Log.INFO, TAG, "guassianSVM characteristicsIn=" + Arrays.toString(characteristics), null);
        }
        double[] normCharacteristics = new double[]{ // 标准化
                (characteristics[0] - trainScaleMean[0]) / trainScaleSigma[0],
                (characteristics[1] - trainScaleMean[1]) / trainScaleSigma[1],
                (characteristics[2] - trainScaleMean[2]) / trainScaleSigma[2],
                (characteristics[3] - trainScaleMean[3]) / trainScaleSigma[3],
                (characteristics[4] - trainScaleMean[4]) / trainScaleSigma[4],
                (characteristics[5] - trainScaleMean[5]) / trainScaleSigma[5],
                (characteristics[6] - trainScaleMean[6]) / trainScaleSigma[6]
        };
        double sum = 0.0;
        for (int i = 0; i < coefficients.size(); ++i) {
            double temp = 0.0;
            for (int j = 0; j < normCharacteristics.length; ++j) {
                temp += Math.pow(normCharacteristics[j] - supportVectors.get(i)[j], 2);
            }
            sum += coefficients.get(i) * Math.exp(-temp);
        }
        if (Logger.isEnabled()) {
            Logger.log(Log.INFO, TAG, "guassianSVM sign=" + sum, null);
        }
        // Example: a sum of THRESHOLD + RANGE/2 gives round(50) = 50. Sums below THRESHOLD or
        // above THRESHOLD + RANGE are clamped to 0 or 100.
        int SVMResult = (int) Math.round(100.0 * (sum - THRESHOLD) / RANGE);
        if (SVMResult < 0) {
            SVMResult = 0;
        } else if (SVMResult > 100) {
            SVMResult = 100;
        }
        if (Logger.isEnabled()) {
            Logger.log(Log.INFO, TAG, "guassianSVM result=" + SVMResult, null);
        }
        return SVMResult;
    }

    /**
     * Each tree is a list of nodes, and each node is a double[] {feature index, left child id,
     * right child id, split value, leaf value}. Node 0 is the root, and a node whose two child ids
     * are equal is a leaf.
     */
    private ArrayList<ArrayList> gbdtTrees = new ArrayList<ArrayList>();

    final int gbdtScore(double[] characteristics) {
        int score = 0;
        double probleScore = 0.0;

        for (int i = 0; i < gbdtTrees.size(); i++) {
            ArrayList<double[]> decisionTree = gbdtTrees.get(i);
            double[] scoreNode = decisionTree.get(0);
            while (scoreNode[1] != scoreNode[2]) {
                int nextNodeID = 0;
                // A feature equal to the split value goes to the left child.
                if (characteristics[(int) scoreNode[0]] <= scoreNode[3]) {
                    nextNodeID = (int) scoreNode[1];
                } else {
                    nextNodeID = (int) scoreNode[2];
                }
                scoreNode = decisionTree.get(nextNodeID);
            }
            probleScore += scoreNode[4];
        }

        // Takes the sigmoid of the summed leaf values and scales it to 0–100; a sum of 0 gives 50.
        double alpha = 100 / (1 + Math.exp(-probleScore));
        if (Logger.isEnabled()) {
            Logger.log(Log.INFO, TAG, "gbdttree score=" + probleScore + ", proble=" + alpha, null);
        }

        // Stretches the scale piecewise: 0–30 maps to 0–70, 30–40 to 71–90, and 40–100 to 91–100.
        // Example: alpha 35 gives round(71 + 19 × 0.5) = round(80.5) = 81.
        if (alpha <= 30) {
            score = (int) Math.round(alpha * 70 / 30);
        }
        if (alpha > 30 && alpha <= 40) {
            score = (int) Math.round(71 + 19 * (alpha - 30) / 10);
        }
        if (alpha > 40) {
            score = (int) Math.round(91 + 9 * (alpha - 40) / 60);
        }

        if (Logger.isEnabled()) {
            Logger.log(Log.INFO, TAG, "gbdttree result=" + score, null);
        }
        return score;
    }

    public ArrayList<ArrayList> xgbTrees = new ArrayList<ArrayList>();

    /**
     * Uses the same node layout and walk as gbdtScore, but over xgbTrees and with the bands moved:
     * 0–35 maps to 0–70, 35–45 to 71–90, and 45–100 to 91–100.
     */
    final int xgboostScore(double[] characteristics) {
        int score = 0;
        double probleScore = 0.0;

        for (int i = 0; i < xgbTrees.size(); i++) {
            ArrayList<double[]> decisionTree = xgbTrees.get(i);
            double[] scoreNode = decisionTree.get(0);
            while (scoreNode[1] != scoreNode[2]) {
                int nextNodeID = 0;
                if (characteristics[(int) scoreNode[0]] <= scoreNode[3]) {
                    nextNodeID = (int) scoreNode[1];
                } else {
                    nextNodeID = (int) scoreNode[2];
                }
                scoreNode = decisionTree.get(nextNodeID);
            }
            probleScore += scoreNode[4];
        }
        double alpha = 100 / (1 + Math.exp(-probleScore));
        if (Logger.isEnabled()) {
            Logger.log(Log.INFO, TAG, "xgboosttree score=" + probleScore + ", proble=" + alpha, null);
        }

        if (alpha <= 35) {
            score = (int) Math.round(alpha * 70 / 35);
        }
        if (alpha > 35 && alpha <= 45) {
            score = (int) Math.round(71 + 19 * (alpha - 35) / 10);
        }
        if (alpha > 45) {
            // Example: alpha 72.5 gives round(91 + 9 × 27.5 / 55) = round(95.5) = 96.
            score = (int) Math.round(91 + 9 * (alpha - 45) / 55);
        }

        if (Logger.isEnabled()) {
            Logger.log(Log.INFO, TAG, "xgboosttree result=" + score, null);
        }
        return score;
    }

    /**
     * Reads slot 1 (the mean-SNR slot in extractFeatures' layout) and multiplies it by 100 to
     * return to the raw reading. Readings up to 25 map linearly onto 0–90, and readings above 25
     * onto 91–100. Example: 20 gives round(72) = 72, and 62.5 gives round(91 + 9 × 37.5 / 75) =
     * round(95.5) = 96.
     */
    static int ratioScore(double[] dataVector) {
        final double UP_THRESHOLD = 25;
        double SNRs = dataVector[1] * 100;
        int result = 0;
        if (SNRs <= UP_THRESHOLD) {
            result = (int) Math.round(SNRs * 90 / UP_THRESHOLD);
        } else {
            result = (int) Math.round(91 + 9 * (SNRs - UP_THRESHOLD) / (100 - UP_THRESHOLD));
        }
        return result;
    }

    /**
     * Running mean of the last five ratio scores, kept in history and counted by count. reset()
     * restarts the count, and slots are overwritten before they are read again.
     */
    final int toSignal(int ratio) {
        history[count % history.length] = ratio;
        count++;
        // Until five scores have arrived, only the filled slots are averaged; for example, 10, 20,
        // 30 give 20. A sixth score overwrites slot 0.
        int n = Math.min(count, history.length);
        double sum = 0.0;
        for (int i = 0; i < n; i++) {
            sum += history[i];
        }
        return (int) Math.round(sum / n);
    }

    /**
     * Only ZERO is tested, by isCollinear.
     */
    static final class Sign {
        public static final int NEGATIVE;
        public static final int POSITIVE;
        public static final int ZERO;

        static {
            NEGATIVE = 0x1;
            POSITIVE = 0x2;
            ZERO = 0x3;
        }
    }
}
