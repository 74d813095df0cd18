package kd.tmc.fpm.business.cache.serialize;

/**
 * Turns a cached object into text and back.
 *
 * @param <T> the object cached
 */
public interface IFpmSerializer<T> {

    String serialize(T object);

    /**
     * Reads back the text that serialize produced.
     */
    T deserialize(String serializeStr);
}
