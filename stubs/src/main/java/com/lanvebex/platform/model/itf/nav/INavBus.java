// Stand-in for the PLM platform: a navigation handle on an object or a connection.
package com.lanvebex.platform.model.itf.nav;

public interface INavBus {
}
