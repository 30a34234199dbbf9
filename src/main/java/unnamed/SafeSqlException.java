/*
 * An SQLException whose failures while setting a cause are logged rather than thrown out of the
 * constructor.
 */
package unnamed;

import org.greenrobot.greendao.DaoLog;

import android.database.SQLException;

public class SafeSqlException extends SQLException {

  private static final long serialVersionUID = -5877937327907457779L;

  public SafeSqlException() {
    super();
  }

  public SafeSqlException(String reason) {
    super(reason);
  }

  public SafeSqlException(String reason, Throwable cause) {
    super(reason);
    safeInitCause(cause);
  }

  public SafeSqlException(Throwable cause) {
    safeInitCause(cause);
  }

  public void safeInitCause(Throwable cause) {
    try {
      // initCause throws if a cause is already set or if the cause is this exception itself, and
      // the catch keeps construction from failing in those cases.
      initCause(cause);
    } catch (Throwable t) {
      DaoLog.e("Could not set initial cause", t);
      DaoLog.e("Initial cause is:", cause);
    }
  }
}
