package uk.co.pelrelio.models;

/**
 * A loaded value and whether it came from the local store rather than the server.
 */
public class Data<T> {

    public T data;
    public boolean isCached;

    public Data(T data, boolean isCached) {
        this.data = data;
        this.isCached = isCached;
    }
}
