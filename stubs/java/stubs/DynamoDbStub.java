// Stands in for: Amazon DynamoDB (dynamodb.eu-west-1.amazonaws.com, AWS JSON 1.0, X-Amz-Target
// DynamoDB_20120810.*): GetItem, PutItem, UpdateItem (AttributeUpdates PUT/DELETE/ADD), DeleteItem and
// Query (KeyConditions and QueryFilter, on the table or on an index) over items kept in memory. A table
// exists once anything is written to it; an item is found by the attributes of the request's Key.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps each table as an in-memory list scanned in insertion order with no key schema, where
 * DynamoDB indexes items by the table's declared keys.
 */
public final class DynamoDbStub {
    public static final String DEVICES = "user_devices";
    /** Hash keys of the tables the app's models name (DeviceData, DeviceStatistic). */
    private static final Map<String, String> HASH_KEYS = Map.of(DEVICES, "thingId", "user_device_data", "id");
    private static final Map<String, List<JsonObject>> tables = new ConcurrentHashMap<>();

    private DynamoDbStub() { }

    static void register() {
        Stubs.handleTarget("DynamoDB_20120810", new AwsJsonService("application/x-amz-json-1.0")
                .on("GetItem", DynamoDbStub::getItem)
                .on("PutItem", DynamoDbStub::putItem)
                .on("UpdateItem", DynamoDbStub::updateItem)
                .on("DeleteItem", DynamoDbStub::deleteItem)
                .on("Query", DynamoDbStub::query));
    }

    // --- what a run or test sets and reads ---

    /** Stores a user_devices record (status 1) of {@code username} for gateway {@code thingId}, UD1 named {@code device1}. */
    public static void putDevice(String thingId, String username, String device1) {
        if (Stubs.delegated(DynamoDbStub.class)) { Stubs.callRoot(DynamoDbStub.class, "putDevice", thingId, username, device1); return; }
        JsonObject item = new JsonObject();
        item.add("thingId", s(thingId));
        item.add("username", s(username));
        item.add("device1", s(device1));
        JsonObject n = new JsonObject();
        n.addProperty("N", "1");
        item.add("status", n);
        put(DEVICES, item, key(item, "thingId"));
    }

    /** The user_devices records of {@code username}, each as attribute name -> value. */
    public static List<Map<String, String>> devicesOf(String username) {
        if (Stubs.delegated(DynamoDbStub.class)) {
            @SuppressWarnings("unchecked")
            List<Map<String, String>> l = (List<Map<String, String>>) Stubs.callRoot(DynamoDbStub.class, "devicesOf", username);
            return l;
        }
        List<Map<String, String>> out = new ArrayList<>();
        for (JsonObject item : table(DEVICES)) {
            if (!s(username).equals(item.get("username"))) continue;
            Map<String, String> m = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : item.entrySet()) {
                JsonElement v = e.getValue().getAsJsonObject().entrySet().iterator().next().getValue();
                m.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
            }
            out.add(m);
        }
        return out;
    }

    // --- operations ---

    private static JsonObject getItem(JsonObject req) throws AwsError {
        JsonObject item = find(tableOf(req), req.getAsJsonObject("Key"));
        JsonObject res = new JsonObject();
        if (item != null) res.add("Item", item.deepCopy());
        return res;
    }

    private static JsonObject putItem(JsonObject req) throws AwsError {
        JsonObject item = req.getAsJsonObject("Item");
        if (item == null) throw validation("Item is required");
        String table = tableOf(req);
        JsonObject old = find(table, keyOf(req, item));
        expect(req, old);
        put(table, item.deepCopy(), keyOf(req, item));
        return returnValues(req, old, item);
    }

    private static JsonObject updateItem(JsonObject req) throws AwsError {
        String table = tableOf(req);
        JsonObject key = req.getAsJsonObject("Key");
        if (key == null) throw validation("Key is required");
        JsonObject old = find(table, key);
        expect(req, old);
        JsonObject item = old == null ? key.deepCopy() : old.deepCopy();
        JsonObject updates = req.has("AttributeUpdates") ? req.getAsJsonObject("AttributeUpdates") : new JsonObject();
        for (Map.Entry<String, JsonElement> e : updates.entrySet()) {
            if (key.has(e.getKey())) throw validation("Cannot update attribute " + e.getKey() + ". This attribute is part of the key");
            JsonObject u = e.getValue().getAsJsonObject();
            String action = u.has("Action") ? u.get("Action").getAsString() : "PUT";
            JsonObject value = u.has("Value") ? u.getAsJsonObject("Value") : null;
            // DELETE drops the whole attribute here even when a Value is given, where DynamoDB
            // removes only those elements from a set attribute.
            if (action.equals("DELETE") || value == null) {
                item.remove(e.getKey());
            } else if (action.equals("ADD") && value.has("N") && item.has(e.getKey())) {
                BigDecimal sum = new BigDecimal(item.getAsJsonObject(e.getKey()).get("N").getAsString())
                        .add(new BigDecimal(value.get("N").getAsString()));
                JsonObject n = new JsonObject();
                n.addProperty("N", sum.toPlainString());
                item.add(e.getKey(), n);
            } else {
                // ADD on a set attribute replaces it with the given value in this stub, while
                // DynamoDB adds the elements to the stored set.
                item.add(e.getKey(), value.deepCopy());
            }
        }
        put(table, item, key);
        return returnValues(req, old, item);
    }

    private static JsonObject deleteItem(JsonObject req) throws AwsError {
        String table = tableOf(req);
        JsonObject old = find(table, req.getAsJsonObject("Key"));
        expect(req, old);
        if (old != null) table(table).remove(old);
        return returnValues(req, old, null);
    }

    private static JsonObject query(JsonObject req) throws AwsError {
        JsonObject keys = req.getAsJsonObject("KeyConditions");
        if (keys == null || keys.size() == 0) throw validation("KeyConditions are required");
        JsonObject filter = req.has("QueryFilter") ? req.getAsJsonObject("QueryFilter") : new JsonObject();
        JsonArray items = new JsonArray();
        // IndexName is ignored and the whole table scanned, so items come in insertion order, with
        // no sort-key ordering, Limit or LastEvaluatedKey as DynamoDB gives.
        for (JsonObject item : table(tableOf(req))) {
            if (matches(item, keys) && matches(item, filter)) items.add(item.deepCopy());
        }
        JsonObject res = new JsonObject();
        res.add("Items", items);
        res.addProperty("Count", items.size());
        // ScannedCount counts items after QueryFilter here; DynamoDB counts them before the
        // filter.
        res.addProperty("ScannedCount", items.size());
        return res;
    }

    // --- items ---

    private static List<JsonObject> table(String name) {
        // A table never written is created empty, so reads find nothing instead of the
        // ResourceNotFoundException DynamoDB throws.
        return tables.computeIfAbsent(name, n -> new CopyOnWriteArrayList<>());
    }

    private static String tableOf(JsonObject req) throws AwsError {
        String t = AwsJsonService.str(req, "TableName");
        if (t == null) throw validation("TableName is required");
        return t;
    }

    private static JsonObject find(String table, JsonObject key) throws AwsError {
        if (key == null || key.size() == 0) throw validation("The provided key element does not match the schema");
        for (JsonObject item : table(table)) {
            boolean all = true;
            for (Map.Entry<String, JsonElement> k : key.entrySet()) all &= k.getValue().equals(item.get(k.getKey()));
            if (all) return item;
        }
        return null;
    }

    private static void put(String table, JsonObject item, JsonObject key) {
        try {
            JsonObject old = find(table, key);
            if (old != null) table(table).remove(old);
        } catch (AwsError e) {
            throw new IllegalStateException(e);
        }
        table(table).add(item);
    }

    /** The key of a PutItem's item: the hash key of a table the app names, else the item's first attribute. */
    private static JsonObject keyOf(JsonObject req, JsonObject item) throws AwsError {
        String name = HASH_KEYS.get(tableOf(req));
        // Tables this map does not name take the item's first attribute as key, unlike DynamoDB,
        // which uses the table's key schema.
        return key(item, name != null ? name : item.keySet().iterator().next());
    }

    private static JsonObject key(JsonObject item, String name) {
        JsonObject k = new JsonObject();
        k.add(name, item.get(name));
        return k;
    }

    /** Expected (the legacy condition): Exists false / Value / ComparisonOperator on the stored item. */
    private static void expect(JsonObject req, JsonObject old) throws AwsError {
        if (!req.has("Expected")) return;
        for (Map.Entry<String, JsonElement> e : req.getAsJsonObject("Expected").entrySet()) {
            JsonObject c = e.getValue().getAsJsonObject();
            JsonElement have = old == null ? null : old.get(e.getKey());
            boolean ok;
            if (c.has("ComparisonOperator")) {
                JsonObject one = new JsonObject();
                one.add(e.getKey(), c);
                ok = old != null && matches(old, one)
                        || c.get("ComparisonOperator").getAsString().equals("NULL") && have == null;
            } else if (c.has("Exists") && !c.get("Exists").getAsBoolean()) {
                ok = have == null;
            } else {
                ok = have != null && (!c.has("Value") || c.get("Value").equals(have));
            }
            if (!ok) throw new AwsError("ConditionalCheckFailedException", "The conditional request failed");
        }
    }

    private static JsonObject returnValues(JsonObject req, JsonObject old, JsonObject now) {
        String rv = AwsJsonService.str(req, "ReturnValues");
        JsonObject res = new JsonObject();
        if ("ALL_OLD".equals(rv) && old != null) res.add("Attributes", old.deepCopy());
        // UPDATED_NEW returns the whole new item here rather than only the changed attributes, and
        // UPDATED_OLD returns nothing.
        if (("ALL_NEW".equals(rv) || "UPDATED_NEW".equals(rv)) && now != null) res.add("Attributes", now.deepCopy());
        return res;
    }

    /** True when the item meets every condition (EQ, NE, LT, LE, GT, GE, BETWEEN, BEGINS_WITH, NULL, NOT_NULL). */
    private static boolean matches(JsonObject item, JsonObject conditions) throws AwsError {
        for (Map.Entry<String, JsonElement> e : conditions.entrySet()) {
            JsonObject c = e.getValue().getAsJsonObject();
            String op = c.has("ComparisonOperator") ? c.get("ComparisonOperator").getAsString() : "EQ";
            JsonArray args = c.has("AttributeValueList") ? c.getAsJsonArray("AttributeValueList") : new JsonArray();
            JsonElement have = item.get(e.getKey());
            if (op.equals("NULL")) { if (have != null) return false; continue; }
            if (op.equals("NOT_NULL")) { if (have == null) return false; continue; }
            if (have == null || args.size() == 0) return false;
            JsonObject v = args.get(0).getAsJsonObject();
            boolean ok;
            switch (op) {
                case "EQ": ok = have.equals(v); break;
                case "NE": ok = !have.equals(v); break;
                case "LT": ok = compare(have, v) < 0; break;
                case "LE": ok = compare(have, v) <= 0; break;
                case "GT": ok = compare(have, v) > 0; break;
                case "GE": ok = compare(have, v) >= 0; break;
                case "BETWEEN": ok = compare(have, v) >= 0 && compare(have, args.get(1).getAsJsonObject()) <= 0; break;
                case "BEGINS_WITH": ok = have.getAsJsonObject().has("S") && v.has("S")
                        && have.getAsJsonObject().get("S").getAsString().startsWith(v.get("S").getAsString()); break;
                default: throw validation("stand-in has no ComparisonOperator " + op);
            }
            if (!ok) return false;
        }
        return true;
    }

    private static int compare(JsonElement have, JsonObject v) {
        JsonObject h = have.getAsJsonObject();
        if (h.has("N") && v.has("N")) return new BigDecimal(h.get("N").getAsString()).compareTo(new BigDecimal(v.get("N").getAsString()));
        if (h.has("S") && v.has("S")) return h.get("S").getAsString().compareTo(v.get("S").getAsString());
        return h.toString().compareTo(v.toString());
    }

    private static JsonObject s(String value) {
        JsonObject o = new JsonObject();
        o.addProperty("S", value);
        return o;
    }

    private static AwsError validation(String message) {
        return new AwsError("ValidationException", message);
    }

}
