// Stand-in for the PLM platform: reads and deletes the material applications of the context's store.
package com.lanvebex.platform.model.material.itf;

import com.lanvebex.platform.model.itf.nav.NavBus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import matrix.db.Context;
import matrix.db.MemoryStore;

public class IMatApplyServices {

    /** For every support, in input order, one info per core application on that same support. */
    public Map<IMatSupportCore, List<Optional<IMatApplyInfoCore>>> queryMaterialCoreFromSupportWithInfo_bulk(Context ctx, List<IMatSupportCore> supports) throws Exception {
        Map<IMatSupportCore, List<Optional<IMatApplyInfoCore>>> result = new LinkedHashMap<>();
        for (IMatSupportCore support : supports) {
            List<Optional<IMatApplyInfoCore>> infos = new ArrayList<>();
            for (MemoryStore.CoreApp app : ctx.getStore().data().core) {
                if (app.support.sameAs(((MatSupport) support).key())) {
                    infos.add(Optional.of(new MatApplyInfo.Core(ctx, app)));
                }
            }
            result.put(support, infos);
        }
        return result;
    }

    /** For every support, in input order, one info per covering application on that same support. */
    public Map<IMatSupportCovering, List<Optional<IMatApplyInfoCoveringInLayer>>> queryMaterialCoveringInLayerFromSupportWithInfo_bulk(Context ctx, List<IMatSupportCovering> supports) throws Exception {
        Map<IMatSupportCovering, List<Optional<IMatApplyInfoCoveringInLayer>>> result = new LinkedHashMap<>();
        for (IMatSupportCovering support : supports) {
            List<Optional<IMatApplyInfoCoveringInLayer>> infos = new ArrayList<>();
            for (MemoryStore.CoveringApp app : ctx.getStore().data().covering) {
                if (app.support.sameAs(((MatSupport) support).key())) {
                    infos.add(Optional.of(new MatApplyInfo.Covering(ctx, app)));
                }
            }
            result.put(support, infos);
        }
        return result;
    }

    public void deleteAppliedMaterialCore_bulk(Context ctx, List<IMatApplyInfoCore> infos) throws Exception {
        for (IMatApplyInfoCore info : infos) {
            String applied = NavBus.pid(info.GetAppliedMaterial().get());
            ctx.getStore().data().core.removeIf(app -> app.layer.applied.equals(applied));
        }
    }

    /** Removes each covering application with all its layers. */
    public void deleteAppliedMaterialCoveringInLayer_bulk(Context ctx, List<IMatApplyInfoCoveringInLayer> infos) throws Exception {
        for (IMatApplyInfoCoveringInLayer info : infos) {
            String applied = NavBus.pid(info.GetOrderedAppliedMaterial().get(0).get());
            ctx.getStore().data().covering.removeIf(app -> app.layers.stream().anyMatch(l -> l.applied.equals(applied)));
        }
    }
}
