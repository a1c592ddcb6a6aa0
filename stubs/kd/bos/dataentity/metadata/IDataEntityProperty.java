// Stand-in for the platform's IDataEntityProperty: a property of an entity.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
