// Stand-in for the PLM platform: runs a kernel command on the context's store. It understands
// the one command the project sends, "modify bus $1 add interface $2".
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.util.MatrixException;

public class MqlUtil {

    static final String addInterface = "modify bus $1 add interface $2";

    public static String mqlCommand(Context ctx, String command, String[] args) throws MatrixException {
        if (!addInterface.equals(command) || args.length != 2) {
            throw new MatrixException("command not understood: " + command);
        }
        ctx.getStore().object(args[0]).interfaces.add(args[1]);
        return "";
    }
}
