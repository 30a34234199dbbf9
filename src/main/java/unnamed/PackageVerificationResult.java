/*
 * Immutable outcome of checking one package: a validity flag, plus a message and a cause for
 * failures. Callers build it with success or failure, then either read isValid or call
 * throwIfInvalid to turn a failure into an exception.
 */
package unnamed;

import androidx.annotation.NonNull;
import com.google.errorprone.annotations.CheckReturnValue;

import javax.annotation.Nullable;

@CheckReturnValue
public class PackageVerificationResult {
   public final String packageName;
   public final boolean valid;
   @Nullable
   public final String message;
   @Nullable
   public final Throwable cause;

   public PackageVerificationResult(String packageName, int code, boolean valid, @Nullable String message, @Nullable Throwable cause) {
      this.packageName = packageName;
      this.valid = valid;
      this.message = message;
      this.cause = cause;
   }

   @NonNull
   public static PackageVerificationResult failure(@NonNull String packageName, @NonNull String message, @Nullable Throwable cause) {
      // A failure is never valid; its message and cause are kept for throwIfInvalid.
      return new PackageVerificationResult(packageName, 1, false, message, cause);
   }

   @NonNull
   public static PackageVerificationResult success(@NonNull String packageName, int code) {
      return new PackageVerificationResult(packageName, code, true, null, null);
   }

   /**
    * Does nothing when valid. Otherwise the message gets a fixed prefix, so a null message yields
    * "PackageVerificationRslt: null", and the SecurityException carries the cause only when one
    * was given.
    */
   public final void throwIfInvalid() {
      if (!this.valid) {
         String msg = this.message;
         Throwable cause = this.cause;
         StringBuilder sb = new StringBuilder();
         sb.append("PackageVerificationRslt: ");
         sb.append(String.valueOf(msg));
         String str = sb.toString();
         if (cause != null) {
            throw new SecurityException(str, cause);
         } else {
            throw new SecurityException(str);
         }
      }
   }

   public final boolean isValid() {
      return this.valid;
   }
}
