// Stand-in for the platform's DynamicObjectType: an entity's name and properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.List;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

    private final String name;

    private final DataEntityPropertyCollection properties;

    public DynamicObjectType(String name, List<DynamicProperty> properties) {
        this.name = name;
        this.properties = new DataEntityPropertyCollection(properties);
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }
}
