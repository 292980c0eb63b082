// Stand-in for the uni-app SDK's module base class (DCloud's SDK is served by no registry here).
package io.dcloud.feature.uniapp.common;

/** Base of the native modules that the host loads for a page. */
public abstract class UniModule {
}
