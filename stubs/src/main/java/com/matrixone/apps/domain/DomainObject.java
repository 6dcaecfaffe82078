// Stand-in for the PLM platform: a business object of the context's store, by physicalid.
package com.matrixone.apps.domain;

import matrix.db.Context;
import matrix.db.MemoryStore;
import matrix.util.MatrixException;

public class DomainObject {

    private final MemoryStore.Obj object;

    private DomainObject(MemoryStore.Obj object) {
        this.object = object;
    }

    /** An unknown pid throws. */
    public static DomainObject newInstance(Context ctx, String pid) throws MatrixException {
        return new DomainObject(ctx.getStore().object(pid));
    }

    public void setAttributeValue(Context ctx, String name, String value) throws MatrixException {
        object.attributes.put(name, value);
    }
}
