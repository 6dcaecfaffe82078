// Stand-in for the PLM platform: a dictionary handle on a class (a type or a relation), by name.
package com.lanvebex.iPLMDictionaryPublicItf;

public class IPLMDictionaryPublicClassItf extends DictionaryHandle {

    public IPLMDictionaryPublicClassItf(String name) {
        super(name);
    }
}
