// Stand-in for the host platform.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The data behind a form: one data entity whose fields the form shows.
 */
public interface IDataModel {

    DynamicObject getDataEntity();

    Object getValue(String name);
}
