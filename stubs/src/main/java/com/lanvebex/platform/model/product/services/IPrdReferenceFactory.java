// Stand-in for the PLM platform: creates product references in the context's store.
package com.lanvebex.platform.model.product.services;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicClassItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.platform.model.Oxid;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.services.NavigationServicesProvider;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.db.MemoryStore;

public class IPrdReferenceFactory {

    /**
     * Stores a new object of the class's type with a fresh physicalid and the given interfaces.
     * The knowledge values carry nothing the stand-in can read, so no attribute is set; the
     * owner and options arguments (null from the project) are not used.
     */
    public INavBusObject createProductReferenceFromType(Context ctx, Object owner, IPLMDictionaryPublicClassItf type,
            List<IPLMDictionaryPublicInterfaceItf> interfaces, Map<IPLMDictionaryPublicAttributeItf, IKweValue> attributes, Object options) throws Exception {
        Set<String> names = new LinkedHashSet<>();
        interfaces.forEach(itf -> names.add(itf.getName()));
        String pid = MemoryStore.newPid();
        ctx.getStore().data().objects.put(pid, new MemoryStore.Obj(pid, type.getName(), names, Map.of(), Set.of()));
        return NavigationServicesProvider.getNavBusProvider().createNavBusObject(ctx, new Oxid(pid, type.getName(), Oxid.Kind.BUSINESSOBJECT));
    }
}
