/* Stand-in for the host platform: a property of a form's entity. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
