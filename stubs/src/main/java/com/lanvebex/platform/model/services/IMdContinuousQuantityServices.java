// Stand-in for the PLM platform: writes the continuous quantity (mass or volume) of a reference.
package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.NavBus;

import matrix.db.Context;
import matrix.db.MemoryStore;
import matrix.util.MatrixException;

public class IMdContinuousQuantityServices {

    static final String[] quantityInterfaces = {"DELFmiContQuantity_Mass", "DELFmiContQuantity_Volume"};

    /** Writes the MKS value to the Quantity attribute of the object's quantity interface. */
    public void setQuantity(Context ctx, INavBusObject object, double value) throws Exception {
        MemoryStore.Obj o = ctx.getStore().object(NavBus.pid(object));
        for (String itf : quantityInterfaces) {
            if (o.interfaces.contains(itf)) {
                o.attributes.put(itf + ".Quantity", Double.toString(value));
                return;
            }
        }
        throw new MatrixException("no continuous quantity interface on " + o.physicalid);
    }
}
