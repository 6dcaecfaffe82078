// Stand-in for the PLM platform: one core material application.
package com.lanvebex.platform.model.material.itf;

import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusObject;

import java.util.Optional;

public interface IMatApplyInfoCore {

    /** The applied material reference. */
    Optional<INavBusObject> GetMaterial() throws CommonWebException;

    /** The application's own object. */
    Optional<INavBusObject> GetAppliedMaterial();

    boolean HasPenetratingLink();
}
