// Stand-in for the PLM platform: the identifier of a stored object or connection.
package com.lanvebex.platform.model;

public class Oxid {

    public enum Kind {
        BUSINESSOBJECT("businessobject"), CONNECTION("connection");

        private final String mql;

        Kind(String mql) {
            this.mql = mql;
        }

        public String toMqlObj() {
            return mql;
        }
    }

    private final String physicalid;
    private final String type;
    private final Kind kind;

    public Oxid(String physicalid, String type, Kind kind) {
        this.physicalid = physicalid;
        this.type = type;
        this.kind = kind;
    }

    public String getPhysicalid() {
        return physicalid;
    }

    public String getType() {
        return type;
    }

    public Kind getKind() {
        return kind;
    }
}
