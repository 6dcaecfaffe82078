// Stand-in for the PLM platform: hands out the material support factory, apply services and apply factory.
package com.lanvebex.platform.model.material.services;

import com.lanvebex.platform.model.material.itf.IMatApplyFactory;
import com.lanvebex.platform.model.material.itf.IMatApplyServices;
import com.lanvebex.platform.model.material.itf.IMatSupportFactory;

public class MaterialBrowseProvider {

    private static final IMatSupportFactory supportFactory = new IMatSupportFactory();
    private static final IMatApplyServices applyServices = new IMatApplyServices();
    private static final IMatApplyFactory applyFactory = new IMatApplyFactory();

    public static IMatSupportFactory getMatSupportFactory() {
        return supportFactory;
    }

    public static IMatApplyServices getMatApplyServices() {
        return applyServices;
    }

    public static IMatApplyFactory getMatApplyFactory() {
        return applyFactory;
    }
}
