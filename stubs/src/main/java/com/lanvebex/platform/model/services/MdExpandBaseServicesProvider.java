// Stand-in for the PLM platform: hands out the expand service.
package com.lanvebex.platform.model.services;

public class MdExpandBaseServicesProvider {

    private static final IMdExpandBaseServices service = new IMdExpandBaseServices();

    public static IMdExpandBaseServices getMdExpandBaseServices() {
        return service;
    }
}
