// Stand-in for the PLM platform: a product-side container of one object or one connection.
package com.lanvebex.platform.model.product;

import com.lanvebex.platform.model.itf.nav.INavBus;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;

public class PrdNavBusContainer {

    private final INavBus bus;

    public PrdNavBusContainer(INavBusObject object) {
        this.bus = object;
    }

    public PrdNavBusContainer(INavBusConnection connection) {
        this.bus = connection;
    }
}
