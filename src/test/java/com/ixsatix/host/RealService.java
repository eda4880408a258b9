package com.ixsatix.host;

import android.app.Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowService;

/**
 * Robolectric's service shadow, with stopSelf() ending the started state as Android does (see
 * {@link RealStartedServices}). Registered in robolectric.properties.
 */
@Implements(Service.class)
public class RealService extends ShadowService {

    @RealObject
    private Service service;

    @Implementation
    @Override
    protected void stopSelf() {
        super.stopSelf();
        RealStartedServices.stopped(service);
    }
}
