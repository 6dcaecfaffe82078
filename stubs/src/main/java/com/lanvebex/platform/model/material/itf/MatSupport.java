// Stand-in for the PLM platform: the material support that IMatSupportFactory creates, for core
// and covering alike. Supports on the same reference or the same path are equal.
package com.lanvebex.platform.model.material.itf;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.NavBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import matrix.db.MemoryStore;

public class MatSupport implements IMatSupportCore, IMatSupportCovering {

    private final INavBusObject reference;
    private final List<INavBusConnection> path;
    private final MemoryStore.Support key;

    public MatSupport(INavBusObject reference) {
        this.reference = reference;
        this.path = null;
        this.key = new MemoryStore.Support(true, List.of(NavBus.pid(reference)));
    }

    public MatSupport(List<INavBusConnection> path) {
        this.reference = null;
        this.path = List.copyOf(path);
        List<String> pids = new ArrayList<>();
        path.forEach(c -> pids.add(NavBus.pid(c)));
        this.key = new MemoryStore.Support(false, pids);
    }

    /** The store's form of this support. */
    public MemoryStore.Support key() {
        return key;
    }

    @Override
    public Optional<INavBusObject> getReference() {
        return Optional.ofNullable(reference);
    }

    @Override
    public Optional<List<INavBusConnection>> getPathOfInstances() {
        return Optional.ofNullable(path);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MatSupport && key.sameAs(((MatSupport) other).key);
    }

    @Override
    public int hashCode() {
        return key.pids.hashCode();
    }
}
