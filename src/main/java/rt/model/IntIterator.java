/*
 * Declares iteration over primitive int values through hasNext and next.
 */
package rt.model;

public interface IntIterator {

  public boolean hasNext();

  public int next();
}
