// Stand-in for the host platform: the type of a data entity.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * The type of a data entity: its name, table alias and properties.
 */
public interface IDataEntityType extends IMetadata {

    String getAlias();

    DataEntityPropertyCollection getProperties();
}
