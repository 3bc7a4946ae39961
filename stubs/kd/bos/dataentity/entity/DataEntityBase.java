/*
 * Plain stand-in for the host platform's data-entity base, written from this module's calls: a data
 * entity gives its primary key.
 */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
