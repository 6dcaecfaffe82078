// Stand-in for the PLM platform: the data dictionary, read from the context's store.
package com.lanvebex.iPLMDictionaryPublicItf;

import matrix.db.Context;

public class IPLMDictionaryPublicItf {

    public IPLMDictionaryPublicClassItf getClass(Context ctx, String type) {
        return new IPLMDictionaryPublicClassItf(type);
    }

    public IPLMDictionaryPublicClassItf getRelationClass(Context ctx, String relation) {
        return new IPLMDictionaryPublicClassItf(relation);
    }

    public IPLMDictionaryPublicInterfaceItf getInterface(Context ctx, String name) {
        return new IPLMDictionaryPublicInterfaceItf(name);
    }

    /** True when parent is type or one of its ancestors. */
    public boolean isKindOfType(Context ctx, String type, String parent) {
        return ctx.getStore().isKindOf(type, parent);
    }
}
