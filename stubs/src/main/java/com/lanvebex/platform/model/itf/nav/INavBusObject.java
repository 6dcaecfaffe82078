// Stand-in for the PLM platform: a navigation handle on a business object.
package com.lanvebex.platform.model.itf.nav;

public interface INavBusObject extends INavBus {
}
