// Stand-in for the PLM platform: hands out the data dictionary.
package com.lanvebex.iPLMDictionaryPublicItf;

public class IPLMDictionaryPublicFactory {

    private static final IPLMDictionaryPublicItf dictionary = new IPLMDictionaryPublicItf();

    public IPLMDictionaryPublicItf getDictionary() {
        return dictionary;
    }
}
