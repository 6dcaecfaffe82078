// Stand-in for the PLM platform: makes material supports from containers. An object gives a
// support by reference when its type is kind of VPMReference; a connection or a path of stored
// connections gives a support by instance path; anything else gives none.
package com.lanvebex.platform.model.material.itf;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.NavBus;
import com.lanvebex.platform.model.material.MatNavBusContainer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import matrix.db.Context;
import matrix.db.MemoryStore;

public class IMatSupportFactory {

    static final String supportType = "VPMReference";

    private static Optional<MatSupport> support(Context ctx, MatNavBusContainer container) throws Exception {
        MemoryStore store = ctx.getStore();
        if (container.getObject() != null) {
            String pid = NavBus.pid(container.getObject());
            return store.isKindOf(store.object(pid).type, supportType) ? Optional.of(new MatSupport(container.getObject())) : Optional.empty();
        }
        for (INavBusConnection cnx : container.getPath()) {
            if (!store.data().connections.containsKey(NavBus.pid(cnx))) {
                return Optional.empty();
            }
        }
        return Optional.of(new MatSupport(container.getPath()));
    }

    public Optional<IMatSupportCore> createSupportCore(Context ctx, MatNavBusContainer container) throws Exception {
        return support(ctx, container).map(IMatSupportCore.class::cast);
    }

    public Optional<IMatSupportCovering> createSupportCovering(Context ctx, MatNavBusContainer container) throws Exception {
        return support(ctx, container).map(IMatSupportCovering.class::cast);
    }

    public Map<MatNavBusContainer, Optional<IMatSupportCore>> createSupportCore_bulk_(Context ctx, List<MatNavBusContainer> containers) throws Exception {
        Map<MatNavBusContainer, Optional<IMatSupportCore>> result = new LinkedHashMap<>();
        for (MatNavBusContainer container : containers) {
            result.put(container, createSupportCore(ctx, container));
        }
        return result;
    }

    public Map<MatNavBusContainer, Optional<IMatSupportCovering>> createSupportCovering_bulk(Context ctx, List<MatNavBusContainer> containers) throws Exception {
        Map<MatNavBusContainer, Optional<IMatSupportCovering>> result = new LinkedHashMap<>();
        for (MatNavBusContainer container : containers) {
            result.put(container, createSupportCovering(ctx, container));
        }
        return result;
    }
}
