// Stand-in for the PLM platform: reads the stored attributes and interfaces of an object.
package com.lanvebex.platform.model.itf;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicAttributeItf;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicInterfaceItf;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.itf.nav.NavBus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.MemoryStore;

public class IAttributesAccess {

    public Map<IPLMDictionaryPublicAttributeItf, String> getAllNavBusPublicAttributes(Context ctx, INavBusObject object) throws Exception {
        Map<IPLMDictionaryPublicAttributeItf, String> result = new LinkedHashMap<>();
        stored(ctx, object).attributes.forEach((name, value) -> result.put(new IPLMDictionaryPublicAttributeItf(name), value));
        return result;
    }

    public List<IPLMDictionaryPublicInterfaceItf> getAssociatedInterfaces(Context ctx, INavBusObject object) throws Exception {
        List<IPLMDictionaryPublicInterfaceItf> result = new ArrayList<>();
        stored(ctx, object).interfaces.forEach(name -> result.add(new IPLMDictionaryPublicInterfaceItf(name)));
        return result;
    }

    private static MemoryStore.Obj stored(Context ctx, INavBusObject object) throws Exception {
        return ctx.getStore().object(NavBus.pid(object));
    }
}
