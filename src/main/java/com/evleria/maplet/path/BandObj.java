package com.evleria.maplet.path;

/**
 * Handle the path engine returns for the road band at a point; the Java side only passes it on.
 */
public class BandObj {
}
