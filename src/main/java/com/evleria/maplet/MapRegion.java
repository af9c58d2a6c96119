/*
 * Map object whose outline is held as parallel x and y arrays.
 */
package com.evleria.maplet;

import java.io.Serializable;

public class MapRegion extends MapObj implements Serializable {
    public int[] m_pLonLatx;
    public int[] m_pLonLaty;
}
