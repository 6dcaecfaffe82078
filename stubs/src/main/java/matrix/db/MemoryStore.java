// Stand-in for the PLM platform: the in-memory database behind every stand-in class, loaded from
// a JSON seed file. A Context is opened on it; a transaction keeps a copy of its Data to restore.
package matrix.db;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import matrix.util.MatrixException;

public class MemoryStore {

    public static class Obj {
        public final String physicalid;
        public final String type;
        public final Set<String> interfaces;
        public final Map<String, String> attributes;
        public final Set<Short> denied;

        public Obj(String physicalid, String type, Set<String> interfaces, Map<String, String> attributes, Set<Short> denied) {
            this.physicalid = physicalid;
            this.type = type;
            this.interfaces = new LinkedHashSet<>(interfaces);
            this.attributes = new LinkedHashMap<>(attributes);
            this.denied = new HashSet<>(denied);
        }
    }

    public static class Cnx {
        public final String physicalid;
        public final String type;
        public final String from;
        public final String to;

        public Cnx(String physicalid, String type, String from, String to) {
            this.physicalid = physicalid;
            this.type = type;
            this.from = from;
            this.to = to;
        }
    }

    /**
     * Where a material is applied: a reference (one object pid) or an instance path (connection
     * pids, root first).
     */
    public static class Support {
        public final boolean byReference;
        public final List<String> pids;

        public Support(boolean byReference, List<String> pids) {
            this.byReference = byReference;
            this.pids = List.copyOf(pids);
        }

        public boolean sameAs(Support other) {
            return byReference == other.byReference && pids.equals(other.pids);
        }
    }

    /** One applied material: applied is the pid of the application's own object. */
    public static class Layer {
        public final String applied;
        public String material;

        public Layer(String applied, String material) {
            this.applied = applied;
            this.material = material;
        }
    }

    public static class CoreApp {
        public final Support support;
        public final Layer layer;
        public final boolean penetrating;

        public CoreApp(Support support, Layer layer, boolean penetrating) {
            this.support = support;
            this.layer = layer;
            this.penetrating = penetrating;
        }
    }

    public static class CoveringApp {
        public final Support support;
        public final List<Layer> layers;
        public final boolean penetrating;

        public CoveringApp(Support support, List<Layer> layers, boolean penetrating) {
            this.support = support;
            this.layers = layers;
            this.penetrating = penetrating;
        }
    }

    /** Everything a transaction may change. */
    public static class Data {
        public final Map<String, String> types = new LinkedHashMap<>();
        public final Map<String, Obj> objects = new LinkedHashMap<>();
        public final Map<String, Cnx> connections = new LinkedHashMap<>();
        public final List<CoreApp> core = new ArrayList<>();
        public final List<CoveringApp> covering = new ArrayList<>();

        Data copy() {
            Data c = new Data();
            c.types.putAll(types);
            objects.values().forEach(o -> c.objects.put(o.physicalid, new Obj(o.physicalid, o.type, o.interfaces, o.attributes, o.denied)));
            c.connections.putAll(connections);
            core.forEach(a -> c.core.add(new CoreApp(a.support, new Layer(a.layer.applied, a.layer.material), a.penetrating)));
            for (CoveringApp a : covering) {
                List<Layer> layers = new ArrayList<>();
                a.layers.forEach(l -> layers.add(new Layer(l.applied, l.material)));
                c.covering.add(new CoveringApp(a.support, layers, a.penetrating));
            }
            return c;
        }
    }

    Data data = new Data();

    public Data data() {
        return data;
    }

    public static MemoryStore load(Path seed) throws IOException {
        try (Reader reader = Files.newBufferedReader(seed)) {
            return load(reader);
        }
    }

    public static MemoryStore load(Reader seed) {
        JsonObject json;
        try (JsonReader reader = Json.createReader(seed)) {
            json = reader.readObject();
        }
        MemoryStore store = new MemoryStore();
        Data d = store.data;
        json.getJsonObject("types").forEach((type, parent) -> d.types.put(type, ((JsonString) parent).getString()));
        for (JsonObject o : json.getJsonArray("objects").getValuesAs(JsonObject.class)) {
            Map<String, String> attributes = new LinkedHashMap<>();
            o.getJsonObject("attributes").forEach((k, v) -> attributes.put(k, ((JsonString) v).getString()));
            Set<Short> denied = new HashSet<>();
            o.getJsonArray("denied").getValuesAs(JsonNumber.class).forEach(n -> denied.add((short) n.intValue()));
            d.objects.put(o.getString("physicalid"), new Obj(o.getString("physicalid"), o.getString("type"),
                    new LinkedHashSet<>(strings(o.getJsonArray("interfaces"))), attributes, denied));
        }
        for (JsonObject c : json.getJsonArray("connections").getValuesAs(JsonObject.class)) {
            d.connections.put(c.getString("physicalid"), new Cnx(c.getString("physicalid"), c.getString("type"), c.getString("from"), c.getString("to")));
        }
        for (JsonObject a : json.getJsonArray("core").getValuesAs(JsonObject.class)) {
            d.core.add(new CoreApp(support(a.get("support")), new Layer(newPid(), a.getString("material")), a.getBoolean("penetrating")));
        }
        for (JsonObject a : json.getJsonArray("covering").getValuesAs(JsonObject.class)) {
            List<Layer> layers = new ArrayList<>();
            strings(a.getJsonArray("layers")).forEach(m -> layers.add(new Layer(newPid(), m)));
            d.covering.add(new CoveringApp(support(a.get("support")), layers, a.getBoolean("penetrating")));
        }
        return store;
    }

    private static List<String> strings(JsonArray array) {
        List<String> result = new ArrayList<>();
        array.getValuesAs(JsonString.class).forEach(s -> result.add(s.getString()));
        return result;
    }

    private static Support support(JsonValue value) {
        if (value.getValueType() == JsonValue.ValueType.STRING) {
            return new Support(true, List.of(((JsonString) value).getString()));
        }
        return new Support(false, strings(value.asJsonArray()));
    }

    public static String newPid() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    public Obj object(String pid) throws MatrixException {
        Obj o = data.objects.get(pid);
        if (o == null) {
            throw new MatrixException("no business object " + pid);
        }
        return o;
    }

    public Cnx connection(String pid) throws MatrixException {
        Cnx c = data.connections.get(pid);
        if (c == null) {
            throw new MatrixException("no connection " + pid);
        }
        return c;
    }

    /** True when parent is type or one of its ancestors. */
    public boolean isKindOf(String type, String parent) {
        for (String t = type; t != null; t = data.types.get(t)) {
            if (t.equals(parent)) {
                return true;
            }
        }
        return false;
    }
}
