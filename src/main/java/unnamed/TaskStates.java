/*
 * String constants naming three task states; each value equals its own field name.
 */
package unnamed;

import androidx.annotation.NonNull;

public final class TaskStates {
  @NonNull public static final String CREATED = "CREATED";
  @NonNull public static final String RUNNING = "RUNNING";
  @NonNull public static final String SUSPENDED = "SUSPENDED";
}
