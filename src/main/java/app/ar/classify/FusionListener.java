package app.ar.classify;

import android.location.Location;

/**
 * data adapter listener for fusion.
 */
public interface FusionListener {

    /**
     * 更新位置
     *
     * @param indoorLocation 结果
     * @param status         状态
     */
    void onLocation(Location indoorLocation, int status);

    /**
     * Called with every AR sample while this listener is set as arListener.
     */
    void onArDataInfo(ArDataInfo data);
}
