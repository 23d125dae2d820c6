/*
 * Estimates an indoor position with a particle filter over walkable grid cells, driven by
 * onSensorData. The first fix that passes isValidData loads a floor filter and that floor's
 * barricade grid, then scatters particles around the fix. Later calls move every particle with an
 * arc motion model, zero particles whose path leaves walkable cells, weight them toward an
 * accepted fix, resample, and publish the mean into state and covariance. A fix is accepted only
 * when the floor filter agrees with its floor; a floor change reloads the grid and raises
 * noiseScale.
 */
package app.ar.classify;

import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

public final class ParticleFilterEstimator {
    private Random random = new Random();
    /**
     * Scratch copy of particles used only while resampling, allocated in initFilter with the same
     * shape.
     */
    private double[][] particleCopy;
    private double stdPx;
    private double stdPy;
    /**
     * Position of the last accepted fix, or the initial one; moveParticles re-centres the
     * particles here when every particle is blocked.
     */
    private double lastX;
    private double lastY;
    private BarricadeData mapData;
    // number of hypotheses
    private int particleCount;
    // keeping states of all particles at time t
    private double[][] particles;
    // weights for all particles
    private double[] weights;
    // state
    public Matrix state;
    // covariance of the state vector
    public Matrix covariance;
    /**
     * Floor whose grid is currently loaded; a different filtered floor triggers a reload.
     */
    private String floorId;
    // Dimension of particle state: x, y, speed factor, heading
    private int stateSize;
    private static final File dataDir = AppContext.getAppContext().getExternalFilesDir("data");
    /**
     * Scales motion noise and the fix and heading weighting; it is set to 10 on each spread or
     * rebuild and moves halfway toward 1 on each accepted fix: 10, 5.5, 3.25, 2.125.
     */
    private double noiseScale;
    boolean initialized = false;
    FloorFilter floorFilter;
    double heading;

    public ParticleFilterEstimator() {
        reset();
    }

    /**
     * Returns to the uninitialized state; with particleCount 0 all particle loops do nothing, and
     * the next valid fix rebuilds through onSensorData.
     */
    public final void reset() {
        initialized = false;
        mapData = null;
        particleCount = 0;
        stateSize = 0;
        particles = null;
        particleCopy = null;
        weights = null;
        state = null;
        covariance = null;
        stdPx = stdPy = 0;
        lastX = lastY = 0;
        noiseScale = 1.0;
        heading = Double.NaN;
        floorId = null;
        floorFilter = null;
    }

    /**
     * Rejection sampling: draws Gaussian points with standard deviation 5 around (x, y) and keeps
     * only those inside the grid on a cell whose barricades entry is true. The speed factor is
     * uniform in [0.2, 1.2) and the heading is uniform in [-π, π).
     */
    private void spreadParticles(final double x, final double y) throws IllegalStateException {
        long start = System.currentTimeMillis();
        int i = 0;
        while (i < particleCount) {
            double newX = x + random.nextGaussian() * 5.0;
            double newY = y + random.nextGaussian() * 5.0;
            // Cells are 0.2 units wide, counted from Logger.getOffset(); a point 1.05 past the
            // offset falls in cell 5.
            int gridX = (int) Math.floor((newX - Logger.getOffset()[0]) / 0.2);
            int gridY = (int) Math.floor((newY - Logger.getOffset()[1]) / 0.2);
            if (gridX >= 0 && gridY >= 0 && gridX < mapData.gridSize[0] && gridY < mapData.gridSize[1]
                    && mapData.barricades[gridX][gridY]) {
                particles[i][0] = newX;
                particles[i][1] = newY;
                particles[i][2] = 0.70 + (random.nextDouble() - 0.5);
                particles[i][3] = (random.nextDouble() - 0.5) * Math.PI * 2;
                weights[i] = 1;
                ++i;
            }
            // After 300 ms of wall time this throws, and the particles placed so far keep their
            // new values.
            if (System.currentTimeMillis() - start > 300) {
                throw new IllegalStateException("timeout! init failed!");
            }
        }
        noiseScale = 10.0;
        Logger.log(Log.INFO, "#GRIND#DtPfEstimator", "particle filter soft reset!", null);
    }

    /**
     * gridX and gridY are only logged.
     */
    private void initFilter(final double x, final double y, final BarricadeData map) throws IllegalStateException {
        stateSize = 4;
        particleCount = 250;
        mapData = map;
        particles = new double[particleCount][stateSize];
        weights = new double[particleCount];
        int gridX = (int) Math.floor((x - Logger.getOffset()[0]) / 0.2);
        int gridY = (int) Math.floor((y - Logger.getOffset()[1]) / 0.2);
        if (Logger.isLoggable()) {
            Logger.log(Log.INFO, "#GRIND#DtPfEstimator", "timetick! " + System.currentTimeMillis() + "Init XY and grid:" + x + "," + y + "," + gridX + "," + gridY, null);
        }
        spreadParticles(x, y);
        if (Logger.isLoggable()) {
            Logger.log(Log.INFO, "#GRIND#DtPfEstimator", "timetick! " + System.currentTimeMillis() + " init DtPf init after while", null);
        }
        // Column state [x, vx, y, vy]; the velocities stay 0 here and in publishEstimate.
        state = new Matrix(new double[][]{{x}, {0}, {y}, {0}});
        covariance = Matrix.diagonal(new double[]{10, 1, 10, 1});
        heading = Double.NaN;
        if (Logger.isLoggable()) {
            Logger.log(Log.INFO, "#GRIND#DtPfEstimator", "PF has X" + state.format(), null);
        }
        lastX = x;
        lastY = y;
        particleCopy = new double[particleCount][stateSize];
        // initialized is set only after spreadParticles returns, so a timeout leaves the estimator
        // uninitialized and initFromData catches the exception.
        initialized = true;
        stdPx = 5.0;
        stdPy = 5.0;
        if (Logger.isLoggable()) {
            Logger.log(Log.INFO, "#GRIND#DtPfEstimator", "indoor pf estimator initialized：" + x + ", " + y, null);
        }
    }

    private double predictAndUpdate(double[] sensorData, final FusionData nlpDataInfo, boolean rebuild) {
        if (nlpDataInfo != null) {
            if (Logger.isLoggable()) {
                Logger.log(Log.INFO, "#GRIND#DtPfEstimator", "nlpDataInfo for PF: " + nlpDataInfo.toString(), null);
            }
            if (nlpDataInfo.accuracy != 10.0) {
                Logger.log(Log.INFO, "#GRIND#DtPfEstimator", "nlpDataInfo discarded since accuracy is not 10", null);
            }
            if (rebuild) {
                // A rebuild after a floor change restarts at noiseScale 10 before the particles
                // move, so this tick already uses the wider noise.
                noiseScale = 10.0;
            }
        }
        double trajDirection = Math.atan2(sensorData[0], -sensorData[1]) - Math.PI / 2.0;
        trajDirection = Math.atan2(Math.sin(trajDirection), Math.cos(trajDirection));
        // The rotation is wrapped into [-π, π]: 4 becomes 4 - 2π ≈ -2.28.
        double headRot = sensorData[2] % (Math.PI * 2.0);
        if (headRot > Math.PI) {
            headRot -= Math.PI * 2.0;
        } else if (headRot < -Math.PI) {
            headRot += Math.PI * 2.0;
        }
        // The arc model divides by the rotation; a tick without rotation is taken as a straight step.
        double rot = headRot == 0 ? 1e-6 : headRot;
        double step = sensorData[3];
        // sensorData[0] and sensorData[1] are passed as the direction that moveParticles compares
        // each particle's displacement against.
        moveParticles(step, rot, mapData != null, sensorData[0], sensorData[1]);
        // noiseScale moves toward 1 before weightParticles runs, so the fix weighting uses the
        // reduced value.
        if (nlpDataInfo != null && nlpDataInfo.accuracy == 10.0) {
            lastX = nlpDataInfo.x;
            lastY = nlpDataInfo.y;
            noiseScale = 0.5 * noiseScale + 0.5;
            weightParticles(nlpDataInfo.x, nlpDataInfo.y, nlpDataInfo.accuracy);
            resampleParticles();
        } else if (step != 0 && mapData != null) {
            // weight in moveParticles: hard constraint (world layout)
            resampleParticles();
        }
        if (step != 0) {
            // publish estimate only there's movement
            publishEstimate();
        }
        return 1.0;
    }

    // Advance state according to move model.
    private void moveParticles(double stepLength, double angularVelocity, boolean hasMap, double prevX, double prevY) {
        // do reweighting by distance moved and world layout
        boolean hitting = false;
        for (int i = 0; i < particleCount; ++i) {
            double px = particles[i][0];
            double py = particles[i][1];
            // Arc model: a particle with heading θ turning by ω moves s·k/ω·(sin(θ+ω)−sin θ, cos
            // θ−cos(θ+ω)). For s 0.7, k 0.7, θ 0 and ω π/2 that is about (0.31, 0.31); as ω nears
            // 0 it tends to s·k·(cos θ, sin θ).
            double vx = stepLength * particles[i][2] / angularVelocity
                    * (Math.sin(particles[i][3] + angularVelocity) - Math.sin(particles[i][3]));
            double vy = -stepLength * particles[i][2] / angularVelocity
                    * (Math.cos(particles[i][3] + angularVelocity) - Math.cos(particles[i][3]));
            // add some noise
            particles[i][0] += vx + random.nextGaussian() * 0.2 * Math.sqrt(noiseScale) * stepLength;
            particles[i][1] += vy + random.nextGaussian() * 0.2 * Math.sqrt(noiseScale) * stepLength;
            // randomize movement speed
            particles[i][2] = 0.70 + (random.nextDouble() - 0.5) * 0.2 * Math.sqrt(noiseScale);
            // rotate according to angular velocity
            particles[i][3] += angularVelocity + random.nextGaussian() * 0.2 * Math.sqrt(noiseScale);
            boolean barricaded = false;
            if (hasMap) {
                int startX = (int) Math.floor((px - Logger.getOffset()[0]) / 0.2);
                int startY = (int) Math.floor((py - Logger.getOffset()[1]) / 0.2);
                int endX = (int) Math.floor((particles[i][0] - Logger.getOffset()[0]) / 0.2);
                int endY = (int) Math.floor((particles[i][1] - Logger.getOffset()[1]) / 0.2);
                if (startX < 0 || startY < 0 || endX < 0 || endY < 0 || startX > mapData.gridSize[0] - 1 || startY > mapData.gridSize[1] - 1
                        || endX > mapData.gridSize[0] - 1 || endY > mapData.gridSize[1] - 1) {
                    barricaded = true;
                } else if (mapData.barricades[endX][endY]) {
                    // Walks the straight line between start and end cell centres in regionCount
                    // steps and blocks the move if any intermediate cell is false. From (2,2) to
                    // (5,3) it checks (3,2) and (4,3); threshold cancels out, so the walk is in
                    // cell indices.
                    int regionCount = Math.max(Math.abs(endX - startX), Math.abs(endY - startY));
                    double dx = (endX - startX) * mapData.threshold / regionCount;
                    double dy = (endY - startY) * mapData.threshold / regionCount;
                    for (int j = 1; j < regionCount; ++j) {
                        double midX = (startX + 0.5) * mapData.threshold + j * dx;
                        double midY = (startY + 0.5) * mapData.threshold + j * dy;
                        int gridX = (int) Math.floor(midX / mapData.threshold);
                        int gridY = (int) Math.floor(midY / mapData.threshold);
                        if (!mapData.barricades[gridX][gridY]) {
                            barricaded = true;
                            break;
                        }
                    }
                } else {
                    // An end cell marked false blocks the move.
                    barricaded = true;
                }
            }
            // to map constraints
            if (barricaded) {
                weights[i] *= 0.0;
            }
            // hitting is taken before the heading factor, which can still drive a weight to 0 when
            // the displacement is exactly opposite the sensor direction.
            hitting |= weights[i] != 0;
            if (stepLength != 0) {
                // soft constraints of heading
                double directionCosine = (prevX * vx + prevY * vy) / AppUtils.magnitude(prevX, prevY) / AppUtils.magnitude(vx, vy);
                // The cosine maps to [0, 1] and is raised to 0.2·noiseScale: a perpendicular move
                // keeps 0.87 of its weight at noiseScale 1 but only 0.25 at 10.
                double headingInconsistantBias = (directionCosine + 1.0) / 2.0;
                weights[i] *= Math.pow(headingInconsistantBias, 0.20 * noiseScale);
            }
        }
        // every particle is blocked: respread around the last fix
        if (hasMap && !hitting) {
            // spreadParticles resets all weights to 1 and noiseScale to 10; its timeout exception
            // is not caught here or in onSensorData's update path.
            spreadParticles(lastX, lastY);
        }
    }

    /**
     * Weights each particle by its squared distance d² to the fix as
     * exp(-d²·noiseScale/(10·eVar))/eVar. With eVar 10 and noiseScale 1, d 5 keeps e^-0.25 ≈ 0.78
     * and d 10 keeps e^-1 ≈ 0.37; a larger noiseScale narrows this.
     */
    private boolean weightParticles(double eX, double eY, double eVar) {
        for (int i = 0; i < particleCount; ++i) {
            double[] vec = {eX - particles[i][0], eY - particles[i][1]};
            double mag = 0.0;
            for (int j = 0; j < 2; ++j) {
                mag += vec[j] * vec[j];
            }
            weights[i] *= Math.exp(-mag / eVar / (10 / noiseScale)) / eVar;
        }
        return true;
    }

    // Resample particles according to weights.
    private void resampleParticles() {
        // make a copy
        for (int i = 0; i < particleCount; ++i) {
            // The copy is needed because slots are overwritten in place while later slots still
            // read the old states.
            System.arraycopy(particles[i], 0, particleCopy[i], 0, stateSize);
        }
        // normalize weights
        double sum = AppUtils.sum(weights);
        for (int i = 0; i < particleCount; ++i) {
            weights[i] /= sum;
        }
        // accumulate weights to sample from
        double sumX = 0.0;
        double sumY = 0.0;
        double sumX2 = 0.0;
        double sumY2 = 0.0;
        // Systematic resampling: one random offset u sets thresholds (i+u)/N, so a particle with
        // weight w is copied about w·N times, and weight 0.02 of 250 gives about 5 copies. Each
        // threshold scans the cumulative weights from the start, so a call takes N² steps.
        double startOffset = random.nextDouble();
        for (int i = 0; i < particleCount; ++i) {
            double JustABitBelow = (i + startOffset) / particleCount;
            double accumulatedWithCopy = 0;
            for (int j = 0; j < particleCount; ++j) {
                accumulatedWithCopy += weights[j];
                if (accumulatedWithCopy > JustABitBelow) {
                    // restore from copy
                    System.arraycopy(particleCopy[j], 0, particles[i], 0, stateSize);
                    sumX += particles[i][0];
                    sumY += particles[i][1];
                    sumX2 += particles[i][0] * particles[i][0];
                    sumY2 += particles[i][1] * particles[i][1];
                    break;
                }
            }
        }
        // reset weight of every particles to the same value
        Arrays.fill(weights, 1.0);
        // population standard deviation of the resampled positions
        stdPx = Math.sqrt(sumX2 / particleCount - sumX * sumX / particleCount / particleCount);
        stdPy = Math.sqrt(sumY2 / particleCount - sumY * sumY / particleCount / particleCount);
        if (Logger.isLoggable()) {
            Logger.log(Log.INFO, "#GRIND#DtPfEstimator", "stdPx and stdPy: " + stdPx + "," + stdPy, null);
        }
        Arrays.fill(weights, 1.0);
    }

    // Save current particle estimates of state to |state| and covariance to
    // |covariance|.
    private void publishEstimate() {
        // Position is the plain particle mean; heading is the circular mean atan2(Σsin, Σcos), so
        // headings of 170° and -170° average to 180° rather than 0°.
        double motX = 0.0;
        double motY = 0.0;
        double angX = 0.0;
        double angY = 0.0;
        for (int i = 0; i < particleCount; ++i) {
            motX += particles[i][0];
            motY += particles[i][1];
            angX += Math.sin(particles[i][3]);
            angY += Math.cos(particles[i][3]);
        }
        state.set(0, 0, motX / particleCount);
        state.set(1, 0, 0); // vx
        state.set(2, 0, motY / particleCount);
        state.set(3, 0, 0); // vy
        heading = Math.atan2(angX, angY);
        // The diagonal receives the standard deviations from the last resample, not variances; the
        // velocity entries stay 1.
        covariance.set(0, 0, stdPx);
        covariance.set(1, 1, 1.0);
        covariance.set(2, 2, stdPy);
        covariance.set(3, 3, 1.0);
    }

    /**
     * Entry point for every sensor tick. Before initialization imuArray is ignored, and each valid
     * fix retries setup until a grid loads. After it, every tick runs predictAndUpdate, with the
     * fix passed only when accepted.
     */
    public final void onSensorData(double[] imuArray, final FusionData nlpInfo, long millis) {
        if (!initialized) {
            if (isValidData(nlpInfo)) {
                if (Logger.isLoggable()) {
                    Logger.log(Log.INFO, "#GRIND#DtPfEstimator",
                            "building_floor: " + nlpInfo.buildingId + "_" + nlpInfo.floorId, null);
                }
                boolean result = loadFloorFilter(nlpInfo, millis);
                Logger.logInfo("FLR", "init=" + result);
                // A successful initFilter leaves currentFloor equal to the reported floor, so
                // either branch starts on nlpInfo.floorId.
                floorId = (result && floorFilter != null) ? floorFilter.currentFloor.name : nlpInfo.floorId;
                initFromData(nlpInfo);
            }
        } else {
            boolean missingData = true;
            boolean rebuild = false;
            if (isValidData(nlpInfo)) {
                String filteredFloorId = nlpInfo.floorId;
                try {
                    MetricSet floorHeights;
                    if (floorFilter != null && floorFilter.ready
                            && (floorHeights = IndoorRoadDataManager.getInstance().getFloorGrid(dataDir, nlpInfo.buildingId)) != null) {
                        double floorHeight = (Double) floorHeights.toMap().get(nlpInfo.floorId);
                        floorFilter.refresh(floorHeight, BaroHeightHolder.getBaroHeight(), millis);
                        filteredFloorId = floorFilter.currentFloor.name;
                    }
                } catch (Exception filterEx) {
                    Logger.logInfo("DTPF", "fl fltr," + ExceptionFormatter.format(filterEx));
                    filteredFloorId = nlpInfo.floorId;
                }
                // only use the fix when the floor filter agrees with it
                if (filteredFloorId.equals(nlpInfo.floorId)) {
                    // A new floor reloads the grid for nlpInfo.floorId and sets rebuild so
                    // predictAndUpdate raises noiseScale; if that load returns null, mapData
                    // becomes null and moves run without map checks.
                    if (!filteredFloorId.equals(floorId)) {
                        floorId = filteredFloorId;
                        loadMapData(nlpInfo);
                        Logger.log(Log.INFO, "#GRIND#DtPfEstimator", "replaced barricades", null);
                        rebuild = true;
                    }
                    missingData = false;
                }
            }
            predictAndUpdate(imuArray, missingData ? null : nlpInfo, rebuild);
        }
    }

    /**
     * Returns true only when initFilter succeeds; a failed init still leaves floorFilter assigned,
     * but with ready false it is never refreshed.
     */
    private boolean loadFloorFilter(FusionData nlpInfo, long millis) {
        MetricSet floorHeights = null;
        try {
            floorHeights = IndoorRoadDataManager.getInstance().getFloorGrid(dataDir, nlpInfo.buildingId);
        } catch (Exception e) {
            Logger.logError("#GRIND#DtPfEstimator", "load FLG failed!", e);
            Logger.logInfo("FLR", "load FLG," + ExceptionFormatter.format(e));
        }
        if (floorHeights != null) {
            try {
                floorFilter = new FloorFilter();
                Logger.logInfo("FLR", String.format(Locale.ENGLISH, "flr init,%.3f,%s", BaroHeightHolder.getBaroHeight(), nlpInfo.floorId));
                return floorFilter.initFilter(floorHeights, nlpInfo.floorId, BaroHeightHolder.getBaroHeight(), millis);
            } catch (Exception e) {
                Logger.logError("#GRIND#DtPfEstimator", "init floor filter failed!", e);
                Logger.logInfo("FLR", "init FLF," + ExceptionFormatter.format(e));
            }
        } else {
            Logger.logInfo("FLR", "no fl data," + nlpInfo.buildingId + "," + nlpInfo.floorId);
        }
        return false;
    }

    /**
     * Without a grid, initialized stays false, so the next valid fix tries again.
     */
    private void initFromData(FusionData nlpInfo) {
        loadMapData(nlpInfo);
        if (mapData != null) {
            try {
                if (Logger.isLoggable()) {
                    Logger.log(Log.INFO, "#GRIND#DtPfEstimator", "timetick! " + System.currentTimeMillis() + " init DtPf init", null);
                }
                initFilter(nlpInfo.x, nlpInfo.y, mapData);
                if (Logger.isLoggable()) {
                    Logger.log(Log.INFO, "#GRIND#DtPfEstimator", "timetick! " + System.currentTimeMillis() + " init DtPf init finished", null);
                }
            } catch (Exception e2) {
                Logger.logError("#GRIND#DtPfEstimator", "init DtPf failed", e2);
                Logger.logInfo("DTPF", "init," + ExceptionFormatter.format(e2));
            }
        } else {
            Logger.log(Log.INFO, "#GRIND#DtPfEstimator", "No map layout data", null);
        }
    }

    private void loadMapData(FusionData nlpInfo) {
        try {
            // An exception keeps the previous mapData, while a null result replaces it.
            mapData = IndoorRoadDataManager.getInstance().getBarricade(dataDir, nlpInfo.buildingId, nlpInfo.floorId);
            if (mapData == null) {
                Logger.logInfo("DTPF", "no data," + nlpInfo.buildingId + "," + nlpInfo.floorId);
            } else {
                double[] offset = Logger.getOffset();
                Logger.logInfo("PDR", String.format(Locale.ENGLISH, "lloShift,%.3f,%.3f", offset[0], offset[1]));
            }
            if (Logger.isLoggable()) {
                Logger.log(Log.INFO, "#GRIND#DtPfEstimator", "Finished loading map data, " + ((mapData == null) ? "failed" : "succeed"), null);
            }
        } catch (Exception e) {
            Logger.logError("#GRIND#DtPfEstimator", "loading map data failed", e);
            Logger.logInfo("DTPF", "ld map," + ExceptionFormatter.format(e));
        }
    }

    private static boolean isValidData(FusionData nlpInfo) {
        // accuracy must equal 10.0 exactly, the same value predictAndUpdate requires before
        // weighting and passes as eVar.
        if (nlpInfo != null && nlpInfo.buildingId != null && nlpInfo.floorId != null && nlpInfo.accuracy == 10.0) {
            return true;
        }
        return false;
    }
}
