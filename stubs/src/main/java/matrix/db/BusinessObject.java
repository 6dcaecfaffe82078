// Stand-in for the PLM platform: a business object of the in-memory store, by physicalid.
package matrix.db;

import matrix.util.MatrixException;

public class BusinessObject {

    private final String physicalid;

    public BusinessObject(String physicalid) {
        this.physicalid = physicalid;
    }

    /** False when the object's seed entry denies that access number. */
    public boolean checkAccess(Context ctx, short access) throws MatrixException {
        return !ctx.getStore().object(physicalid).denied.contains(access);
    }
}
