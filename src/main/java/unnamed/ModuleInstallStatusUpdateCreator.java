/*
 * Rebuilds a ModuleInstallStatusUpdate from a Parcel for the Parcelable machinery. It reads tagged
 * fields up to the end position given by SafeParcelReader.validateObjectHeader, routes each one by field id into a local value,
 * and then passes those values to the constructor.
 */
package unnamed;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate;

public final class ModuleInstallStatusUpdateCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      int end = SafeParcelReader.validateObjectHeader(parcel);
      Long totalBytes = null;
      Long downloadedBytes = null;
      int sessionId = 0;
      int id = 0;
      int progress = 0;
      // Field ids map as 1 sessionId, 2 id, 3 downloadedBytes, 4 totalBytes and 5 progress. Any
      // other id is handed to SafeParcelReader.skipUnknownField and the loop goes on. A field that never appears keeps 0 or
      // null.
      while (parcel.dataPosition() < end) {
         int pos = SafeParcelReader.readHeader(parcel);
         int fieldId = SafeParcelReader.getFieldId(pos);
         if (fieldId != 1) {
            if (fieldId != 2) {
               if (fieldId != 3) {
                  if (fieldId != 4) {
                     if (fieldId != 5) {
                        SafeParcelReader.skipUnknownField(parcel, pos);
                     } else {
                        progress = SafeParcelReader.readInt(parcel, pos);
                     }
                  } else {
                     totalBytes = SafeParcelReader.readLongObject(parcel, pos);
                  }
               } else {
                  downloadedBytes = SafeParcelReader.readLongObject(parcel, pos);
               }
            } else {
               id = SafeParcelReader.readInt(parcel, pos);
            }
         } else {
            sessionId = SafeParcelReader.readInt(parcel, pos);
         }
      }

      SafeParcelReader.ensureAtEnd(parcel, end);
      return new ModuleInstallStatusUpdate(sessionId, id, downloadedBytes, totalBytes, progress);
   }

   @Override
   public final Object[] newArray(int size) {
      // Creates a typed ModuleInstallStatusUpdate array rather than Object[], with every slot
      // null.
      return new ModuleInstallStatusUpdate[size];
   }
}
