/* Stand-in for the Google Play services client (no Google Play services app runs here): see README. */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
