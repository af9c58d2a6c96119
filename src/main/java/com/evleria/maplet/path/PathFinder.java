/*
 * Plans a route through native path-engine calls and turns the engine's raw result buffers into a
 * list of Link objects. The setters store start points, destination, links to avoid, up to three
 * pass points and option bits; Find then runs one native search, or one per leg when pass points
 * exist, chaining each leg from the last link of the previous one. Link, node and link-data
 * records are fetched through small caches that Find clears on every run. PathFinderGetLinkRes
 * exposes the list built by the last Find.
 */
package com.evleria.maplet.path;

import com.evleria.maplet.Link;
import com.evleria.maplet.LinkData;
import com.evleria.maplet.MapCoordinate;
import com.evleria.maplet.Node;
import com.evleria.tools.ArrayList;
import com.evleria.tools.ByteBuffer;

/**
 * The handler class of the PathEngine, the major functions of navigation are achieved by this class.
 */
public class PathFinder {

	/**
	 * Result codes; Find itself only returns FOUND_EXACT, NOT_FOUND or FOUND_CANCELED.
	 */
	public static final int FINDRES_TO_BE_CONTINUE  = 1;
	public static final int FINDRES_FOUND_EXACT     = 2;
	public static final int FINDRES_FOUND_FUZZY     = 3;
	public static final int FINDRES_NOT_FOUND       = 4;
	public static final int FINDRES_FOUND_CANCELED  = 5;
	
	/**
	 * Route links built by the last Find; null before any run and after a run that fails before
	 * parsing its first buffer.
	 */
	private ArrayList m_FindRes   = null;
	private int[]     m_iStartLon = null;
	private int[]     m_iStartLat = null;
	private int       m_iEndLon   = 0;
	private int       m_iEndLat   = 0;
	private int       m_iEludedMapID[] = null;
	private int       m_iEludedLinkID[] = null;
	/**
	 * Option bits passed to every native search: bit 0 search type, bit 8 toll, bit 16 traffic,
	 * bit 24 turn.
	 */
	private int    m_iFindOpt= 0;
	
	
    /**
     * Ordered pass points; every edit is made while holding this list's monitor.
     */
    private ArrayList            m_PassPntList  = new ArrayList(1);
    private int m_PassPntCnt  = 0;

	private String m_DataDir;
	
	/**
	 * Caches keyed by map id and the object id cut to 16 bits.
	 */
	private DataCache m_LinkCache;
	private DataCache m_NodeCache;
	private DataCache m_LinkDataCache;
	
	public PathFinder(String datadir){
		m_DataDir = datadir;
		// The native engine is told where its data lives before any lookup or search can run.
		PathEngine.setupDataPath(m_DataDir);
		m_LinkCache = new DataCache();
		m_NodeCache = new DataCache();
		m_LinkDataCache = new DataCache();
		
	}
	
	/**
	 * Synchronized like Find, so engine data and caches are not dropped in the middle of a search.
	 */
	public synchronized void PathFinderFree(){
		PathEngine.cleanEngineData();
		m_LinkCache.clean();
		m_NodeCache.clean();
		m_LinkDataCache.clean();
	}
	
	/**
	 * Returns the cached record, or reads it from the engine and caches it; a null reply is not
	 * cached, so the next call asks the engine again.
	 */
	public LinkData getLinkData(int mapid,int linkid){
		LinkData res = (LinkData)m_LinkDataCache.getObj(mapid, (char)linkid);
		if(res == null){
			byte[] linkdata = PathEngine.getLinkData(mapid, linkid);
			if(linkdata == null){
				res= null;
			}
			else{
				res = new LinkData(mapid,(char)linkid,linkdata);
				if(res != null)
					m_LinkDataCache.putObj(res);
			}
		}
		return res;
 	}
	
	/**
	 * Same cache-then-engine lookup as getLinkData, for link records; Find resolves every route
	 * link through here.
	 */
	public Link getLink(int mapid,int linkid){
		Link res = (Link)m_LinkCache.getObj(mapid, (char)linkid);
		if(res == null){
			byte[] linkdata = PathEngine.getLink(mapid, linkid);
			if(linkdata == null){
				res = null;
			}
			else{
				res = new Link(mapid,(char)linkid,linkdata);
				if(res != null)
					m_LinkCache.putObj(res);
			}
		}
		return res;
 	}
	
	/**
	 * Same cache-then-engine lookup, for node records.
	 */
	public Node getNode(int mapid,int nodeid){
		Node res = (Node)m_NodeCache.getObj(mapid, (char)nodeid);
		if(res == null){
			byte[] nodedata = PathEngine.getNode(mapid, nodeid);
			if(nodedata == null){
				res = null;
			}
			else{
				res = new Node(mapid,(char)nodeid,nodedata);
				if(res != null)
					m_NodeCache.putObj(res);
			}
		}
		return res;
	}
	public void SetTurnAdv( boolean flag ) {
		// find option bit 24 (0x1000000)
		if(flag){
			m_iFindOpt |= 0x1000000;
		}else{
			// Clearing keeps only the low 24 bits, so any bit above bit 23 is dropped as well.
			m_iFindOpt &= 0xffffff;
		}
	}
	

	
	/**
	 * Stores only the non-null coordinates, packed to the front: for [a, null, b] both arrays end
	 * up holding a and b, length 2.
	 */
	public void SetSource( MapCoordinate[] startpts )
	{
		int count=0;

		m_iStartLon = new int[startpts.length];
		m_iStartLat = new int[startpts.length];

		for(int i=0; i<startpts.length; i++){
			if(startpts[i] != null){
				m_iStartLon[count] = startpts[i].x;
				m_iStartLat[count] = startpts[i].y;
				count++;
			}
		}
		// Trims the arrays when nulls were skipped, so the engine receives exactly count entries.
		if(count!=startpts.length){
			int[] tmp1 = new int[count];
			int[] tmp2 = new int[count];
			for(int i=0; i<count; i++){
				tmp1[i] = m_iStartLon[i];
				tmp2[i] = m_iStartLat[i];
			}
			m_iStartLon = tmp1;
			m_iStartLat = tmp2;
		}
	}
	
	/**
	 * Packs the map and object ids of the non-null links into two parallel arrays, dropping nulls
	 * the same way SetSource does.
	 */
	public void SetEludedPath( Link[] Links ){
		int count = 0;
		m_iEludedMapID = new int[Links.length];
		m_iEludedLinkID = new int[Links.length];
		
		for(int i=0; i<Links.length; i++){
			if(Links[i] != null){
				m_iEludedMapID[count] = Links[i].m_iMapID;
		        m_iEludedLinkID[count] = Links[i].m_iObjID;
		        count ++;
			}
		}
		if(count!= Links.length)
		{
			int [] eludedmapid = new int[count];
			int [] eludedlinkid = new int[count];
			for(int i=0; i<count; i++){
				eludedmapid[i] = m_iEludedMapID[i];
				eludedlinkid[i] = m_iEludedLinkID[i];
			}
			m_iEludedMapID = eludedmapid;
			m_iEludedLinkID = eludedlinkid;	
		}	
	}
	
	/**
	 * After this, both avoid-arrays reach the engine as null.
	 */
	public void ClearEludedPath(){
		m_iEludedMapID = null;
		m_iEludedLinkID = null;
	}
	
	public void AddPassPoint( int X, int Y )
	{
		MapCoordinate passpts = new MapCoordinate();
		// A point is appended only while m_PassPntCnt is below 3.
		if( m_PassPntCnt < 3 )
		{
		    passpts.x = X;
		    passpts.y = Y;
		    synchronized( m_PassPntList )
			{
				m_PassPntList.append( passpts );
			}
		    
		}
	}

	/**
	 * Returns the live list rather than a copy; callers that walk it should lock on it as the
	 * setters do.
	 */
	public ArrayList GetPassPntList()
	{
		return m_PassPntList;
	}
	
	public void ClearPassPoint()
	{
		synchronized( m_PassPntList )
		{
		m_PassPntList.clear();
		}
	}
	
	/**
	 * Removes by position under the list lock; later pass points shift down by one.
	 */
	public void RemovePassPnt( int index )
	{
		synchronized( m_PassPntList )
		{
		m_PassPntList.remove(index);
		}
	}
	
	public void SetDestination(int X,int Y){
		m_iEndLon = X;
		m_iEndLat = Y;
	}
	
	/**
	 * The distance is computed by the engine from its own source band to the given point.
	 */
	public int GetSrcBandDist( int desx, int desy )
	{
		return PathEngine.getBandDist( desx, desy );		
	}
	
	public BandObj GetSrcBandObj( int desx, int desy )
	{
		return PathEngine.getBandObj( desx, desy );		
	}
	
	public int GetLonLatDist( int srcx, int srcy, int desx, int desy )
	{
		return PathEngine.getLonLatDist( srcx, srcy, desx, desy );
	}
	
	public void SetTrafAdv( boolean flag ) {
		if(flag){
			m_iFindOpt |= 0x10000;
		}else{
			// Clearing wipes the whole 0xff0000 byte, not only the bit that true sets.
			m_iFindOpt &= ~0xff0000;
		}	
	}
	
	public void SetTollAdv( boolean flag ){
		if(flag){
			m_iFindOpt |= 0x100;
		}else{
			// Clearing wipes the whole 0xff00 byte.
			m_iFindOpt &= ~0xff00;
		}	
	}
	
	public void SetSearchType( int type )
	{
		// Only type 1 sets bit 0; any other value clears the low byte.
		if(type == 1){
			m_iFindOpt |= 1;
		}else{
			m_iFindOpt &= ~0xff;
		}
	}
	
	public synchronized int Find(){
		// Caches are emptied first so every link in the new route is read fresh from the engine.
		m_LinkCache.clean();
		m_NodeCache.clean();
		m_LinkDataCache.clean();
		m_FindRes=null;
		
		
	    if( m_PassPntList.size() > 0)
	    {
		  	// Works on a copy so pass-point edits from other threads cannot change the legs
		  	// mid-search.
		  	ArrayList passPntList = m_PassPntList.copy();
			
			byte[] res = PathEngine.findPath(m_iStartLon, m_iStartLat,0,0,m_iEludedMapID,m_iEludedLinkID,
					 ((MapCoordinate)passPntList.get(0)).x, ((MapCoordinate)passPntList.get(0)).y,m_iFindOpt);
			if(res == null) return FINDRES_NOT_FOUND;
			// Buffer layout: int status (nonzero fails), int engine code (1000 cancelled, above
			// 2000 failed), int link count, then per link an int map id and a short link id.
			ByteBuffer smyBuffer = ByteBuffer.wrap(res);
			
			if(smyBuffer.getInt() != 0)
				return FINDRES_NOT_FOUND;
			
			int execres = smyBuffer.getInt();
			
			if(execres == 1000)
				return FINDRES_FOUND_CANCELED;
			else if(execres > 2000)
				return FINDRES_NOT_FOUND;
			
			int slinkcnt = smyBuffer.getInt();
			m_FindRes = new ArrayList( slinkcnt );
			for(int i=0; i<slinkcnt; i++){
				// A leg that returns exactly one link adds nothing to the route.
				if(1 == slinkcnt)
				  {
					  break;
				  }
				int mapid = smyBuffer.getInt();
				char linkid = (char)smyBuffer.getShort();
				
				Link link = getLink(mapid,linkid);
				m_FindRes.append(link);
			}
			// Sums the link counts of legs that added links; it decides later whether a one-link
			// final leg is skipped.
			int prelinkcnt = 0;
			if(slinkcnt > 1)
				prelinkcnt += slinkcnt;
			
			Link endlink = (Link)m_FindRes.get(m_FindRes.size()-1);
			if(passPntList.size() > 1)
			{
				// One leg per consecutive pair of pass points: with three points the legs are P0
				// to P1 and P1 to P2.
				for(int j=0; j<(passPntList.size()-1); j++)
				{
	            	byte[] pres;
	            	int plinkcnt=0;
	            	int[] plon = new int[1];
	            	int[] plat = new int[1];
	            	plon[0] =  ((MapCoordinate)passPntList.get(j)).x;
	            	plat[0] =  ((MapCoordinate)passPntList.get(j)).y;
	            	
	            	// Passing the previous leg's last link lets the engine start this leg from
	            	// that link instead of from a bare coordinate.
	            	if(endlink != null)
	            		pres = PathEngine.findPath(plon, plat,endlink.m_iMapID,endlink.m_iObjID,m_iEludedMapID,m_iEludedLinkID,
	 							 ((MapCoordinate)passPntList.get(j + 1)).x, ((MapCoordinate)passPntList.get(j + 1)).y,m_iFindOpt);
	            	else 
	            	pres = PathEngine.findPath(plon, plat,0,0,m_iEludedMapID,m_iEludedLinkID,
    							 ((MapCoordinate)passPntList.get(j + 1)).x, ((MapCoordinate)passPntList.get(j + 1)).y,m_iFindOpt);
	            	if(pres == null) return FINDRES_NOT_FOUND;
	    			ByteBuffer pmyBuffer = ByteBuffer.wrap(pres);
	    			
	    			if(pmyBuffer.getInt() != 0) return FINDRES_NOT_FOUND;
	    			
	    			    execres = pmyBuffer.getInt();
	    			    
	    			    if(execres == 1000)
	    			    	return FINDRES_FOUND_CANCELED;
	    			    else if(execres > 2000) return FINDRES_NOT_FOUND;
	    			    

	    					plinkcnt = pmyBuffer.getInt();

	    				    
	    				    for(int k=0; k<plinkcnt; k++){
	    				    	if(1 == plinkcnt)
	    						  {
	    							break;
	    						  }
	    						int mapid = pmyBuffer.getInt();
	    						char linkid = (char)pmyBuffer.getShort();
	    						
	    						Link link = getLink(mapid,linkid);
	    						m_FindRes.append(link);
	    					}
	    				    endlink = (Link)m_FindRes.get(m_FindRes.size()-1);
	    					if(plinkcnt > 1)
	    						prelinkcnt += plinkcnt;
				}
			}
			int elinkcnt = 0;
			int[] elon = new int[1];
        	int[] elat = new int[1];
        	// The final leg runs from the last pass point to the destination.
        	elon[0] =  ((MapCoordinate)passPntList.get(passPntList.size() - 1)).x;
        	elat[0] =  ((MapCoordinate)passPntList.get(passPntList.size() - 1)).y;
        	
        	byte[] eres;
        	
			if(endlink != null)
			{
        	eres = PathEngine.findPath(elon, elat,endlink.m_iMapID,endlink.m_iObjID,m_iEludedMapID,m_iEludedLinkID,
				                                                 m_iEndLon,
				                                                 m_iEndLat,m_iFindOpt);
			}
			else
			{
				eres = PathEngine.findPath(elon, elat,0,0,m_iEludedMapID,m_iEludedLinkID,
	                     m_iEndLon,
	                     m_iEndLat,m_iFindOpt);
			}
    		
			if(eres == null) return FINDRES_NOT_FOUND;
			
			ByteBuffer emyBuffer = ByteBuffer.wrap(eres);
			
			if(emyBuffer.getInt() != 0) return FINDRES_NOT_FOUND;
			
		    execres = emyBuffer.getInt();
			    if(execres == 1000)
			    	return FINDRES_FOUND_CANCELED;
			    else if(execres > 2000) return FINDRES_NOT_FOUND;
			
					   elinkcnt = emyBuffer.getInt();
					
					   for(int m=0; m<elinkcnt; m++){
					    // A one-link final leg is dropped only when earlier legs added links.
					    if( prelinkcnt > 1 && 1 == elinkcnt )
			  			{
			  				break;
			  			}
						int mapid = emyBuffer.getInt();
						char linkid = (char)emyBuffer.getShort();
						
						Link link = getLink(mapid,linkid);
						m_FindRes.append(link);
					}
				
				// drop a duplicated link between two segments that don't share a node
				for(int n=1; n<m_FindRes.size()-2; n++)
				{
					// Window of four links: if the outer two share no node and the middle two have
					// the same object id, the first of the middle pair is removed. The ids are
					// compared without map ids.
					Link link2 = (Link)m_FindRes.get(n-1);
					Link link3 = (Link)m_FindRes.get(n);
					Link link4 = (Link)m_FindRes.get(n+1);
					Link link5 = (Link)m_FindRes.get(n+2);
					
					if( link5.m_iENodeID != link2.m_iENodeID 
							&& link5.m_iENodeID != link2.m_iSNodeID
							&& link5.m_iSNodeID != link2.m_iENodeID
							&& link5.m_iSNodeID != link2.m_iSNodeID
							&& link3.m_iObjID == link4.m_iObjID )
					{
					   m_FindRes.remove(n);
				
					}
				}
	
	    }
	    else
	    {
	    	
	    	// No pass points: one search straight from the start points to the destination.
	    	byte[] res = PathEngine.findPath(m_iStartLon, m_iStartLat,0,0,m_iEludedMapID,m_iEludedLinkID,
					 m_iEndLon,
					 m_iEndLat,m_iFindOpt);
	    	if(res == null) return FINDRES_NOT_FOUND;
			ByteBuffer myBuffer = ByteBuffer.wrap(res);
			
			if(myBuffer.getInt() != 0) return FINDRES_NOT_FOUND;
			
			int execres = myBuffer.getInt();
			
			if(execres == 1000)
				return FINDRES_FOUND_CANCELED;
			else if(execres > 2000) return FINDRES_NOT_FOUND;

			int linkcnt = myBuffer.getInt();
			m_FindRes = new ArrayList( linkcnt );
			// Here a one-link result is kept, unlike in the leg branch.
			for(int i=0; i<linkcnt; i++){
				int mapid = myBuffer.getInt();
				char linkid = (char)myBuffer.getShort();
				
				Link link = getLink(mapid,linkid);
				m_FindRes.append(link);
			}
	    	
	    }

		// Any run that gets past every status check reports an exact match.
		return FINDRES_FOUND_EXACT;
	}


	/**
	 * Get find result link list
	 * @return link list
	 */
	public ArrayList PathFinderGetLinkRes(){
		// The same list Find built, handed out directly.
		return m_FindRes;
	}
}
