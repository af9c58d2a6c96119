/*
 * Declares the calls a client makes on the traffic broadcast service, plus a Binder base class for
 * it. Stub attaches itself under its descriptor, and asInterface only unwraps a binder living in
 * the same process; there is no transact handling, so a binder from another process yields null
 * rather than a proxy. Every method declares RemoteException as binder interfaces do, but calls go
 * straight to the implementation.
 */
package com.evleria.traffic.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * 路况播报服务接口，TIService绑定后交给客户端
 */
public interface ITIService extends IInterface
{
	public void gotoNextChannel() throws RemoteException;

	public void gotoPreChannel() throws RemoteException;

	/**
	 * The list is the service's own object: callers read and change its routes in place.
	 */
	public TIInfoList getPlayList() throws RemoteException;

	public void registerListener(ITIObserver cb) throws RemoteException;

	public void unregisterListener(ITIObserver cb) throws RemoteException;

	public void setTTSDir(String dir) throws RemoteException;

	public void deleteTTSFile(String filename) throws RemoteException;

	public boolean TIServiceIsPlaying() throws RemoteException;

	public long getCurrentPlayedChannelID() throws RemoteException;

	public int getTrafficIndex() throws RemoteException;

	public String getPlayingContent() throws RemoteException;

	public int[] getTrafficIndexArray() throws RemoteException;

	public long[] getTrafficIndexTime() throws RemoteException;

	public void addExt(List<String> extList) throws RemoteException;

	public void resetExt() throws RemoteException;

	public void setPlayerOn(boolean on) throws RemoteException;

	public boolean getPlayerStat() throws RemoteException;

	public void SimNaviStart(int nBeginCityID, int nEndCityID) throws RemoteException;

	public void commandPlay(String message, int id) throws RemoteException;

	public void addWeatherInfo(List<String> mExtInfo) throws RemoteException;

	public void resetWeatherInfo() throws RemoteException;

	public void addShareInfo(List<String> extList) throws RemoteException;

	public void resetShareInfo() throws RemoteException;

	public void stopCommand() throws RemoteException;

	public int getPlayingType() throws RemoteException;

	public void exit() throws RemoteException;

	/**
	 * The service runs in the app's process, so a client always receives the service's own binder
	 * and calls it directly, without parceling.
	 */
	public static abstract class Stub extends Binder implements ITIService
	{
		/**
		 * The same key is used to attach the interface and to look it up again; if the two differ,
		 * asInterface returns null.
		 */
		private static final java.lang.String DESCRIPTOR = "com.evleria.traffic.service.ITIService";

		public Stub()
		{
			// Registering this object under the descriptor is what lets queryLocalInterface hand
			// it back later.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns the local object behind the binder, or null for a null binder or a binder of
		 * another process.
		 */
		public static ITIService asInterface(IBinder obj)
		{
			if (obj == null)
			{
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof ITIService)
			{
				return (ITIService) iin;
			}
			return null;
		}

		public IBinder asBinder()
		{
			// The stub is its own binder, so asBinder and asInterface lead back to the same
			// object.
			return this;
		}
	}
}
