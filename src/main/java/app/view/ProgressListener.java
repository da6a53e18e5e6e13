/*
 * Callback that receives progress as a fractional value.
 */
package app.view;

public interface ProgressListener {

    void onProgress(double fraction);

}
