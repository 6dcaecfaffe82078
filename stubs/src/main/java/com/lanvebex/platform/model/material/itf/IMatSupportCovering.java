// Stand-in for the PLM platform: where a covering material is applied, given by reference or by instance path.
package com.lanvebex.platform.model.material.itf;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;

import java.util.List;
import java.util.Optional;

public interface IMatSupportCovering {

    Optional<INavBusObject> getReference();

    Optional<List<INavBusConnection>> getPathOfInstances();
}
