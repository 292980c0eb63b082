// Stand-in for the uni-app SDK's callback (DCloud's SDK is served by no registry here).
package io.dcloud.feature.uniapp.bridge;

/** The JavaScript callback that a page hands to a module method. */
public interface UniJSCallback {
    /** Hands data to the page and keeps the callback for later calls. */
    void invokeAndKeepAlive(Object data);
}
