package com.heytap.nearx.cloudconfig.api;

import com.heytap.nearx.cloudconfig.CloudConfigCtrl;

/**
 * Gives the URL that update checks are sent to. A Java interface, so Kotlin callers read
 * {@code configUpdateUrl} as a property.
 */
public interface AreaHost {

    /**
     * Called once when the controller starts, before local configs are read.
     */
    void onAttach(CloudConfigCtrl cloudConfig);

    String getConfigUpdateUrl();
}
