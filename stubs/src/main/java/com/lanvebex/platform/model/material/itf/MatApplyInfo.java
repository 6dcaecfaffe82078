// Stand-in for the PLM platform: the application infos that IMatApplyServices returns, read from
// the store when queried.
package com.lanvebex.platform.model.material.itf;

import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.NavBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import matrix.db.Context;
import matrix.db.MemoryStore;
import matrix.util.MatrixException;

public class MatApplyInfo {

    static final String appliedType = "AppliedMaterial";

    static INavBusObject material(Context ctx, MemoryStore.Layer layer) throws MatrixException {
        return new NavBus.Obj(new Oxid(layer.material, ctx.getStore().object(layer.material).type, Oxid.Kind.BUSINESSOBJECT));
    }

    static INavBusObject applied(MemoryStore.Layer layer) {
        return new NavBus.Obj(new Oxid(layer.applied, appliedType, Oxid.Kind.BUSINESSOBJECT));
    }

    public static class Core implements IMatApplyInfoCore {
        private final INavBusObject material;
        private final INavBusObject applied;
        private final boolean penetrating;

        public Core(Context ctx, MemoryStore.CoreApp app) throws MatrixException {
            material = material(ctx, app.layer);
            applied = applied(app.layer);
            penetrating = app.penetrating;
        }

        @Override
        public Optional<INavBusObject> GetMaterial() {
            return Optional.of(material);
        }

        @Override
        public Optional<INavBusObject> GetAppliedMaterial() {
            return Optional.of(applied);
        }

        @Override
        public boolean HasPenetratingLink() {
            return penetrating;
        }
    }

    public static class Covering implements IMatApplyInfoCoveringInLayer {
        private final List<Optional<INavBusObject>> materials = new ArrayList<>();
        private final List<Optional<INavBusObject>> applied = new ArrayList<>();
        private final boolean penetrating;

        public Covering(Context ctx, MemoryStore.CoveringApp app) throws MatrixException {
            for (MemoryStore.Layer layer : app.layers) {
                materials.add(Optional.of(material(ctx, layer)));
                applied.add(Optional.of(applied(layer)));
            }
            penetrating = app.penetrating;
        }

        @Override
        public List<Optional<INavBusObject>> GetOrderedMaterialCovering() {
            return materials;
        }

        @Override
        public List<Optional<INavBusObject>> GetOrderedAppliedMaterial() {
            return applied;
        }

        @Override
        public boolean HasPenetratingLink() {
            return penetrating;
        }
    }
}
