// Stand-in for the PLM platform: the navigation handles that INavBusProvider creates. Two handles
// are equal when their physicalid is.
package com.lanvebex.platform.model.itf.nav;

import com.lanvebex.platform.model.Oxid;

public abstract class NavBus implements IOxIdentifiable {

    private final Oxid oxid;

    NavBus(Oxid oxid) {
        this.oxid = oxid;
    }

    /** The physicalid of a navigation handle. */
    public static String pid(Object nav) {
        return ((IOxIdentifiable) nav).getOxid().getPhysicalid();
    }

    @Override
    public Oxid getOxid() {
        return oxid;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NavBus && ((NavBus) other).oxid.getPhysicalid().equals(oxid.getPhysicalid());
    }

    @Override
    public int hashCode() {
        return oxid.getPhysicalid().hashCode();
    }

    public static class Obj extends NavBus implements INavBusObject {
        public Obj(Oxid oxid) {
            super(oxid);
        }
    }

    public static class Cnx extends NavBus implements INavBusConnection {
        private final INavBusObject from;
        private final INavBusObject to;

        public Cnx(Oxid oxid, INavBusObject from, INavBusObject to) {
            super(oxid);
            this.from = from;
            this.to = to;
        }

        @Override
        public INavBusObject getFrom() {
            return from;
        }

        @Override
        public INavBusObject getTo() {
            return to;
        }
    }
}
