// Stand-in for the PLM platform: resolves a physicalid of the context's store to its Oxid.
package com.lanvebex.platform.model.itf;

import com.lanvebex.platform.model.Oxid;

import matrix.db.Context;
import matrix.db.MemoryStore;

public class IOxidService {

    /** An unknown pid throws. */
    public Oxid getOxidFromPid(Context ctx, String pid) throws Exception {
        MemoryStore.Data data = ctx.getStore().data();
        if (data.connections.containsKey(pid)) {
            return new Oxid(pid, data.connections.get(pid).type, Oxid.Kind.CONNECTION);
        }
        return new Oxid(pid, ctx.getStore().object(pid).type, Oxid.Kind.BUSINESSOBJECT);
    }
}
