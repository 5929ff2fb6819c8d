/*
 * Declares a final class in the algorithm package that has no members.
 */
package rt.algorithm;

public final class Util {
}
