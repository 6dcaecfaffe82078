// Stand-in for the PLM platform: hands out the navigation handle provider.
package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.itf.nav.INavBusProvider;

public class NavigationServicesProvider {

    private static final INavBusProvider provider = new INavBusProvider();

    public static INavBusProvider getNavBusProvider() {
        return provider;
    }
}
