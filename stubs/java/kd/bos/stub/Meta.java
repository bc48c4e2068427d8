package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * Stand-in of the Cosmic platform's entity metadata (not Kingdee code): one JSON file per entity,
 * classpath {@code metadata/<entity>.json}, loaded with fastjson and cached. See DESIGN.md for the format.
 */
public final class Meta {

    /** An operation of the entity: its type (save, submit, audit, unaudit, delete, donothing) and plug-in classes. */
    public static final class Op {
        public String type;
        public List<String> plugins = new ArrayList<>();
        /** Header values the operation writes before storing (the platform's status conversion), from "set". */
        public Map<String, Object> set = new LinkedHashMap<>();
    }

    private static final Map<String, Optional<Meta>> CACHE = new ConcurrentHashMap<>();

    public String id;
    public String app;
    public String kind;
    public Map<String, String> fields = new LinkedHashMap<>();
    public Map<String, Map<String, String>> entries = new LinkedHashMap<>();
    public List<String> formPlugins = new ArrayList<>();
    public List<String> listPlugins = new ArrayList<>();
    public Map<String, Op> operations = new LinkedHashMap<>();
    public String reportPlugin;
    /** Combo fields: field key to (value to caption), from the optional "combos" object. */
    public Map<String, Map<String, String>> combos = new LinkedHashMap<>();
    /** Header field defaults of new data (field key to value), from the optional "defaults" object. */
    public Map<String, Object> defaults = new LinkedHashMap<>();
    /** The creator field that new data gets the current user in, from the optional "creator" (default creator). */
    public String creator = "creator";

    /** The metadata of the entity, or null when there is no metadata/&lt;entity&gt;.json. */
    public static Meta get(String entity) {
        if (entity == null) {
            return null;
        }
        return CACHE.computeIfAbsent(entity, e -> Optional.ofNullable(read(e))).orElse(null);
    }

    /** Type of a header field ("text", "ref:bos_user", ...), or null. */
    public String fieldType(String key) {
        return fields.get(key);
    }

    /** The entry key holding that field, or null. */
    public String entryOf(String fieldKey) {
        for (Map.Entry<String, Map<String, String>> e : entries.entrySet()) {
            if (e.getValue().containsKey(fieldKey)) {
                return e.getKey();
            }
        }
        return null;
    }

    private static Meta read(String entity) {
        String path = "metadata/" + entity + ".json";
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null || cl.getResource(path) == null) {
            cl = Meta.class.getClassLoader();
        }
        try (InputStream in = cl.getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            Meta meta = new Meta();
            meta.id = entity;
            meta.app = json.getString("app");
            meta.kind = json.getString("kind");
            meta.reportPlugin = json.getString("reportPlugin");
            meta.creator = json.getString("creator") == null ? meta.creator : json.getString("creator");
            putStrings(json.getJSONObject("fields"), meta.fields);
            JSONObject entries = json.getJSONObject("entries");
            if (entries != null) {
                for (String key : entries.keySet()) {
                    Map<String, String> entryFields = new LinkedHashMap<>();
                    putStrings(entries.getJSONObject(key), entryFields);
                    meta.entries.put(key, entryFields);
                }
            }
            JSONObject combos = json.getJSONObject("combos");
            if (combos != null) {
                for (String key : combos.keySet()) {
                    Map<String, String> items = new LinkedHashMap<>();
                    putStrings(combos.getJSONObject(key), items);
                    meta.combos.put(key, items);
                }
            }
            JSONObject defaults = json.getJSONObject("defaults");
            if (defaults != null) {
                meta.defaults.putAll(defaults);
            }
            addStrings(json.getJSONArray("formPlugins"), meta.formPlugins);
            addStrings(json.getJSONArray("listPlugins"), meta.listPlugins);
            JSONObject ops = json.getJSONObject("operations");
            if (ops != null) {
                for (String key : ops.keySet()) {
                    JSONObject o = ops.getJSONObject(key);
                    Op op = new Op();
                    op.type = o == null ? null : o.getString("type");
                    if (o != null) {
                        addStrings(o.getJSONArray("plugins"), op.plugins);
                        if (o.getJSONObject("set") != null) {
                            op.set.putAll(o.getJSONObject("set"));
                        }
                    }
                    meta.operations.put(key, op);
                }
            }
            return meta;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
    }

    private static void putStrings(JSONObject from, Map<String, String> to) {
        if (from != null) {
            for (String key : from.keySet()) {
                to.put(key, from.getString(key));
            }
        }
    }

    private static void addStrings(JSONArray from, List<String> to) {
        if (from != null) {
            for (int i = 0; i < from.size(); i++) {
                to.add(from.getString(i));
            }
        }
    }
}
