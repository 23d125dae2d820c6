/*
 * Tracks a probability for each floor of a building, keyed by floor height, and reports the most
 * likely floor. initFilter must succeed, setting ready, before refresh is used. Each refresh runs
 * smoothWeights, applyBaroWeights and pickBestFloor in that order. These steps share the kernel
 * scratch array and two weight lists, which keep the input entries' floor order: smoothWeights
 * spreads floorWeights into prevWeights, applyBaroWeights scales those by the reported height and
 * writes the normalised result back into floorWeights, and pickBestFloor reads it.
 */
package app.ar.classify;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public final class FloorFilter {

	TaggedValue currentFloor;
	private ArrayList<FloorWeight> floorWeights;
	private ArrayList<FloorWeight> prevWeights;
	private double lastBaroHeight;
	private double[] kernel;
	boolean ready = false;
	private boolean useBaro;
	/**
	 * Wall-clock time of a successful initFilter; refresh enables the barometer only 3000 ms after
	 * it, while deltaT comes from the caller's millis through lastTime.
	 */
	private long startTime;
	private long lastTime;

	public final boolean initFilter(final MetricSet floorList, String floorId, double baroHeight, long millis) {
		if (floorList == null) {
			return false;
		}
		ArrayList<TaggedValue> floors = floorList.entries;
		if (AppUtils.isEmptyCollection(floors)) {
			Logger.log(Log.DEBUG, "#GRIND#FloorFilter", "floor list is empty", null);
			return false;
		}
		floorWeights = new ArrayList<>();
		prevWeights = new ArrayList<>();
		double sum = 0.0;
		kernel = new double[floors.size()];
		for (int i = 0; i < floors.size(); i++) {
			// Each floor is weighted by its height distance Δh from the reported floor as
			// exp(-Δh/8)/8: Δh 0 gives 0.125 and Δh 4 about 0.076, and dividing by sum then turns
			// these into initial weights.
			double heightDiff = Math.abs(floors.get(i).value - ((Double) floorList.toMap().get(floorId)).doubleValue());
			kernel[i] = Math.exp(-heightDiff / 8.0) / 8.0;
			sum += kernel[i];
			if (floors.get(i).name.equals(floorId)) {
				currentFloor = floors.get(i);
			}
		}
		for (int i = 0; i < floors.size(); i++) {
			floorWeights.add(new FloorWeight(floors.get(i), kernel[i] / sum));
			prevWeights.add(new FloorWeight(floors.get(i), 0.0));
		}
		lastTime = millis;
		// Succeeds only when some entry's name matched floorId; otherwise ready stays false and
		// the estimator skips refresh.
		if (currentFloor != null && currentFloor.name.equals(floorId)) {
			Logger.log(Log.DEBUG, "#GRIND#FloorFilter", "Floor filter initialized, floorId: " + floorId + ", and baroHeight: " + baroHeight, null);
			startTime = System.currentTimeMillis();
			ready = true;
			return true;
		} else {
			Logger.log(Log.DEBUG, "#GRIND#FloorFilter", "Floor filter failed in initialization", null);
			return false;
		}
	}

	public final void refresh(double floorHeight, double baroHeight, long millis) {
		Logger.log(Log.DEBUG, "#GRIND#FloorFilter",
				"Refresh floor filter info: " + floorHeight + "," + baroHeight + "," + millis + "," + true, null);
		double deltaT = (millis - lastTime) / 1000.0;
		// A non-positive interval returns before lastTime or lastBaroHeight change, so the next
		// call still measures from the earlier sample.
		if (deltaT <= 0.0) {
			Logger.log(Log.DEBUG, "#GRIND#FloorFilter", "delta T is negative!", null);
			return;
		}
		useBaro = System.currentTimeMillis() - startTime > 3000L && SensorProvider.barometerAvailable;
		Logger.log(Log.DEBUG, "#GRIND#FloorFilter", "Use barometer: " + useBaro, null);
		lastTime = millis;
		// lastBaroHeight starts at 0.0, so the first refresh, and any refresh after a reading of
		// exactly 0.0, treats the barometer change as 0.
		double deltaBaroHeight = (lastBaroHeight == 0.0) ? 0.0 : (baroHeight - lastBaroHeight);
		Logger.log(Log.DEBUG, "#GRIND#FloorFilter", "Delta Baro Height: " + deltaBaroHeight, null);
		// Order matters: smoothWeights and applyBaroWeights both read the floorWeights left by the
		// last refresh before applyBaroWeights overwrites them, and pickBestFloor needs the new
		// ones.
		smoothWeights(deltaBaroHeight, deltaT);
		applyBaroWeights(floorHeight, deltaBaroHeight);
		pickBestFloor();
		Logger.logInfo("FLR",
				String.format(Locale.ENGLISH, "flr,%.3f,%.3f,%.3f,%s", floorHeight, baroHeight, deltaBaroHeight, currentFloor.name));
		lastBaroHeight = baroHeight;
	}

	/**
	 * Prediction step: each floor i spreads its weight over floors j with a Laplace kernel of
	 * scale deltaT/4, normalised per row so total weight is kept. With deltaT 1 s the scale is
	 * 0.25, so a 3 m jump receives about exp(-12) of the weight; longer gaps widen the spread.
	 * With the barometer, the kernel is centred on deltaBaroHeight and its scale grows by
	 * (|deltaBaroHeight| + 0.5).
	 */
	private void smoothWeights(double deltaBaroHeight, double deltaT) {
		for (FloorWeight fw : prevWeights) {
			fw.weight = 0.0;
		}
		int n = floorWeights.size();
		for (int i = 0; i < n; i++) {
			Arrays.fill(kernel, 0.0);
			double sum = 0.0;
			for (int j = 0; j < n; j++) {
				double weight = 0;
				double dist = floorWeights.get(j).floor.value - floorWeights.get(i).floor.value;
				if (!useBaro) {
					weight = Math.exp(-Math.abs(dist) / (deltaT / 4.0)) / (deltaT / 4.0);
				} else {
					weight = (Math.exp(-Math.abs(dist - deltaBaroHeight) / (deltaT / 4.0) / (Math.abs(deltaBaroHeight) + 0.5)) / (deltaT / 4.0)) / (Math.abs(deltaBaroHeight) + 0.5);
				}
				kernel[j] = weight;
				sum += weight;
			}
			for (int j = 0; j < n; j++) {
				kernel[j] /= sum;
				prevWeights.get(j).weight = prevWeights.get(j).weight + floorWeights.get(i).weight * kernel[j];
			}
		}
	}

	/**
	 * Multiplies by exp(-|h − floorHeight|/8). Small baro changes add a second factor. The result
	 * is renormalised into floorWeights.
	 */
	private void applyBaroWeights(double floorHeight, double deltaBaroHeight) {
		double weightSum = 0.0;
		// The shift kernel applies only for small barometer changes; kernel[j] then holds the old
		// posterior moved by deltaBaroHeight and blurred with scale 4.
		if (useBaro && Math.abs(deltaBaroHeight) < 0.5) {
			Arrays.fill(kernel, 0.0);
			for (int i = 0; i < floorWeights.size(); i++) {
				for (int j = 0; j < prevWeights.size(); j++) {
					double dist = prevWeights.get(j).floor.value - floorWeights.get(i).floor.value;
					kernel[j] += floorWeights.get(i).weight * Math.exp(-Math.abs(dist - deltaBaroHeight) / 4.0) / 4.0;
				}
			}
		}
		for (int i = 0; i < prevWeights.size(); i++) {
			double dist = prevWeights.get(i).floor.value - floorHeight;
			double currentWeight = (Math.exp(-Math.abs(dist) / 8.0) / 8.0) * prevWeights.get(i).weight;
			if (useBaro && Math.abs(deltaBaroHeight) < 0.5) {
				currentWeight *= kernel[i];
			}
			weightSum += currentWeight;
			prevWeights.get(i).weight = currentWeight;
		}
		for (int i = 0; i < floorWeights.size(); i++) {
			floorWeights.get(i).weight = prevWeights.get(i).weight / weightSum;
		}
	}

	/**
	 * The strict comparison keeps the earliest floor on ties; the returned value is the winner's
	 * normalised weight.
	 */
	private double pickBestFloor() {
		FloorWeight best = floorWeights.get(0);
		double weight = floorWeights.get(0).weight;
		for (int i = 1; i < floorWeights.size(); i++) {
			if (floorWeights.get(i).weight > best.weight) {
				best = floorWeights.get(i);
				weight = floorWeights.get(i).weight;
			}
		}
		currentFloor = best.floor;
		return weight;
	}

	static final class FloorWeight {
		TaggedValue floor;
		double weight;

		public FloorWeight(TaggedValue tv, double weight) {
			this.floor = tv;
			this.weight = weight;
		}
	}
}
