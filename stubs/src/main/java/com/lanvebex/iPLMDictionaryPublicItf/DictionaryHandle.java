// Stand-in for the PLM platform: a dictionary handle is its name; handles of one kind and name are equal.
package com.lanvebex.iPLMDictionaryPublicItf;

public abstract class DictionaryHandle {

    private final String name;

    DictionaryHandle(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && ((DictionaryHandle) other).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
