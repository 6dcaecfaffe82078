// Stand-in for the PLM platform: hands out the attribute access service.
package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.itf.IAttributesAccess;

public class BrowseServicesProvider {

    private static final IAttributesAccess service = new IAttributesAccess();

    public static IAttributesAccess getAttributesAccessServices() {
        return service;
    }
}
