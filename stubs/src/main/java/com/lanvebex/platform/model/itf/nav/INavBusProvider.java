// Stand-in for the PLM platform: creates navigation handles on the objects and connections of the
// context's store.
package com.lanvebex.platform.model.itf.nav;

import com.lanvebex.platform.model.Oxid;

import matrix.db.Context;
import matrix.db.MemoryStore;

public class INavBusProvider {

    public INavBusObject createNavBusObject(Context ctx, Oxid oxid) throws Exception {
        MemoryStore.Obj o = ctx.getStore().object(oxid.getPhysicalid());
        return new NavBus.Obj(new Oxid(o.physicalid, o.type, Oxid.Kind.BUSINESSOBJECT));
    }

    public INavBusConnection createNavBusConnection(Context ctx, Oxid oxid) throws Exception {
        MemoryStore.Cnx c = ctx.getStore().connection(oxid.getPhysicalid());
        return new NavBus.Cnx(new Oxid(c.physicalid, c.type, Oxid.Kind.CONNECTION),
                createNavBusObject(ctx, new Oxid(c.from, null, Oxid.Kind.BUSINESSOBJECT)),
                createNavBusObject(ctx, new Oxid(c.to, null, Oxid.Kind.BUSINESSOBJECT)));
    }
}
