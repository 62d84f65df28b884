/*
 * Single-method listener that receives an already parsed activity result as a plain Object.
 */
package activityresult;

public interface ResultCallback {
    void onResult(Object result);
}
