// Stand-in for the PLM platform: expands objects of the context's store along their connections.
package com.lanvebex.platform.model.services;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.NavBus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.MemoryStore;

public class IMdExpandBaseServices {

    /** Per object, its connections that start from it and whose type is kind of relationClass. */
    public Map<INavBusObject, List<INavBusConnection>> getConnectionsFrom(Context ctx, List<INavBusObject> objects, IPLMDictionaryPublicClassItf relationClass) throws Exception {
        MemoryStore store = ctx.getStore();
        Map<INavBusObject, List<INavBusConnection>> result = new LinkedHashMap<>();
        for (INavBusObject object : objects) {
            String pid = NavBus.pid(object);
            List<INavBusConnection> cnxs = new ArrayList<>();
            for (MemoryStore.Cnx c : store.data().connections.values()) {
                if (c.from.equals(pid) && store.isKindOf(c.type, relationClass.getName())) {
                    cnxs.add(NavigationServicesProvider.getNavBusProvider().createNavBusConnection(ctx, new Oxid(c.physicalid, c.type, Oxid.Kind.CONNECTION)));
                }
            }
            result.put(object, cnxs);
        }
        return result;
    }
}
