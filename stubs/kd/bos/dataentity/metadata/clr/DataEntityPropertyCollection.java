// Stand-in for the platform's DataEntityPropertyCollection: an entity's properties by name, in their order.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection implements Iterable<IDataEntityProperty> {

    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public DataEntityPropertyCollection(Iterable<? extends IDataEntityProperty> properties) {
        for (IDataEntityProperty property : properties) {
            this.properties.put(property.getName(), property);
        }
    }

    public IDataEntityProperty get(String name) {
        return properties.get(name);
    }

    public boolean containsKey(String name) {
        return properties.containsKey(name);
    }

    @Override
    public Iterator<IDataEntityProperty> iterator() {
        return new ArrayList<>(properties.values()).iterator();
    }
}
