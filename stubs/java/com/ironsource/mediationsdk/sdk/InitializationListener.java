// Stand-in for IronSource's InitializationListener: told when IronSource.init has completed.
package com.ironsource.mediationsdk.sdk;

public interface InitializationListener {

    void onInitializationComplete();
}
