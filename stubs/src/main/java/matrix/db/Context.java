// Stand-in for the PLM platform: a session on the in-memory store, with its transaction.
package matrix.db;

import matrix.util.MatrixException;

public class Context {

    /** The session's user settings; only the language is read. */
    public static class Session {
        private final String language;

        Session(String language) {
            this.language = language;
        }

        public String getLanguage() {
            return language;
        }
    }

    private final MemoryStore store;
    private final Session session = new Session("en");
    private MemoryStore.Data snapshot = null;

    public Context(MemoryStore store) {
        this.store = store;
    }

    public MemoryStore getStore() {
        return store;
    }

    public Session getSession() {
        return session;
    }

    /** 0 while no transaction is active, 1 during one. */
    public int getTransactionType() {
        return snapshot == null ? 0 : 1;
    }

    public void start(boolean update) throws MatrixException {
        if (snapshot != null) {
            throw new MatrixException("a transaction is already active");
        }
        snapshot = store.data.copy();
    }

    public void commitWithCheck() throws MatrixException {
        if (snapshot == null) {
            throw new MatrixException("no transaction is active");
        }
        snapshot = null;
    }

    /** Restores the store as it was when the transaction started. */
    public void abort() throws MatrixException {
        if (snapshot == null) {
            throw new MatrixException("no transaction is active");
        }
        store.data = snapshot;
        snapshot = null;
    }
}
