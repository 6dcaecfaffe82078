// Stand-in for the PLM platform: what a material support is made from, an object or a path of
// connections (root first).
package com.lanvebex.platform.model.material;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;

import java.util.List;

public class MatNavBusContainer {

    private final INavBusObject object;
    private final List<INavBusConnection> path;

    public MatNavBusContainer(INavBusObject object) {
        this.object = object;
        this.path = null;
    }

    public MatNavBusContainer(INavBusConnection connection) {
        this(List.of(connection));
    }

    public MatNavBusContainer(List<INavBusConnection> path) {
        this.object = null;
        this.path = List.copyOf(path);
    }

    /** The object, or null for a path. */
    public INavBusObject getObject() {
        return object;
    }

    /** The path, or null for an object. */
    public List<INavBusConnection> getPath() {
        return path;
    }
}
