package app.ar.classify;

import android.location.Location;

/** Receives the VDR engine's locations and status changes. */
public interface VdrListener {
    void onVdrLocation(Location location);

    void onVdrStatus(int status, String desc);
}
