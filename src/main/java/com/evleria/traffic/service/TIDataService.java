/*
 * Binder implementation of ITIService: every client call is forwarded unchanged to the owning
 * TIService, and events are pushed to registered ITIObserver clients through a RemoteCallbackList.
 * callbackCnt follows successful register and unregister calls so hasClients can tell whether
 * anyone is listening, and close kills the list and resets the count. Both broadcast methods are
 * synchronized because each beginBroadcast must be paired with finishBroadcast before another
 * broadcast may begin.
 */
package com.evleria.traffic.service;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

import java.util.List;

public class TIDataService extends ITIService.Stub {

	private TIService m_service;
	/**
	 * Changes only when register or unregister reports success, so repeated registration of the
	 * same listener is counted once.
	 */
	private int callbackCnt=0;
	private final RemoteCallbackList<ITIObserver> mCallbacks=new RemoteCallbackList<ITIObserver>();
		
	public TIDataService(TIService service){
		
		this.m_service 	= 	service;
	}
	
	public void close(){
		// kill unregisters every client and makes later register calls return false, so resetting
		// the counter keeps hasClients consistent.
		mCallbacks.kill();
		callbackCnt = 0;
	}
	
	public boolean hasClients(){
		return callbackCnt > 0 ;
	}
	
	@Override
	public void gotoNextChannel() {
		 m_service.gotoNextChannel();
	}
	
	@Override
	public void gotoPreChannel() {
		 m_service.gotoPreChannel();		 
	}
	
	@Override
	public TIInfoList getPlayList() {
		return m_service.getTIInfoList();
	}
		
	public synchronized void notifyCallbacks(String message,int maxLevel,int id,int type){
		// beginBroadcast takes a snapshot of the current clients, and finishBroadcast below must
		// always follow it.
		final int N = mCallbacks.beginBroadcast(); 		 
		for (int i=0; i<N; i++) { 
			try 
			{ 
				// A RemoteException from one client is ignored so the remaining clients still
				// receive the event.
				mCallbacks.getBroadcastItem(i).onTrafficPlayChanged(message,maxLevel,id,type); 
			} 
			catch (RemoteException e) 
			{ 
				
			} 
		} 
		mCallbacks.finishBroadcast(); 
	}
	
	public synchronized void onChannelPlayerStatusChanged(int nTrafficIndex,long channelid){
		final int N = mCallbacks.beginBroadcast(); 		 
		for (int i=0; i<N; i++) { 
			try 
			{ 
				// Same broadcast pattern as notifyCallbacks, delivering play-status changes
				// instead.
				mCallbacks.getBroadcastItem(i).onPlayStatusChanged(nTrafficIndex, channelid); 
			} 
			catch (RemoteException e) 
			{ 
				
			} 
		} 
		mCallbacks.finishBroadcast(); 
	}
	
	
	@Override
	public void registerListener(ITIObserver cb) throws RemoteException {
		// register returns false for a listener already present or after close, and the count then
		// stays the same.
		if(cb!=null && mCallbacks.register(cb)){
			callbackCnt++;
		}
	}

	@Override
	public void unregisterListener(ITIObserver cb) throws RemoteException {
		// unregister returns false for a listener that was never registered, so the count cannot
		// drop for unknown callbacks.
		if(cb!=null && mCallbacks.unregister(cb)){
			callbackCnt--;
		}
	}
	
	@Override
	public void setTTSDir(String dir){
		m_service.setTTSDir(dir);
	}
	
	@Override
	public void deleteTTSFile(String filename){
		m_service.deleteTTSFile(filename);
	}
	
	@Override
	public boolean TIServiceIsPlaying() throws RemoteException{		
		return m_service.isPlaying();		
	}

	@Override
	public long getCurrentPlayedChannelID() throws RemoteException {
		return m_service.getCurrentPlayingChannelID();
	}
	

	/**
	 * Returns null for every page name.
	 */
	byte[] getFavoritesData(String appPageName) {
		return null;
	}

	@Override
	public int getTrafficIndex() throws RemoteException {
		return m_service.getTrafficIndex();
	}
	
	@Override
	public String getPlayingContent() throws RemoteException{
		return m_service.getPlayingContent();
	}

	@Override
	public int[] getTrafficIndexArray() throws RemoteException {
		return m_service.getTrafficIndexArray();
	}

	@Override
	public long[] getTrafficIndexTime() throws RemoteException {
		return m_service.getTrafficIndexTime();
	}
	
	@Override
	public void addExt(List<String> extList) throws RemoteException{
		m_service.addExt(extList);
	}
	
	@Override
	public void resetExt() throws RemoteException{
		m_service.resetExt();
	}
	
	@Override
	public void setPlayerOn(boolean on) throws RemoteException{
		m_service.setPlayerOn(on);
	}
	
	@Override
	public boolean getPlayerStat() throws RemoteException{
		return m_service.getPlayerStat();
	}
	
	@Override
	public void SimNaviStart(int nBeginCityID, int nEndCityID)throws RemoteException{
		m_service.SimNaviStart(nBeginCityID, nEndCityID);
	}
	
	@Override
	public void commandPlay(String message,int id)throws RemoteException{
		m_service.commandPlay(message, id);
	}

	@Override
	public void addWeatherInfo(List<String> mExtInfo) throws RemoteException {
		m_service.addWeatherInfo(mExtInfo);
	}

	@Override
	public void resetWeatherInfo() throws RemoteException {
		m_service.resetWeatherInfo();
	}

	@Override
	public void addShareInfo(List<String> extList) throws RemoteException {
		m_service.addShareInfo(extList);
		
	}

	@Override
	public void resetShareInfo() throws RemoteException {
		m_service.resetShareInfo();
	}

	@Override
	public void stopCommand() throws RemoteException {
		m_service.stopCommand();
	}
	
	@Override
	public int getPlayingType() throws RemoteException{
		return m_service.getPlayingType();
	}
	
	@Override
	public void exit() throws RemoteException{
		m_service.exit();
	}
}
