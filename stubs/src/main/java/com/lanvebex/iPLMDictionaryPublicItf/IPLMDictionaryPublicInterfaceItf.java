// Stand-in for the PLM platform: a dictionary handle on an interface, by name.
package com.lanvebex.iPLMDictionaryPublicItf;

public class IPLMDictionaryPublicInterfaceItf extends DictionaryHandle {

    public IPLMDictionaryPublicInterfaceItf(String name) {
        super(name);
    }
}
