/*
 * Plain stand-in for the host platform's entity type, written from this module's calls: the alias
 * is the entity name under which bills of the type are stored.
 */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {
    private final String alias;

    public DynamicObjectType(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }
}
