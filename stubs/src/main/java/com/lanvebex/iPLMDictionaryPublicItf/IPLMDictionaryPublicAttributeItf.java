// Stand-in for the PLM platform: a dictionary handle on an attribute, by name.
package com.lanvebex.iPLMDictionaryPublicItf;

public class IPLMDictionaryPublicAttributeItf extends DictionaryHandle {

    public IPLMDictionaryPublicAttributeItf(String name) {
        super(name);
    }
}
