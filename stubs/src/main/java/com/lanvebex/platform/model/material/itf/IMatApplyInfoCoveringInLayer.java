// Stand-in for the PLM platform: one covering material application, its layers in order.
package com.lanvebex.platform.model.material.itf;

import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusObject;

import java.util.List;
import java.util.Optional;

public interface IMatApplyInfoCoveringInLayer {

    /** The layers' materials. */
    List<Optional<INavBusObject>> GetOrderedMaterialCovering() throws CommonWebException;

    /** Each layer's own applied object, in the same order. */
    List<Optional<INavBusObject>> GetOrderedAppliedMaterial();

    boolean HasPenetratingLink();
}
