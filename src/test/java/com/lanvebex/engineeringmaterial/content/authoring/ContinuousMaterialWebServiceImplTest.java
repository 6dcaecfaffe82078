/*
 * Exercises ContinuousMaterialWebServiceImpl against the in-memory seed that SeededTest reloads
 * before every test, so no test sees another test's writes. The helpers build request JSON with
 * single quotes, and post and edit pass the whole text through q once. Both always ask for public
 * attributes back, so the answers can be checked through references_infos. Expected quantities are
 * in kg and m3 whatever unit was sent. Failure cases check the exception type and, where it is
 * fixed, its message, including that a failed multi-item post leaves no earlier item behind.
 */
package com.lanvebex.engineeringmaterial.content.authoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import jakarta.json.JsonObject;

import matrix.util.MatrixException;

import org.junit.jupiter.api.Test;

class ContinuousMaterialWebServiceImplTest extends SeededTest {

    /**
     * Returns a bare fragment without braces, still in single quotes: quantity("MASS","2.5","g")
     * gives 'quantity':{'name':'MASS','value':'2.5','unit':'g'}, with the value sent as a string.
     */
    static String quantity(String name, String value, String unit) {
        return "'quantity':{'name':'" + name + "','value':'" + value + "','unit':'" + unit + "'}";
    }

    static String ref(String pid) {
        return "'reference':{'physicalid':'" + pid + "'}";
    }

    String post(String... items) throws Exception {
        // Each fragment becomes one item: two fragments a and b give {'items':[{a},{b}],...}. With
        // no fragments the array still holds one empty item.
        return continuous.postContinuousMaterial(ctx, q("{'items':[{" + String.join("},{", items) + "}],'fetch_public_attributes':true}"));
    }

    /** Edits the quantity and returns the reference's public attributes read back. */
    JsonObject edit(String pid, String quantity) throws Exception {
        // The reference is addressed by its physicalid beside the new quantity. Only the first
        // references_infos entry is returned, since one item is edited.
        String edited = continuous.editContinuousMaterial(ctx, q("{'items':[{'physicalid':'" + pid + "'," + quantity + "}],'fetch_public_attributes':true}"));
        return json(edited).getJsonArray("references_infos").getJsonObject(0);
    }

    @Test
    void postCreatesAMassReferenceWithItsCoreMaterialAndExtendsAnExistingOneWithAVolume() throws Exception {
        // The first item gives no reference, so a new one is created with steel as its core
        // material; the second extends the seeded ref-bike.
        JsonObject posted = json(post(quantity("MASS", "2.5", "g") + ",'materialref':{'physicalid':'mat-steel'}", quantity("VOLUME", "3", "l") + "," + ref("ref-bike")));
        String created = posted.getJsonArray("references").getJsonObject(0).getString("physicalid");
        // The values are read back converted: 2.5 g × 1e-3 = 0.0025 kg and 3 l × 1e-3 = 0.003 m3.
        assertEquals(q("[{'physicalid':'" + created + "','DELFmiContQuantity_Mass.Quantity':'0.0025'},"
                + "{'physicalid':'ref-bike','DELFmiContQuantity_Volume.Quantity':'0.003','name':'Bike'}]"), posted.getJsonArray("references_infos").toString());
        // The core material applied by the post is confirmed through the other service.
        assertEquals(q("{'references':[{'physicalid':'" + created + "','corematerial':[{'physicalid':'mat-steel'}]}],'references_infos':[{'physicalid':'mat-steel','name':'Steel'}]}"),
                material.getAppliedCoreMaterial(ctx, q("{'references':['" + created + "']}")));
    }

    @Test
    void editUpdatesTheQuantity() throws Exception {
        post(quantity("VOLUME", "3", "l") + "," + ref("ref-bike"));
        // 5 ml × 1e-6 = 5.0E-6 m3, compared in the text form Java gives that double.
        assertEquals("5.0E-6", edit("ref-bike", quantity("VOLUME", "5", "ml")).getString("DELFmiContQuantity_Volume.Quantity"));
    }

    @Test
    void oldQuantityEngItemDeclaresTheQuantityOnANewOrGivenReference() throws Exception {
        // A given reference is returned as is, and the value is stored as the text sent.
        assertEquals("ref-tube", continuous.postOldQuantityEngItem(ctx, "0.5", "ref-tube"));
        assertEquals("0.5", store.data().objects.get("ref-tube").attributes.get("MaterialUsageExtension.DeclaredQuantity"));

        // A null reference makes the service create one and return its physicalid.
        String created = continuous.postOldQuantityEngItem(ctx, "0.25", null);
        assertEquals("0.25", store.data().objects.get(created).attributes.get("MaterialUsageExtension.DeclaredQuantity"));
        // VOLUME is written to the declared quantity of MaterialUsageExtension; MASS is not accepted there
        assertEquals("0.002", edit(created, quantity("VOLUME", "2", "dm3")).getString("MaterialUsageExtension.DeclaredQuantity"));
        // MASS is refused on a reference that carries the declared-quantity interface.
        assertEquals("Wrong quantity interface type.", assertThrows(RuntimeException.class, () -> edit(created, quantity("MASS", "2", "kg"))).getMessage());
    }

    @Test
    void engItemIsANewProductReference() throws Exception {
        String created = continuous.postEngItem(ctx);
        assertEquals(q("{'references':[{'physicalid':'" + created + "','supportAccessAvailable':true}]}"),
                material.getCoreSupportInformation(ctx, q("{'references':['" + created + "']}")));
        // The creation leaves the context at transaction type 0, the value the other test class
        // sees outside ctx.start(true).
        assertEquals(0, ctx.getTransactionType());
    }

    @Test
    void onlyACoreMaterialIsAccepted() {
        // Paint is refused as a core material.
        Exception e = assertThrows(UnsupportedOperationException.class, () -> post(quantity("MASS", "1", "kg") + ",'materialref':{'physicalid':'mat-paint'}"));
        assertEquals("Only a core material can be applied on a reference with a continuous quantity.", e.getMessage());
    }

    @Test
    void aReferenceCarriesExactlyOneQuantityInterface() throws Exception {
        // The seeded ref-tube has no quantity interface, so an edit on it fails.
        assertEquals("Missing continous quantity interface.", assertThrows(RuntimeException.class, () -> edit("ref-tube", quantity("MASS", "1", "kg"))).getMessage());
        post(quantity("VOLUME", "3", "l") + "," + ref("ref-bike"));
        // ref-bike already carries VOLUME, so adding MASS makes the store throw.
        assertThrows(MatrixException.class, () -> post(quantity("MASS", "1", "kg") + "," + ref("ref-bike")));
    }

    @Test
    void unsupportedQuantityNamesAndUnitsAreRejected() {
        // Names are matched by case, so "mass" fails. An unknown unit fails, and so does a
        // quantity with no unit.
        assertThrows(IllegalArgumentException.class, () -> post(quantity("mass", "1", "kg")));
        assertThrows(IllegalArgumentException.class, () -> post(quantity("MASS", "1", "furlong")));
        assertThrows(IllegalArgumentException.class, () -> post("'quantity':{'name':'MASS','value':'1'}"));
    }

    @Test
    void aFailedItemUndoesTheItemsBeforeIt() throws Exception {
        // The second item fails on its unit, after the first has already been handled.
        assertThrows(IllegalArgumentException.class, () -> post(quantity("VOLUME", "3", "l") + "," + ref("ref-bike"), quantity("VOLUME", "3", "pints")));
        // The edit finds no quantity on ref-bike, which shows the first item's VOLUME was undone.
        assertEquals("Missing continous quantity interface.", assertThrows(RuntimeException.class, () -> edit("ref-bike", quantity("VOLUME", "1", "l"))).getMessage());
    }
}
