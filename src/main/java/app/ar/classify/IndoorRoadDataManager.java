/*
 * Shared entry point for a building's indoor road data. It caches the most recently loaded
 * barricade grid and floor grid, and reloads them from disk through IndoorRoadFiles only when the
 * requested building or floor changes. It also starts downloads through DownloadManager.
 * currentBuildingId, guarded by lock, remembers the building last requested for download so that
 * repeated requests for it are dropped; the download callback clears it on failure. The two caches
 * are read and replaced without locking.
 */
package app.ar.classify;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.File;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class IndoorRoadDataManager {
    private volatile String currentBuildingId;
    private static final String tag = IndoorRoadDataManager.class.getSimpleName();
    private static volatile IndoorRoadDataManager instance;
    private Lock lock = new ReentrantLock();
    private BarricadeData barricadeData = null;
    private MetricSet floorGrid = null;

    public interface DownloadListener {
        void onResult(int code, String message);
    }

    private IndoorRoadDataManager() {
    }

    public static IndoorRoadDataManager getInstance() {
        if (instance == null) {
            synchronized (IndoorRoadDataManager.class) {
                if (instance == null) {
                    instance = new IndoorRoadDataManager();
                }
            }
        }
        return instance;
    }

    /**
     * floorId is the data file name searched for and is kept as dataType. A failed load leaves
     * null, so the next call tries again.
     */
    @Nullable
    public final BarricadeData getBarricade(File rootDir, String buildingId, String floorId) {
        if (this.barricadeData == null || !this.barricadeData.buildingId.equals(buildingId) || !this.barricadeData.dataType.equals(floorId)) {
            Logger.log(Log.INFO, tag, "timetick! " + System.currentTimeMillis() + " init load indoor boundary grid", null);
            this.barricadeData = IndoorRoadFiles.loadBarricade(rootDir, buildingId, floorId);
            Logger.log(Log.INFO, tag, "timetick! " + System.currentTimeMillis() + " init load indoor boundary grid finished", null);
        }
        return this.barricadeData;
    }

    /**
     * Cached by building id, which the floor grid carries in its name field. A null result is not
     * cached, so the next call reads the file again.
     */
    @Nullable
    public final MetricSet getFloorGrid(File rootDir, String buildingId) {
        if (this.floorGrid == null || !this.floorGrid.name.equals(buildingId)) {
            this.floorGrid = IndoorRoadFiles.loadFloorGrid(rootDir, buildingId);
        }
        return this.floorGrid;
    }

    /**
     * Returns false without downloading when the id is null, empty or equal to the building
     * already requested; otherwise returns DownloadManager.download's answer. Codes 0 and 1 keep
     * the id recorded, so later calls for the same building return false until another building is
     * requested.
     */
    public final boolean downloadIndoorData(Context context, String buildingId, final DownloadListener listener) {
        if (buildingId == null || buildingId.equals("")) {
            return false;
        }
        this.lock.lock();
        try {
            if (this.currentBuildingId == null || !this.currentBuildingId.equals(buildingId)) {
                this.currentBuildingId = buildingId;
            } else {
                return false;
            }
        } catch (Exception e) {
            Logger.logError(tag, "download err", e);
        } finally {
            this.lock.unlock();
        }
        Logger.log(Log.INFO, tag, "new building id, download indoor road data", null);
        Logger.trace("UDL", "dl," + buildingId);
        // When DownloadManager is busy it answers code 4 on this thread, which clears the recorded
        // id again before this call returns false.
        return DownloadManager.getInstance().download(context, buildingId, new DownloadManager.DownloadCallback() {
            @Override
            public final void onResult(int code, String message) {
                Logger.log(Log.INFO, tag, "download code = " + code + " message = " + message, null);
                // allow a retry for the same building after a failed download
                if (code != 0 && code != 1) {
                    IndoorRoadDataManager.this.lock.lock();
                    IndoorRoadDataManager.this.currentBuildingId = null;
                    IndoorRoadDataManager.this.lock.unlock();
                }
                if (listener != null) {
                    listener.onResult(code, message);
                    Logger.trace("UDL", "dl,code=" + code);
                }
            }
        });
    }
}
