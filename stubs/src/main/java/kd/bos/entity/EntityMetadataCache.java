/*
 * Stand-in for the host platform (kd.bos): entity metadata, read from metadata/<entity>.json on the
 * classpath. The file holds {"bill": true|false, "fields": {name: kind}}, where kind is text,
 * integer, long, decimal, date or boolean, an object of the entry's own fields, or the name of a
 * referenced entity. Every record and entry row has a Long primary key "id".
 */
package kd.bos.entity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;

public class EntityMetadataCache {

    private static final Set<String> PLAIN_KINDS = new HashSet<>(Arrays.asList("text", "integer", "long", "decimal", "boolean"));
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, EntityMetadataCache::read);
    }

    /**
     * Types here come only from JSON resources on the classpath, whereas the platform builds
     * entity types from its deployed metadata.
     */
    private static MainEntityType read(String entityName) {
        String path = "metadata/" + entityName + ".json";
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata for entity " + entityName);
            }
            byte[] bytes = new byte[8192];
            int read;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while ((read = in.read(bytes)) > 0) {
                out.write(bytes, 0, read);
            }
            JSONObject json = JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            MainEntityType type = json.getBooleanValue("bill") ? new BillEntityType(entityName) : new MainEntityType(entityName);
            fill(type, json.getJSONObject("fields"));
            return type;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
    }

    private static void fill(DynamicObjectType type, JSONObject fields) {
        type.addProperty(new DynamicProperty("id", "long"));
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String name = field.getKey();
            Object kind = field.getValue();
            if (kind instanceof JSONObject) {
                DynamicObjectType itemType = new DynamicObjectType(name);
                fill(itemType, (JSONObject) kind);
                type.addProperty(new EntryProp(name, itemType));
            } else if ("date".equals(kind)) {
                type.addProperty(new DateProp(name));
            } else if (PLAIN_KINDS.contains(kind)) {
                type.addProperty(new DynamicProperty(name, (String) kind));
            } else {
                type.addProperty(new BasedataProp(name, (String) kind));
            }
        }
    }
}
