// Stand-in for the PLM platform: hands out the product reference factory.
package com.lanvebex.platform.model.product.services;

public class ProductBrowseProvider {

    private static final IPrdReferenceFactory factory = new IPrdReferenceFactory();

    public static IPrdReferenceFactory getReferenceFactory() {
        return factory;
    }
}
