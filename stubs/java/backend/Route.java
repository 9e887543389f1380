/*
 * Stand-in for the app's backend (NOT the real server): used only by the Robolectric tests,
 * which reach it over HTTP(S) on 127.0.0.1 through stubs/hosts.
 */
package backend;

/**
 * One backend endpoint, looked up by the last path segment without ".action".
 * Return a String (sent as-is) or any other object (sent as Gson JSON); null is sent as
 * {"errorCode":"ACK"}. An exception becomes HTTP 500.
 */
public interface Route {
    Object handle(Req req) throws Exception;
}
