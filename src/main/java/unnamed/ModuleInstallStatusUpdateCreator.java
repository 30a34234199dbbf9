/*
 * Rebuilds a ModuleInstallStatusUpdate from a Parcel for the Parcelable machinery. It reads tagged
 * fields up to the end position given by i4a.i0, routes each one by field id into a local value,
 * and then passes those values to the constructor.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate;

public final class ModuleInstallStatusUpdateCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      int end = i4a.i0(parcel);
      Long totalBytes = null;
      Long downloadedBytes = null;
      int sessionId = 0;
      int id = 0;
      int progress = 0;
      // Field ids map as 1 sessionId, 2 id, 3 downloadedBytes, 4 totalBytes and 5 progress. Any
      // other id is handed to i4a.h0 and the loop goes on. A field that never appears keeps 0 or
      // null.
      while (parcel.dataPosition() < end) {
         int pos = i4a.X(parcel);
         int fieldId = i4a.O(pos);
         if (fieldId != 1) {
            if (fieldId != 2) {
               if (fieldId != 3) {
                  if (fieldId != 4) {
                     if (fieldId != 5) {
                        i4a.h0(parcel, pos);
                     } else {
                        progress = i4a.Z(parcel, pos);
                     }
                  } else {
                     totalBytes = i4a.d0(parcel, pos);
                  }
               } else {
                  downloadedBytes = i4a.d0(parcel, pos);
               }
            } else {
               id = i4a.Z(parcel, pos);
            }
         } else {
            sessionId = i4a.Z(parcel, pos);
         }
      }

      i4a.N(parcel, end);
      return new ModuleInstallStatusUpdate(sessionId, id, downloadedBytes, totalBytes, progress);
   }

   @Override
   public final Object[] newArray(int size) {
      // Creates a typed ModuleInstallStatusUpdate array rather than Object[], with every slot
      // null.
      return new ModuleInstallStatusUpdate[size];
   }
}
