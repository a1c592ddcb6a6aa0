// Stand-in for the platform's BusinessDataServiceHelper: new objects of an entity whose properties are read
// from the resource metadata/<entity>.txt (a line a property, # for a comment: name, then "decimal", "ref <entity>" or
// "entry <entity>" where it is one), and loads of stored rows.
package kd.bos.servicehelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(TYPES.computeIfAbsent(entity, BusinessDataServiceHelper::readType));
    }

    private static DynamicObjectType readType(String entity) {
        InputStream in = BusinessDataServiceHelper.class.getResourceAsStream("/metadata/" + entity + ".txt");
        if (in == null) {
            throw new IllegalArgumentException("no metadata for entity " + entity);
        }
        List<DynamicProperty> properties = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null;) {
                String[] words = line.trim().split("\\s+");
                if (!words[0].isEmpty() && !words[0].startsWith("#")) {
                    String kind = words.length > 1 ? words[1] : null;
                    properties.add("ref".equals(kind) ? new BasedataProp(words[0]) : new DynamicProperty(words[0], kind));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new DynamicObjectType(entity, properties);
    }

    /**
     * The fields argument is ignored in this stub, which returns the whole stored row, unlike the
     * platform, which loads only the named fields.
     */
    public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
        return loadSingleFromCache(entity, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        List<DynamicObject> rows = DataStore.find(entity, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
