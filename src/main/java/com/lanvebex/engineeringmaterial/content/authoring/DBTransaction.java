/*
 * Runs a unit of work, supplied by overriding onExecute, inside a database transaction: execute
 * starts one, runs the work, commits, and on any exception aborts and rethrows. The started flag
 * records whether this instance opened the transaction. Nested uses therefore join an outer one
 * without committing or aborting it.
 */
package com.lanvebex.engineeringmaterial.content.authoring;

import matrix.db.Context;

public class DBTransaction{
    
    private Boolean started = false;
    
    String onExecute() throws Exception {
        return null;
    }

    String execute(Context i_context) throws Exception {
        String response = null;
        startTransaction(i_context);
        try {
            response = onExecute();
            // The commit sits inside the try, so a failed commit also triggers the abort before
            // the error is rethrown.
            commitTransaction(i_context);

        } catch (Exception e) {
            abortTransaction(i_context);
            throw e;
        }
        return response;
    }

    private void startTransaction(Context i_context) throws Exception {
        try {
            // only start a transaction when none is active
            switch (i_context.getTransactionType()) {
                case 0:
                    i_context.start(true);
                    started = true;
                    break;
                default:
                    break;
            }
        } catch (Exception me) {
            throw new Exception("Error starting transaction: " + me.getMessage());
        }
    }

    /**
     * Errors from abort are swallowed so that the original exception reaches the caller.
     */
    private void abortTransaction(Context i_context) throws Exception {
        try {
            // Aborts only a transaction this instance started, as the commit path does.
            if(started)
                i_context.abort();
            started = false;
        } catch (Exception ex) {}
    }

    private void commitTransaction(Context i_context) throws Exception {
        try {
            if(started) {
                i_context.commitWithCheck();
                started = false;
            }
        } catch (Exception me) {
            throw new Exception("Error committing transaction: " + me.getMessage());
        }
    }
}
