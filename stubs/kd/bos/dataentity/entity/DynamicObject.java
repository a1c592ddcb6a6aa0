// Stand-in for the platform's DynamicObject: a row of one entity, holding a value for each property that the entity defines.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject {

    private final transient DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    /** Decimal properties start at 0, entries empty, the others null. */
    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty property : type.getProperties()) {
            values.put(property.getName(), ((DynamicProperty) property).newValue());
        }
    }

    public Object get(String name) {
        return values.get(check(name));
    }

    public void set(String name, Object value) {
        values.put(check(name), value);
    }

    private String check(String name) {
        if (!containsProperty(name)) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        return name;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public BigDecimal getBigDecimal(String name) {
        return (BigDecimal) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /**
     * In this stub the key is always the value of the property named id, whereas the platform's
     * DynamicObject reads the entity's primary key property, whatever that property is called.
     */
    public Object getPkValue() {
        return values.get("id");
    }

    /** A reference by entity and id, as a referring row shows it. */
    @Override
    public String toString() {
        return type.getName() + "#" + getPkValue();
    }
}
