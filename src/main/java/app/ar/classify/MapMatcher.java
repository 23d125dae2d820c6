/*
 * Snaps a stream of position fixes onto points of a list of road segments and reports a snapped
 * position. update() stores the latest fix and finds the nearest road point. Once that point is
 * within 50 of the road, it sets an anchor and seeds neighbor weights around it; it drops the
 * match when the fix strays more than 100 from the road or from the anchor. predict() builds a
 * candidate window around the anchor and the current match. It spreads neighbor weights onto the
 * candidates through a heading kernel, reweights them by distance to the fix, moves the anchor to
 * the best candidate and reseeds the neighbors for the next call.
 */
package app.ar.classify;

import android.util.Log;
import app.ar.classify.RoadGeometry.NearestPoint;
import app.ar.classify.RoadGeometry.RoadSegment;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * MapMatcher incorporates features including solving probability maximum and is used to map match.
 *
 */
public final class MapMatcher {

  /**
   * Last fix from update(); predict() measures candidate distances from posX/posY and uses speed
   * as the distance kernel's scale.
   */
  private double posX;
  private double posY;
  private double speed;
  private double heading;
  private double turnRate;
  /**
   * Zero after reset, which makes predict() return null; on the first update() the gap test also
   * resets the already empty state.
   */
  private long   lastTime;

  // road segments
  private ArrayList<RoadSegment> segments;
  // map matching
  private boolean        matched      = false;
  /**
   * Nearest road point to the latest fix; its segIndex is passed back to nearestMatch as a hint on
   * the next update().
   */
  private NearestPoint   currentMatch = null;
  /**
   * Road position the filter is centred on: set when a match is acquired, moved to the best
   * candidate by predict(), and compared with the fix in update().
   */
  private SegmentPos     anchor       = null;
  /**
   * Furthest position reported so far, so the output never moves back along the road.
   */
  private SegmentPos     lastPoint    = null;
  /**
   * Candidate window positions in road order, parallel to candidateWeight and weights.
   */
  private SegmentPos[]   candidatePos = null;
  /**
   * Positions whose weights seed the next prediction, parallel to neighborWeight.
   */
  private SegmentPos[]   neighborPos  = null;
  // candidate weights: candidateWeight(prediction) -> weights(update) -> neighborWeight(predict)
  private double[]       candidateWeight;
  private double[]       weights;
  private double[]       neighborWeight;
  private GeoPoint       kalman       = new GeoPoint();

  /**
   * Clears the match and motion values and installs a new segment list; update() returns at once
   * while that list is empty.
   */
  public final void reset(ArrayList<RoadSegment> segs) {
    
    Logger.log(Log.DEBUG, "MapMatcher", "reset()", null);
    
    this.resetState(1);
    this.segments = null;
    this.lastTime = 0L;
    this.turnRate = 0.0;
    this.heading  = 0.0;
    this.speed    = 0.0;
    this.posY     = 0.0;
    this.posX     = 0.0;
    
    this.segments = segs;
  }

  /**
   * Drops the match and all weight arrays so the next update() must acquire a match again; reason
   * is logged: 1 from reset, 2 from a stale time, 3 from drift.
   */
  private void resetState(int reason) {
    
    Logger.log(Log.DEBUG, "MapMatcher", "resetMM:" + String.valueOf(reason), null);
    
    this.matched         = false;
    this.currentMatch    = null;
    this.lastPoint       = null;
    this.candidatePos    = null; this.anchor = null;
    // Nulling the arrays makes computeNeighbors and predict() reallocate them, since both test for
    // null before length.
    this.neighborPos     = null; this.weights = (this.candidateWeight = (this.neighborWeight = null));
    this.kalman.set(0.0, 0.0, 0.0);
    
  }

  public final void update(long time, double x, double y, double speed, double heading, double turnRate) {
    
    if (AppUtils.isEmptyCollection(this.segments)) {
      return;
    }
    // A gap of more than 120000 since the previous fix restarts matching from scratch.
    if (time - this.lastTime > 120000L) {
      this.resetState(2);
    }
    this.lastTime = time;
    this.posX = x;
    this.posY = y;
    this.speed = speed;
    this.heading = heading;
    this.turnRate = turnRate;
    int hint_segIndex = (this.currentMatch == null ? -1 : this.currentMatch.segIndex);
    this.currentMatch = RoadGeometry.nearestMatch(this.segments, x, y, hint_segIndex, 200.0, 200.0);
    // currentMatch is dereferenced without a null test, so nearestMatch must return an object.
    if (!this.matched && this.currentMatch.distance < 50.0) {
      this.anchor = new SegmentPos(this.currentMatch.segIndex, this.currentMatch.pointIndex);
      // Window half-length from speed, clamped to 10..25 points: speed 30 gives 12, speed 100
      // gives 40 and clamps to 25, speed 5 gives 2 and rises to 10.
      int step = (int)(speed * 0.4);
      step = Math.max(10, step);
      step = Math.min(25, step);
      // The neighbor window starts at the windowStart position, and its length is the sum of both
      // point counts.
      SearchRange ahead = RoadGeometry.windowStart(this.segments, this.anchor, step);
      SearchRange behind = RoadGeometry.windowEnd(this.segments, this.anchor, step);
      // hint_segIndex is reused here as the neighbor window length, not a segment index.
      hint_segIndex = ahead.count + behind.count;
      this.computeNeighbors(this.segments, new SegmentPos(ahead.segIndex, ahead.pointIndex), hint_segIndex);
      this.matched = true;
    }
    // Drift test: the fix is over 100 from the road, or offsetBetween reports over 100 between the
    // matched point and the anchor.
    if (this.matched && (this.currentMatch.distance > 100.0 
        || RoadGeometry.offsetBetween(this.segments, this.currentMatch.segIndex, this.currentMatch.pointIndex, 
            this.anchor.segIndex, this.anchor.pointIndex) > 100.0)) {
      
      this.matched = false;
      this.resetState(3);
    }
  }

  /**
   * Walks from start through later segments, beginning each at point 0, fills up to windowLen
   * positions and weights each by a speed-scaled distance kernel to the last fix, then normalises.
   * If the road ends first, the loop leaves the trailing slots as they were.
   */
  private void computeNeighbors(ArrayList<RoadSegment> segs, SegmentPos start, int windowLen) {
    int len = windowLen;
    // Arrays are kept when the length matches, and positions are overwritten in place with set().
    if (this.neighborWeight == null || this.neighborWeight.length != len) {
      this.neighborWeight = new double[len];
      this.neighborPos = new SegmentPos[len];
      for (int i = 0; i < len; ++i) {
        this.neighborPos[i] = new SegmentPos(0, 0);
      }
    }
    double sum = 0.0;
    int cnt = 0;
    for (int si = start.segIndex; si < segs.size() && cnt < len; ++si) {
      int startPoint = (si == start.segIndex ? start.pointIndex : 0);
      for (int pi = startPoint; pi < segs.get(si).pointCount && cnt < len; ++cnt, ++pi) {
        this.neighborPos[cnt].set(si, pi);
        GeoPoint pt = segs.get(si).pointAt(pi);
        double d = DistanceUtil.distance(this.posX, this.posY, pt.latitude, pt.longitude);
        double k = DistanceUtil.kernel(d, this.speed);
        this.neighborWeight[cnt] = k;
        sum += k;
      }
    }
    // inv is 0 when nothing was summed, avoiding a division by zero.
    double inv = (sum == 0.0 ? 0.0 : 1.0 / sum);
    Logger.scaleRow(this.neighborWeight, this.neighborWeight, inv);
  }

  /**
   * Returns null with no match, no fix, a fix at (0,0), or a fix older than 10000, which also
   * resets. Otherwise it runs one predict-and-update cycle and returns the chosen road point.
   */
  public final MatchOutput predict(long currentTime) {
    if (!this.matched) {
      return null;
    }
    if (this.lastTime == 0L || Logger.near(this.posX, 0.0) && Logger.near(this.posY, 0.0)) {
      return null;
    }
    if (currentTime - this.lastTime > 10000L) {
      this.resetState(2);
      return null;
    }
    
    // Window of 20 points each side of the anchor, widened below if currentMatch lies outside it.
    final int RANGE = 20;
    SearchRange aheadRange = RoadGeometry.windowStart(this.segments, this.anchor, RANGE);
    // Positions order by segment, then point: (2,5) comes before (3,0).
    if (this.currentMatch.segIndex < aheadRange.segIndex 
        || this.currentMatch.segIndex == aheadRange.segIndex && this.currentMatch.pointIndex < aheadRange.pointIndex) {
      aheadRange.set(this.currentMatch.segIndex, this.currentMatch.pointIndex, aheadRange.count);
    }
    SearchRange behindRange = RoadGeometry.windowEnd(this.segments, this.anchor, RANGE);
    if (this.currentMatch.segIndex > behindRange.segIndex 
        || this.currentMatch.segIndex == behindRange.segIndex && this.currentMatch.pointIndex > behindRange.pointIndex) {
      behindRange.set(this.currentMatch.segIndex, this.currentMatch.pointIndex, behindRange.count);
    }
    
    int candCount = RoadGeometry.countBetween(this.segments, aheadRange.segIndex, aheadRange.pointIndex,
        behindRange.segIndex, behindRange.pointIndex);
    
    
    // The three candidate arrays are reallocated together so they stay parallel.
    if (this.candidateWeight == null || this.candidateWeight.length != candCount) {
      this.weights         = new double[candCount];
      this.candidateWeight = new double[candCount];
      this.candidatePos    = new SegmentPos[candCount];
      for (int c = 0; c < candCount; ++c) {
        this.candidatePos[c] = new SegmentPos(0, 0);
      }
    }
    int index = 0;
    for (int segI = aheadRange.segIndex; segI < this.segments.size() && index < candCount; ++segI) {
      
      int ptI = (segI == aheadRange.segIndex ? aheadRange.pointIndex : 0);
      for (; ptI < this.segments.get(segI).pointCount && index < candCount; ++index, ++ptI) {
        
        this.candidatePos[index].set(segI, ptI);
      }
    }
    // candidateWeight is rebuilt below by summing neighbor contributions.
    Arrays.fill(this.candidateWeight, 0.0);

    ArrayList<RoadSegment> segs      = this.segments;
    double[]               prevW     = this.candidateWeight;
    SegmentPos[]           curr      = this.candidatePos;
    double[]               nextW     = this.neighborWeight;
    SegmentPos[]           nextSegPos = this.neighborPos;
    double                 hdg       = this.heading;
    // A zero heading widens the angle kernel to 20; otherwise it is 10.
    double angleScale     = (Logger.isZero(hdg) ? 20.0 : 10.0);
    // outer: current candidate
    for (int currentI = 0; currentI < prevW.length; ++currentI) {
      // inner: adjacent neighbor
      for (int neighborI = 0; neighborI < nextW.length; ++neighborI) {
        if (segs.get(nextSegPos[neighborI].segIndex).pointCount <= 0) {
          continue;
        }
        int fromA = curr[currentI].segIndex;
        int fromB = curr[currentI].pointIndex;
        int toA   = nextSegPos[neighborI].segIndex;
        int toB   = nextSegPos[neighborI].pointIndex;
        // Point count between candidate and neighbor times 10, negated when the candidate lies
        // first: 3 points with the candidate first gives -30.
        double signDist = RoadGeometry.countBetween(segs, fromA, fromB, toA, toB);
        double angle = signDist * 10.0;
        if (fromA < toA || fromA == toA && fromB < toB) {
          angle = -angle;
        }
        double alpha = Math.abs(angle - this.heading);
        // The kernel of the gap to the stored heading scales each neighbor's weight before it is
        // added to the candidate.
        double k = DistanceUtil.kernel(alpha, angleScale);
        prevW[currentI] += k * nextW[neighborI];
      }
    }
    double total = Logger.sumRange(prevW, 0, prevW.length);
    // Near-zero total falls back to uniform weights: 40 candidates each get 0.025.
    if (Logger.near(total, 0.0)) {
      Arrays.fill(prevW, 1.0 / prevW.length);
    } else {
      Logger.scaleRow(prevW, prevW, 1.0 / total);
    }
    // Position update step
    final byte matchType = 12;

    //MapUpdate
    long dt = currentTime - this.lastTime;
    // Only a fix younger than 3000 reweights by distance; otherwise kw stays 1 and the predicted
    // weights carry through.
    boolean isRecentUpdate = dt < 3000L;
    
    double       sumWeight = 0.0;
    SegmentPos[] allPos    = this.candidatePos;
    for (int i = 0; i < allPos.length; ++i) {
      double kw = 1.0;
      if (isRecentUpdate) {
        RoadSegment seg  = this.segments.get(this.candidatePos[i].segIndex);
        GeoPoint    node = seg.pointAt(this.candidatePos[i].pointIndex);
        double dist = DistanceUtil.distance(node.latitude, node.longitude, this.posX, this.posY);
        kw = DistanceUtil.kernel(dist, this.speed);
      }
      double cw = this.candidateWeight[i];
      double nw = kw * cw;
      this.weights[i] = nw;
      sumWeight += nw;
    }
    // If the product underflows, keep the predicted weights.
    if (sumWeight < 1.0E-300) {
      System.arraycopy(this.candidateWeight, 0, this.weights, 0, this.candidateWeight.length);
    } else {
      double scale = 1.0 / sumWeight;
      Logger.scaleRow(this.weights, this.weights, scale);
    }
    int argMax = Logger.argMax(this.weights);
    this.anchor.set(this.candidatePos[argMax]);
    double wVal = this.weights[argMax];
    int windowRadius = 1;
    // Grow a radius around argMax until it covers 0.99 of the weight: argMax 0.5 with neighbors
    // 0.3 and 0.2 stops at radius 2, which the clamp then raises to 10.
    while (wVal < 0.99) {
      double left  = (argMax + windowRadius < this.weights.length ? this.weights[argMax + windowRadius] : 0.0);
      double right = (argMax - windowRadius >= 0 ? this.weights[argMax - windowRadius] : 0.0);
      wVal += left + right;
      ++windowRadius;
    }
    windowRadius = Math.max(windowRadius, 10);
    windowRadius = Math.min(windowRadius, 20);
    // Window cut at the array ends: argMax 3, radius 10, 30 weights gives startIdx 0 and length
    // 13.
    int startIdx   = Math.max(0, argMax - windowRadius);
    int window     = Math.min(this.weights.length - 1, argMax + windowRadius) - startIdx;
    int lastIdx    = Math.min(this.weights.length - 1, argMax + windowRadius) - startIdx;
    // computeNeighbors refreshes positions from the window start, then its first lastIdx weights
    // are overwritten with the posterior weights from startIdx.
    this.computeNeighbors(this.segments, this.candidatePos[startIdx], window);
    System.arraycopy(this.weights, startIdx, this.neighborWeight, 0, lastIdx);
    SegmentPos anchor;
    // The output does not step back. A new anchor is taken only when it is not behind the last
    // output: a later segment, or the same segment at a pointIndex at least the last output's.
    // Otherwise the previous point is reported again.
    if (this.lastPoint == null) {
      // A separate copy, because this.anchor is moved in place on later calls.
      this.lastPoint = new SegmentPos(this.anchor.segIndex, this.anchor.pointIndex);
      anchor = this.anchor;
    } else if (this.anchor.segIndex > this.lastPoint.segIndex
        || this.anchor.segIndex == this.lastPoint.segIndex && this.anchor.pointIndex >= this.lastPoint.pointIndex) {
      this.lastPoint.set(this.anchor);
      anchor = this.anchor;
    } else {
      anchor = this.lastPoint;
    }
    RoadSegment seg  = this.segments.get(anchor.segIndex);
    GeoPoint    node = seg.pointAt(anchor.pointIndex);
    GeoPoint    node1= new GeoPoint(node);
    double accuracy = 0.0;
    return new MatchOutput(currentTime, matchType, node1.latitude, node1.longitude, accuracy, this.speed, this.heading, 
        this.segments.get(anchor.segIndex).bearing);
  }
}
