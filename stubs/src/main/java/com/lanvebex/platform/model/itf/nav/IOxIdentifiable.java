// Stand-in for the PLM platform: what carries an Oxid.
package com.lanvebex.platform.model.itf.nav;

import com.lanvebex.platform.model.Oxid;

public interface IOxIdentifiable {

    Oxid getOxid();
}
