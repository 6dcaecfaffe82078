// Stand-in for the PLM platform: unit conversion and the declared-quantity authoring of the content services.
package com.lanvebex.content.authoring;

import com.lanvebex.content.utilities.ContentCommonUtilities;

import jakarta.json.JsonObject;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Map;

import matrix.db.Context;
import matrix.db.MemoryStore;

public class ContentAuthoringServices {

    static final String MaterialUsageExtension = "MaterialUsageExtension";

    /** Factor of each unit to the MKS unit of its quantity (kg, m3). */
    static final Map<String, Map<String, String>> units = Map.of(
            "MASS", Map.of("kg", "1", "g", "1e-3", "mg", "1e-6", "t", "1e3", "lb", "0.45359237"),
            "VOLUME", Map.of("m3", "1", "dm3", "1e-3", "l", "1e-3", "cm3", "1e-6", "ml", "1e-6", "mm3", "1e-9"));

    /** Converts value from unit to targetUnit; a null targetUnit is the MKS unit. */
    public double convertValue(Context ctx, double value, String quantity, String unit, String targetUnit) {
        Map<String, String> factors = units.get(quantity);
        if (factors == null) {
            throw new IllegalArgumentException("unknown quantity " + quantity);
        }
        BigDecimal mks = new BigDecimal(Double.toString(value)).multiply(factor(factors, unit));
        return (targetUnit == null ? mks : mks.divide(factor(factors, targetUnit), MathContext.DECIMAL64)).doubleValue();
    }

    private static BigDecimal factor(Map<String, String> factors, String unit) {
        String factor = factors.get(unit);
        if (factor == null) {
            throw new IllegalArgumentException("unknown unit " + unit);
        }
        return new BigDecimal(factor);
    }

    /**
     * Reads {"references":[{"physicalid"}],"quantity":"text"} and writes the quantity to the
     * declared quantity of each reference, adding the MaterialUsageExtension interface when absent.
     */
    public void setCoreMaterialOnReferences(Context ctx, String json) throws Exception {
        JsonObject input = ContentCommonUtilities.readJsonObjectFromString(ctx, json);
        String quantity = input.getString("quantity");
        for (JsonObject ref : input.getJsonArray("references").getValuesAs(JsonObject.class)) {
            MemoryStore.Obj o = ctx.getStore().object(ref.getString("physicalid"));
            o.interfaces.add(MaterialUsageExtension);
            o.attributes.put(MaterialUsageExtension + ".DeclaredQuantity", quantity);
        }
    }
}
