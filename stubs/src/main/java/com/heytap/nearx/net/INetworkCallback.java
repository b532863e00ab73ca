// Stand-in for the outside network library: network availability check.
package com.heytap.nearx.net;

/** Tells whether the network can be used. */
public interface INetworkCallback {

    boolean isNetworkAvailable();

    /** Always answers true. */
    INetworkCallback DEFAULT = () -> true;
}
