package com.lanvebex.engineeringmaterial.content.authoring;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.nio.file.Path;

import matrix.db.Context;
import matrix.db.MemoryStore;

import org.junit.jupiter.api.BeforeEach;

/** Each test runs on a fresh Context opened on the example seed in stubs/. */
abstract class SeededTest {

    MemoryStore store;
    Context ctx;
    final MaterialWebServiceImpl material = new MaterialWebServiceImpl();
    final ContinuousMaterialWebServiceImpl continuous = new ContinuousMaterialWebServiceImpl();

    @BeforeEach
    void open() throws Exception {
        store = MemoryStore.load(Path.of("stubs/seed.json"));
        ctx = new Context(store);
    }

    /** JSON written with single quotes, for readability. */
    static String q(String text) {
        return text.replace('\'', '"');
    }

    static JsonObject json(String text) {
        return Json.createReader(new StringReader(text)).readObject();
    }

    /** A request of one reference with the given changes; extra adds top-level keys. */
    static String changes(String extra, String pid, String... changes) {
        return q("{'references':[{'physicalid':'" + pid + "','changes':[" + String.join(",", changes) + "]}]" + extra + "}");
    }

    static String change(String materialPid, String operation) {
        return q("{'materialref':{'physicalid':'" + materialPid + "'},'operation':" + operation + "}");
    }
}
