package app.ar.classify;

import android.location.Location;

/**
 * data adapter listener for fusion.
 */
public interface FusionListener {

    /**
     * 更新位置
     *
     * @param location       结果
     * @param coordinateType 坐标类型
     */
    void onLocation(Location location, int coordinateType);

    /**
     * Called with every AR sample while this listener is set as arListener.
     */
    void onArDataInfo(ArDataInfo data);
}
