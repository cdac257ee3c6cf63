/*
 * An empty public class with no fields or methods.
 */
package quarivia;

public class Marker {}
