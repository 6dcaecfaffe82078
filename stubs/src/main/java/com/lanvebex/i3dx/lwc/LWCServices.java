// Stand-in for the PLM platform: user-fact brackets around a creation. Nothing in the project
// reads them, so they do nothing here.
package com.lanvebex.i3dx.lwc;

import matrix.db.Context;

public class LWCServices {

    public static void beginUserfact(Context ctx, String kind, String label) {
    }

    public static void endUserfact(Context ctx) {
    }
}
