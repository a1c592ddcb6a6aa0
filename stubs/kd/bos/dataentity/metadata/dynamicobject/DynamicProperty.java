// Stand-in for the platform's DynamicProperty: a property read from an entity's metadata, with its kind.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;

    /** "decimal", "entry" (rows of another entity) or null for a plain value. */
    private final String kind;

    public DynamicProperty(String name, String kind) {
        this.name = name;
        this.kind = kind;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The value of this property in a new object. */
    public Object newValue() {
        if ("decimal".equals(kind)) {
            return BigDecimal.ZERO;
        }
        return "entry".equals(kind) ? new DynamicObjectCollection() : null;
    }
}
