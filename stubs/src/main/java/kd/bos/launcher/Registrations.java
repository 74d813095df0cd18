// Stand-in for the host platform.
package kd.bos.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

/**
 * The plug-in registrations (registrations.json on the classpath), as the host finds them in its
 * metadata: per entity operation its plug-ins and validators, the MQ consumer of each topic and the
 * RPC services by name.
 */
public final class Registrations {

    private static JSONObject registrations;

    private Registrations() {
    }

    private static synchronized JSONObject get() {
        if (registrations == null) {
            try (InputStream in = Registrations.class.getClassLoader().getResourceAsStream("registrations.json")) {
                registrations = in == null ? new JSONObject()
                        : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read registrations.json", e);
            }
        }
        return registrations;
    }

    public static List<String> plugins(String entity, String operation) {
        return operationClasses(entity, operation, "plugins");
    }

    public static List<String> validators(String entity, String operation) {
        return operationClasses(entity, operation, "validators");
    }

    private static List<String> operationClasses(String entity, String operation, String kind) {
        List<String> classes = new ArrayList<>();
        JSONArray operations = get().getJSONArray("operations");
        for (int i = 0; operations != null && i < operations.size(); i++) {
            JSONObject op = operations.getJSONObject(i);
            if (entity.equals(op.getString("entity")) && operation.equals(op.getString("operation"))
                    && op.getJSONArray(kind) != null) {
                classes.addAll(op.getJSONArray(kind).toJavaList(String.class));
            }
        }
        return classes;
    }

    public static String mqConsumer(String topic) {
        return section("mq", topic);
    }

    public static String rpcService(String name) {
        return section("rpc", name);
    }

    /**
     * @return the table of an entity or entry ("entity.entry"): {"table", "columns": {property: column}}, or null
     */
    public static JSONObject table(String name) {
        JSONObject tables = get().getJSONObject("tables");
        return tables == null ? null : tables.getJSONObject(name);
    }

    /**
     * @return the entries of the entity that have a table registered ("entity.entry")
     */
    public static List<String> entries(String entity) {
        JSONObject tables = get().getJSONObject("tables");
        List<String> entries = new ArrayList<>();
        for (String name : tables == null ? List.<String>of() : tables.keySet()) {
            if (name.startsWith(entity + ".")) {
                entries.add(name.substring(entity.length() + 1));
            }
        }
        return entries;
    }

    /**
     * @return whether the entity is a bill ("bills" of the registrations), as the host's metadata says
     */
    public static boolean isBill(String name) {
        JSONObject bills = get().getJSONObject("bills");
        return bills != null && bills.containsKey(name);
    }

    /**
     * @return the fields that the metadata gives a bill, by name: "text", "amount", or the entity
     * that a base data field refers to
     */
    public static Map<String, String> billFields(String name) {
        return get().getJSONObject("bills").getObject(name, new TypeReference<Map<String, String>>() { });
    }

    private static String section(String section, String key) {
        JSONObject map = get().getJSONObject(section);
        String className = map == null ? null : map.getString(key);
        if (className == null) {
            throw new IllegalStateException("Nothing registered in \"" + section + "\" for " + key);
        }
        return className;
    }

    /**
     * A new instance of the class, made with its no-argument constructor or, where it has none, with
     * the constructor that takes one parameter of an interface type, handed the given values as it.
     */
    public static Object newInstance(String className, Map<String, Object> values) throws ReflectiveOperationException {
        Constructor<?>[] constructors = Class.forName(className).getConstructors();
        if (Arrays.stream(constructors).noneMatch(c -> c.getParameterCount() == 0)) {
            for (Constructor<?> constructor : constructors) {
                Class<?>[] types = constructor.getParameterTypes();
                if (types.length == 1 && types[0].isInterface()) {
                    Map<String, Object> param = values == null ? new LinkedHashMap<>() : values;
                    return constructor.newInstance(Proxy.newProxyInstance(types[0].getClassLoader(),
                            new Class<?>[]{types[0], Map.class}, (proxy, method, args) -> method.invoke(param, args)));
                }
            }
        }
        return newInstance(className);
    }

    /**
     * A new instance of the class, made with its no-argument constructor.
     */
    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make " + className, e);
        }
    }
}
