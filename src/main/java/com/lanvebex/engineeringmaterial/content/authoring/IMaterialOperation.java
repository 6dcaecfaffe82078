/*
 * Contract for a batched material operation: callers queue support and material pairs with add,
 * then run them all with execute.
 */
package com.lanvebex.engineeringmaterial.content.authoring;

import jakarta.json.JsonObject;

import matrix.db.Context;

public interface IMaterialOperation {

    public static enum MaterialContext {Core, Covering};

    String getType();

    void add(Context i_context, String i_SupportPid, String i_MaterialPid, MaterialContext materialContext, JsonObject jsonObject) throws Exception ;

    void execute(Context i_context) throws Exception;

}
