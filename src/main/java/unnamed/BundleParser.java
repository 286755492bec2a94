/*
 * Rebuilds an AddPeersArgs from a slice of marshalled Parcel bytes by reading a Bundle, its
 * participant list and a long.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;

public final class BundleParser {
    public AddPeersArgs fromBytes(long timestampEpochMs, byte[] bytes, int offset, int length) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, offset, length);
        // Unmarshalling leaves the position at the end, so it must be reset before readBundle.
        parcel.setDataPosition(0);
        Bundle bundle = parcel.readBundle(Bundle.class.getClassLoader());
        parcel.recycle();
        ArrayList participants = (ArrayList) NullChecks.checkNotNull(bundle.getParcelableArrayList("c"));
        // The caller's timestamp is stored beside the long read from key "d".
        return new AddPeersArgs(
                BundleLists.fromBundleList(item -> ParticipantBundles.toParticipant((Bundle) item), participants),
                timestampEpochMs,
                bundle.getLong("d"));
    }
}
