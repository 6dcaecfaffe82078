// Stand-in for the PLM platform: hands out the continuous quantity service.
package com.lanvebex.platform.model.services;

public class MdContinuousQuantityServicesProvider {

    private static final IMdContinuousQuantityServices service = new IMdContinuousQuantityServices();

    public static IMdContinuousQuantityServices getMdContinuousQuantityServices() {
        return service;
    }
}
