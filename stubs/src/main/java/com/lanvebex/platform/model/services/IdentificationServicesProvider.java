// Stand-in for the PLM platform: hands out the identification service.
package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.itf.IOxidService;

public class IdentificationServicesProvider {

    private static final IOxidService service = new IOxidService();

    public static IOxidService getOxidService() {
        return service;
    }
}
