/* Stand-in for GestureLockView's gesture listener (library not served by any registry):
   onStarted when the first point of a gesture is touched, onComplete with the drawn points'
   digits (e.g. "1235") when the finger is lifted. */
package com.wangnan.library.listener;

public interface OnGestureLockListener {
    void onStarted();

    void onComplete(String result);
}
