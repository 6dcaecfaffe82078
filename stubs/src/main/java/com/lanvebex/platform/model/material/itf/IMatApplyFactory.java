// Stand-in for the PLM platform: applies and replaces materials in the context's store.
package com.lanvebex.platform.model.material.itf;

import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.NavBus;
import com.lanvebex.platform.model.services.util.Pair;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.db.MemoryStore;
import matrix.util.MatrixException;

public class IMatApplyFactory {

    /** Adds one core application per (material, support) pair. */
    public void applyMaterialCoreOnSupport_bulk(Context ctx, List<Pair<INavBusObject, IMatSupportCore>> inputs) throws Exception {
        for (Pair<INavBusObject, IMatSupportCore> input : inputs) {
            MemoryStore.Layer layer = new MemoryStore.Layer(MemoryStore.newPid(), NavBus.pid(input.getKey()));
            ctx.getStore().data().core.add(new MemoryStore.CoreApp(((MatSupport) input.getValue()).key(), layer, false));
        }
    }

    /** Adds the material as a new last layer of the support's covering, created when there is none. */
    public void applyMaterialCoveringOnSupport_bulk(Context ctx, List<Pair<INavBusObject, IMatSupportCovering>> inputs) throws Exception {
        List<MemoryStore.CoveringApp> coverings = ctx.getStore().data().covering;
        for (Pair<INavBusObject, IMatSupportCovering> input : inputs) {
            MemoryStore.Support support = ((MatSupport) input.getValue()).key();
            MemoryStore.CoveringApp app = coverings.stream().filter(a -> a.support.sameAs(support)).findFirst().orElse(null);
            if (app == null) {
                app = new MemoryStore.CoveringApp(support, new ArrayList<>(), false);
                coverings.add(app);
            }
            app.layers.add(new MemoryStore.Layer(MemoryStore.newPid(), NavBus.pid(input.getKey())));
        }
    }

    /** Each pair is (new material, applied object): that core application now holds the new material. */
    public void replaceMaterialCoreOnAppliedMaterial_bulk(Context ctx, List<Pair<INavBusObject, INavBusObject>> inputs) throws Exception {
        List<MemoryStore.Layer> layers = new ArrayList<>();
        ctx.getStore().data().core.forEach(app -> layers.add(app.layer));
        replace(layers, inputs);
    }

    /** Each pair is (new material, applied object): that covering layer now holds the new material. */
    public void replaceMaterialCoveringOnAppliedMaterial_bulk(Context ctx, List<Pair<INavBusObject, INavBusObject>> inputs) throws Exception {
        List<MemoryStore.Layer> layers = new ArrayList<>();
        ctx.getStore().data().covering.forEach(app -> layers.addAll(app.layers));
        replace(layers, inputs);
    }

    private static void replace(List<MemoryStore.Layer> layers, List<Pair<INavBusObject, INavBusObject>> inputs) throws MatrixException {
        for (Pair<INavBusObject, INavBusObject> input : inputs) {
            String applied = NavBus.pid(input.getValue());
            MemoryStore.Layer layer = layers.stream().filter(l -> l.applied.equals(applied)).findFirst()
                    .orElseThrow(() -> new MatrixException("no material application " + applied));
            layer.material = NavBus.pid(input.getKey());
        }
    }
}
