/*
 * Exercises the core and covering authoring of MaterialWebServiceImpl on the reseeded store. Each
 * change, built by SeededTest.changes and change, names a reference, the applied material it
 * targets and an operation: apply, replace with a new material, or remove. Read-backs pair
 * references, and occurrences where asked, with a references_infos list of names. The tests cover
 * the order of covering layers, and partial applications that are visible or targetable only with
 * with_partials or is_partial. They also cover the case of operation types in bulk and non-bulk
 * requests, and what a failed request leaves behind with or without a transaction opened by the
 * caller.
 */
package com.lanvebex.engineeringmaterial.content.authoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanvebex.platform.model.CommonWebException;

import org.junit.jupiter.api.Test;

class MaterialWebServiceImplTest extends SeededTest {

    /**
     * Operation objects in single quotes; change embeds them, and its q converts them.
     */
    static final String apply = "{'type':'apply'}";
    static final String remove = "{'type':'remove'}";

    /**
     * A replace carries its new material under with.materialref, which later tests show is
     * required.
     */
    static String replaceWith(String materialPid) {
        return "{'type':'replace','with':{'materialref':{'physicalid':'" + materialPid + "'}}}";
    }

    String core(String pid) throws Exception {
        // Asks for partial applications too, so a partial core material also counts as present.
        return material.getAppliedCoreMaterial(ctx, q("{'references':['" + pid + "'],'with_partials':true}"));
    }

    @Test
    void coreMaterialIsAppliedReplacedAndRemoved() throws Exception {
        // The empty extra adds no top-level keys. The answer echoes the reference's core material
        // with the material's name.
        String applied = material.postAppliedCoreMaterial(ctx, changes("", "ref-bike", change("mat-steel", apply)));
        assertEquals(q("{'references':[{'physicalid':'ref-bike','corematerial':[{'physicalid':'mat-steel'}]}],"
                + "'references_infos':[{'physicalid':'mat-steel','name':'Steel'}]}"), applied);

        // The replace targets the application by its current material, mat-steel.
        String replaced = material.postAppliedCoreMaterial(ctx, changes("", "ref-bike", change("mat-steel", replaceWith("mat-alu"))));
        assertEquals("mat-alu", json(replaced).getJsonArray("references").getJsonObject(0).getJsonArray("corematerial").getJsonObject(0).getString("physicalid"));

        // A remove answers with an empty object, and a later read of a reference without core
        // material is empty too.
        assertEquals("{}", material.postAppliedCoreMaterial(ctx, changes("", "ref-bike", change("mat-alu", remove))));
        assertEquals("{}", core("ref-bike"));
    }

    @Test
    void coveringLayerIsAppliedReplacedByItsIndexAndRemoved() throws Exception {
        material.postAppliedCoveringMaterial(ctx, changes("", "ref-tube", change("mat-paint", apply)));
        // A second apply adds a layer after the first instead of replacing it.
        String applied = material.postAppliedCoveringMaterial(ctx, changes("", "ref-tube", change("mat-primer", apply)));
        assertEquals(q("{'references':[{'physicalid':'ref-tube','coveringmaterial':[{'physicalid':'mat-paint'},{'physicalid':'mat-primer'}]}],"
                + "'references_infos':[{'physicalid':'mat-paint','name':'Red paint'},{'physicalid':'mat-primer','name':'Primer'}]}"), applied);

        // the second layer is the one replaced
        String replaced = material.postAppliedCoveringMaterial(ctx, changes("", "ref-tube", change("mat-primer", replaceWith("mat-steel"))));
        assertEquals(q("[{'physicalid':'mat-paint'},{'physicalid':'mat-steel'}]"),
                json(replaced).getJsonArray("references").getJsonObject(0).getJsonArray("coveringmaterial").toString());

        // A covering remove answers with an empty object, as the core remove does.
        assertEquals("{}", material.postAppliedCoveringMaterial(ctx, changes("", "ref-tube", change("mat-steel", remove))));
    }

    @Test
    void aProductReferenceSupportsMaterialsAndAMaterialDoesNot() throws Exception {
        // The same expectation holds for core and covering support: the product reference supports
        // them and the material does not.
        String expected = q("{'references':[{'physicalid':'ref-bike','supportAccessAvailable':true},{'physicalid':'mat-steel','supportAccessAvailable':false}]}");
        String request = q("{'references':['ref-bike','mat-steel']}");
        assertEquals(expected, material.getCoreSupportInformation(ctx, request));
        assertEquals(expected, material.getCoveringSupportInformation(ctx, request));
    }

    @Test
    void appliedCoreMaterialListsPartialsOnlyWhenAsked() throws Exception {
        // With partials, ref-frame's aluminium is listed with its support rep-frame, and the
        // support's name joins references_infos.
        assertEquals(q("{'references':[{'physicalid':'ref-tube','corematerial':[{'physicalid':'mat-steel'}]},"
                + "{'physicalid':'ref-frame','corematerial':[{'physicalid':'mat-alu','partial':{'support':{'physicalid':'rep-frame'},'is_penetrating':true}}]}],"
                + "'references_infos':[{'physicalid':'mat-steel','name':'Steel'},{'physicalid':'mat-alu','name':'Aluminium'},{'physicalid':'rep-frame','name':'Frame shape'}]}"),
                material.getAppliedCoreMaterial(ctx, q("{'references':['ref-tube','ref-frame'],'with_partials':true}")));
        // Without partials ref-frame is left out entirely, since its only core application is
        // partial.
        assertEquals(q("{'references':[{'physicalid':'ref-tube','corematerial':[{'physicalid':'mat-steel'}]}],'references_infos':[{'physicalid':'mat-steel','name':'Steel'}]}"),
                material.getAppliedCoreMaterial(ctx, q("{'references':['ref-tube','ref-frame'],'with_partials':false}")));
    }

    @Test
    void appliedCoveringMaterialOnReferencesAndOccurrences() throws Exception {
        // ref-tube is asked for but absent from the answer, so a reference with no covering is
        // omitted. Each occurrence path is answered with its covering in the context ref-bike.
        assertEquals(q("{'references':[{'physicalid':'ref-frame','coveringmaterial':[{'physicalid':'mat-primer'},{'physicalid':'mat-paint'}]}],"
                + "'occurrences':[{'physicalid':['inst-frame','inst-tube'],'coveringmaterial':[{'context':{'physicalid':'ref-bike'},'materialref':[{'physicalid':'mat-paint'}]}]}],"
                + "'references_infos':[{'physicalid':'mat-primer','name':'Primer'},{'physicalid':'mat-paint','name':'Red paint'},{'physicalid':'ref-bike','name':'Bike'}]}"),
                material.getAppliedCoveringMaterial(ctx, q("{'references':['ref-frame','ref-tube'],'occurrences':[['inst-frame','inst-tube']]}")));
        // an empty references array beside the occurrences reads the occurrences alone
        assertEquals(q("{'occurrences':[{'physicalid':['inst-frame','inst-tube'],'coveringmaterial':[{'context':{'physicalid':'ref-bike'},'materialref':[{'physicalid':'mat-paint'}]}]}],"
                + "'references_infos':[{'physicalid':'mat-paint','name':'Red paint'},{'physicalid':'ref-bike','name':'Bike'}]}"),
                material.getAppliedCoveringMaterial(ctx, q("{'references':[],'occurrences':[['inst-frame','inst-tube']]}")));
    }

    @Test
    void everyLayerOfAPartialCoveringCarriesItsSupportAndIsReplacedByItsIndex() throws Exception {
        // Partial layers are listed after the full ones, and each partial layer repeats the
        // partial block.
        String partial = "'partial':{'support':{'physicalid':'rep-frame'},'is_penetrating':true}";
        String full = "{'physicalid':'mat-primer'},{'physicalid':'mat-paint'}";
        assertEquals(q("[" + full + ",{'physicalid':'mat-primer'," + partial + "},{'physicalid':'mat-paint'," + partial + "}]"),
                json(material.getAppliedCoveringMaterial(ctx, q("{'references':['ref-frame'],'with_partials':true}")))
                        .getJsonArray("references").getJsonObject(0).getJsonArray("coveringmaterial").toString());
        // Without with_partials only the two full layers remain.
        assertEquals(q("[" + full + "]"), json(material.getAppliedCoveringMaterial(ctx, q("{'references':['ref-frame']}")))
                .getJsonArray("references").getJsonObject(0).getJsonArray("coveringmaterial").toString());

        // is_partial makes the replace target the partial mat-paint layer and leave the full
        // mat-paint layer unchanged.
        String partialReplace = "{'type':'replace','is_partial':true,'with':{'materialref':{'physicalid':'mat-steel'}}}";
        String replaced = material.postAppliedCoveringMaterial(ctx, changes(",'with_partials':true", "ref-frame", change("mat-paint", partialReplace)));
        assertEquals(q("[" + full + ",{'physicalid':'mat-primer'," + partial + "},{'physicalid':'mat-steel'," + partial + "}]"),
                json(replaced).getJsonArray("references").getJsonObject(0).getJsonArray("coveringmaterial").toString());
    }

    @Test
    void onlyABulkRequestSharesAnOperationAcrossTheCaseOfItsType() throws Exception {
        // The second operation type is written in upper case.
        String[] changes = {change("mat-steel", apply), change("mat-alu", "{'type':'APPLY'}")};
        // By default the request is a bulk one, and both applies succeed, giving two core
        // materials.
        material.postAppliedCoreMaterial(ctx, changes("", "ref-bike", changes));
        assertEquals(2, json(core("ref-bike")).getJsonArray("references").getJsonObject(0).getJsonArray("corematerial").size());

        // With as_bulk false the same upper-case type fails. An unknown type such as add fails in
        // the same way.
        assertThrows(ClassNotFoundException.class, () -> material.postAppliedCoreMaterial(ctx, changes(",'as_bulk':false", "ref-tube", changes)));
        assertThrows(ClassNotFoundException.class, () -> material.postAppliedCoreMaterial(ctx, changes("", "ref-tube", change("mat-alu", "{'type':'add'}"))));
    }

    @Test
    void partialApplicationsAreFoundOnlyWithIsPartial() throws Exception {
        String partialReplace = "{'type':'replace','is_partial':true,'with':{'materialref':{'physicalid':'mat-steel'}}}";
        // On ref-frame the aluminium is applied only partially, so a plain replace finds nothing
        // to replace.
        assertEquals("MaterialReplaceOperation.createCoreInput failed", assertThrows(Exception.class,
                () -> material.postAppliedCoreMaterial(ctx, changes("", "ref-frame", change("mat-alu", replaceWith("mat-steel"))))).getMessage());
        // Adding is_partial and asking for partials makes the same replace work, and the new
        // material keeps the partial block.
        String replaced = material.postAppliedCoreMaterial(ctx, changes(",'with_partials':true", "ref-frame", change("mat-alu", partialReplace)));
        assertEquals(q("{'physicalid':'mat-steel','partial':{'support':{'physicalid':'rep-frame'},'is_penetrating':true}}"),
                json(replaced).getJsonArray("references").getJsonObject(0).getJsonArray("corematerial").getJsonObject(0).toString());

        // A plain remove misses the partial application in the same way.
        assertEquals("MaterialRemoveOperation.createCoreInput failed", assertThrows(Exception.class,
                () -> material.postAppliedCoreMaterial(ctx, changes("", "ref-frame", change("mat-steel", remove)))).getMessage());
        material.postAppliedCoreMaterial(ctx, changes("", "ref-frame", change("mat-steel", "{'type':'remove','is_partial':true}")));
        // After the partial remove, even a read with partials finds no core material.
        assertEquals("{}", core("ref-frame"));
    }

    @Test
    void removingNeedsDeleteAccessAndAFailedRequestLeavesNothingBehind() throws Exception {
        // Applying on ref-locked succeeds; only the remove on it below is refused.
        material.postAppliedCoreMaterial(ctx, changes("", "ref-locked", change("mat-steel", apply)));
        assertThrows(CommonWebException.class, () -> material.postAppliedCoreMaterial(ctx, changes("", "ref-locked", change("mat-steel", remove))));

        String before = core("ref-tube");
        // the remove runs first and deletes the application, so the replace of it fails after a write
        String request = changes("", "ref-tube", change("mat-steel", remove), change("mat-steel", replaceWith("mat-alu")));
        // Only the first 23 characters, "no material application", are compared, so the rest of
        // the message may vary.
        assertEquals("no material application", assertThrows(Exception.class, () -> material.postAppliedCoreMaterial(ctx, request)).getMessage().substring(0, 23));
        // The remove that ran before the failure has been undone.
        assertEquals(before, core("ref-tube"));
        // No transaction is left open after the failed request.
        assertEquals(0, ctx.getTransactionType());

        // inside the caller's own transaction, a failed request leaves it and its writes to the caller
        ctx.start(true);
        material.postAppliedCoreMaterial(ctx, changes("", "ref-bike", change("mat-steel", apply)));
        assertThrows(Exception.class, () -> material.postAppliedCoreMaterial(ctx, request));
        // The caller's transaction is still open, at type 1.
        assertEquals(1, ctx.getTransactionType());
        // The apply made earlier in that transaction is still visible.
        assertEquals("mat-steel", json(core("ref-bike")).getJsonArray("references").getJsonObject(0).getJsonArray("corematerial").getJsonObject(0).getString("physicalid"));
    }

    @Test
    void aReplaceWithoutItsNewMaterialIsRejected() {
        // A replace with no with, an empty with, or an empty materialref is refused before any
        // change.
        for (String operation : new String[] {"{'type':'replace'}", "{'type':'replace','with':{}}", "{'type':'replace','with':{'materialref':{}}}"}) {
            assertThrows(IllegalArgumentException.class, () -> material.postAppliedCoreMaterial(ctx, changes("", "ref-tube", change("mat-steel", operation))));
        }
    }
}
