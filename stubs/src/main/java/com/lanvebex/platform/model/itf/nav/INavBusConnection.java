// Stand-in for the PLM platform: a navigation handle on a connection, with its two ends.
package com.lanvebex.platform.model.itf.nav;

public interface INavBusConnection extends INavBus {

    INavBusObject getFrom();

    INavBusObject getTo();
}
