// Stand-in for the host platform: a named piece of metadata.
package kd.bos.dataentity.metadata;

/**
 * Metadata with a name.
 */
public interface IMetadata {

    String getName();
}
