/*
 * Decodes a point map object from a buffer in a fixed order: an int ID, a short type, two int
 * coordinate pairs, a short road value, and a name prefixed by a length byte that is read only
 * when that byte is positive.
 */
package com.evleria.maplet;

import com.evleria.tools.ByteBuffer;

public class  MapPoint extends MapObj {
    public int m_pLonLatx;
    public int m_pLonLaty;
    public int m_pE_LonLatx;
    public int m_pE_LonLaty;
    public int m_ID;
    public int m_Road;
    
    public MapPoint() {
        ;
    }
    public MapPoint(ByteBuffer myBuffer) {
        m_ID = myBuffer.getInt();
        m_iConfType = (int)myBuffer.getShort();
        m_pLonLatx = myBuffer.getInt();
        m_pLonLaty = myBuffer.getInt();
        m_pE_LonLatx = myBuffer.getInt();
        m_pE_LonLaty = myBuffer.getInt();
        m_Road = (int)myBuffer.getShort();
        int namelength = (int)myBuffer.get();
        if (namelength>0) {
            m_pName = myBuffer.getUNIString(namelength);
        }
    }
}
