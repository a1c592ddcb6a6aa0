// Stand-in for the platform's QueryServiceHelper: queries over the DataStore, each row holding the
// selected fields.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        List<DynamicProperty> properties = new ArrayList<>();
        for (String field : fields.split(",")) {
            properties.add(new DynamicProperty(field.trim(), null));
        }
        DynamicObjectType type = new DynamicObjectType(entity, properties);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject stored : DataStore.find(entity, filters)) {
            DynamicObject row = new DynamicObject(type);
            for (DynamicProperty property : properties) {
                row.set(property.getName(), stored.get(property.getName()));
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !DataStore.find(entity, filters).isEmpty();
    }

    /**
     * The algoKey and orderBy arguments are ignored in this stub, so rows come back in the order
     * they were saved, unlike the platform, which sorts them by orderBy.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject row : query(entity, fields, filters)) {
            rows.add(new Row(row));
        }
        return new DataSet(rows);
    }
}
