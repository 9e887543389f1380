/* Stand-in for afinal's AjaxCallBack (library not served by any registry): callbacks of a
   FinalHttp request, all delivered on the main looper; the defaults do nothing. */
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {

    /** count = total bytes (-1 if unknown), current = bytes received so far. */
    public void onLoading(long count, long current) {
    }

    public void onSuccess(T t) {
    }

    /** errorNo = HTTP status code, or 0 when no response was received. */
    public void onFailure(Throwable t, int errorNo, String strMsg) {
    }
}
