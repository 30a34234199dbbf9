/*
 * Callback interface through which a ResultData is handed over in onResult.
 */
package unnamed;

public interface ResultListener {

    void onResult(ResultData result);
}
