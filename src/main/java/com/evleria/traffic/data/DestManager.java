/*
 * Keeps the saved destinations in memory, loaded from DestService, and mirrors each add, rename,
 * relocate and delete into that service. It also keeps a cursor (an index plus the object) over
 * the list that can be stepped back and forth or set by id. The constructor loads the list through
 * initData, which also places the cursor, and every later method works on that list. Duplicate
 * checks run against the in-memory list before the service is called. Add and delete change the
 * list only after the service call reports success.
 */
package com.evleria.traffic.data;

import android.content.Context;

import com.evleria.entry.DestObj;
import com.evleria.entry.service.DestService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 我的目的地管理类
 * 
 */
public class DestManager {
	
	/**
	 * Kind values: the two system destinations are 10001 (home) and 10002 (work), which
	 * TrafficSqliteOpenHelper writes into its two seeded rows. A user destination's kind is 20000
	 * plus its id.
	 */
	public static final int PERSONAL_CHANNEL_BASE = 10000;
	public static final int SYSDEST_BACKHOME = PERSONAL_CHANNEL_BASE + 1;
	public static final int SYSDEST_GOWORK = PERSONAL_CHANNEL_BASE + 2;
	public static final int USERDEST_CHANNEL_BASE = 20000;
	public static final int USERDEST_ADD = USERDEST_CHANNEL_BASE + 1;
	
	/**
	 * Formats the current time that updateChannelDestById stores as the destination's create date.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
	private DestService mDestService = null;

	/** 我的目的地 */
	private ArrayList<DestObj> m_DestList = null;

	/**
	 * Position of m_CurPlayingChn in m_DestList; select, selectPre, selectNext and initData always
	 * update the two together.
	 */
	private int mCurPlayingChnIndex = 0;// 播放的目的地
	private DestObj m_CurPlayingChn = null;// 播放的目的地时间内容

	public DestManager(Context context) {
		mDestService = new DestService(context);
		m_DestList = new ArrayList<DestObj>();
		initData();
	}

	/**
	 * 获取目的地列表
	 * 
	 * @return ArrayList<DestObj> m_DestList
	 */
	public ArrayList<DestObj> getChannelList() {
		return m_DestList;
	}

	/**
	 * 添加一个自定义的目的地
	 * @return boolean
	 */
	public boolean addDest(DestObj channel) {
		// A new entry is rejected if its name matches any entry, or if its address, x and y all
		// match one entry.
		if (channel != null) {
			// 输入地名字重复
			for(int i = 0; i < m_DestList.size(); i++) {
			    DestObj cnl = m_DestList.get(i);
			    if(cnl.getPoi().name.equals(channel.getPoi().name)) {
			        return false;
			    }
			}
			
			// 地址名字与经纬度重复
			for (DestObj mDestObj : m_DestList) {
				if (mDestObj.getPoi().address.equals(channel.getPoi().address)
						&& mDestObj.getPoi().x == channel.getPoi().x
						&& mDestObj.getPoi().y == channel.getPoi().y) {
					return false;
				}
			}
			// The list must not be empty here, because get(size - 1) reads the last entry. The new
			// id is the last id + 1 and the kind is that id + 20000: with a last id of 5, the id
			// becomes 6 and the kind 20006.
			if (!mDestService.insertDest(channel.getPoi(), (int)m_DestList.get(m_DestList.size() - 1).getId() + 1 + USERDEST_CHANNEL_BASE)) {
				return false;
			}
			if (m_DestList != null) {
				// The id and kind are set only after the insert succeeds, and they are derived
				// from the same last entry, so the kind in memory matches the value written.
				channel.setId(m_DestList.get(m_DestList.size() - 1).getId() + 1);
				channel.setKind((int)channel.getId() + USERDEST_CHANNEL_BASE);
				m_DestList.add(channel);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * 更新地址名字
	 * @param cid
	 * @param name
	 * @return
	 */
	public boolean updateChannelNameById(long cid, String name) {
	    // Null, empty or whitespace-only names are refused before any lookup.
	    if(name == null || name.trim().equals("")) {
	        return false;
	    }
	    
	    if(m_DestList != null) {
	        int i = 0;
	        DestObj cnl;
	        // 输入地名字重复
            for(i = 0; i < m_DestList.size(); i++) {
                cnl = m_DestList.get(i);
                // A name held by a different id blocks the rename; renaming an entry to its own
                // current name passes.
                if(cnl.getPoi().name.equals(name) && cnl.getId() != cid) {
                    return false;
                }
            }
	        for(i = 0; i < m_DestList.size(); i++) {
	            cnl = m_DestList.get(i);
                if(cnl.getId() == cid) {
                    // The old name is captured first because setName overwrites it on the shared
                    // PoiBase, and the service call receives both the changed object and the
                    // previous name.
                    String strName = cnl.getPoi().name;
                    cnl.getPoi().setName(name);
                    mDestService.update(cnl, strName);
                    return true;
                }
	        }
	    }
	    return false;
	}
	
	/**
	 * 修改地址
	 * @param cid
	 * @param mDest
	 * @return
	 */
	public boolean updateChannelDestById(long cid, DestObj mDest) {
	    // The duplicate check includes the entry being edited, so submitting its current address
	    // and coordinates again returns false.
	    if(mDest == null || m_DestList == null) {
	        return false;
	    }
	    int i = 0;
	    DestObj cnl;
	    // 地址名字与经纬度重复
        for(i = 0; i < m_DestList.size(); i++) {
            cnl = m_DestList.get(i);
            if(cnl.getPoi().x == mDest.getPoi().x 
                    && cnl.getPoi().y == mDest.getPoi().y
                        && cnl.getPoi().address.equals(mDest.getPoi().address) ) {
                return false;
            }
        }
        
        for(i = 0; i < m_DestList.size(); i++) {
            cnl = m_DestList.get(i);
            if(cnl.getId() == cid) {
                cnl.getPoi().setX(mDest.getPoi().x);
                cnl.getPoi().setY(mDest.getPoi().y);
                cnl.getPoi().setAddress(mDest.getPoi().address);
                // Each relocation resets the create date to the time of the edit.
                cnl.setCreateDate(sdf.format(new Date()));
                mDestService.update(cnl, cnl.getPoi().name);
                return true;
            }
        }
	    return false;
	}

	/**
	 * 获取自定义地址
	 * 
	 * @param id
	 * @return
	 */
	public DestObj getChannelByID(long id) {
		DestObj c = null;
		// Linear search by id; returns null when no entry matches.
		for (DestObj channel : m_DestList) {
			if (channel.getId() == id) {
				c = channel;
				break;
			}
		}
		return c;
	}

	/**
	 * 删除地址
	 * 
	 * @return
	 */
	public boolean delChannelByID(long id) {
	    // The row is deleted through the service first, and the list entry is removed only if that
	    // reports success. Returning right after remove ends the for-each loop before its iterator
	    // sees the modified list, which would otherwise throw ConcurrentModificationException.
	    if(mDestService.deleteById(id)) {
	        for (DestObj dest : m_DestList) {
                if (dest.getId() == id) {
                    m_DestList.remove(dest);
                    return true;
                }
            }
	    }
		return false;
	}
	/**
	 * 删除地址
	 * 
	 * @return
	 */
	public boolean delChannelByName(String name) {
	    if(mDestService.deleteByName(name)) {
	        for (DestObj dest : m_DestList) {
	            // Entries whose PoiBase is null are skipped instead of compared.
	            if (dest.getPoi() != null && dest.getPoi().name.equals(name)) {
	                m_DestList.remove(dest);
	                return true;
	            }
	        }
	    }
	    return false;
	}

	/**
	 * 初始数据
	 * 
	 */
	private void initData() {
		// Reloads the list from the service and puts the cursor back on the previously selected
		// entry when its id is still present.
		if (m_DestList == null) {
			m_DestList = new ArrayList<DestObj>();
		}
		m_DestList.clear();

		List<DestObj> cls = mDestService.getDests();
		if (cls != null ) {
			m_DestList.addAll(cls);
		}
		if (m_CurPlayingChn != null) {
			for (int i = 0; i < m_DestList.size(); i++) {
				DestObj c = m_DestList.get(i);
				if (c.getId() == m_CurPlayingChn.getId()) {
					m_CurPlayingChn = m_DestList.get(i);
					mCurPlayingChnIndex = i;
					return;
				}
			}
			// If the selected id has vanished, the old index is kept when it is still in range and
			// reset to 0 otherwise.
			if (mCurPlayingChnIndex < 0 || mCurPlayingChnIndex >= m_DestList.size()) {
				mCurPlayingChnIndex = 0;
			}
			m_CurPlayingChn = m_DestList.get(mCurPlayingChnIndex);
		} else {
			// With no prior selection, which is always the case when called from the constructor,
			// the entry at the current index is taken, so the service must return at least one row
			// (onCreate seeds two).
			m_CurPlayingChn = m_DestList.get(mCurPlayingChnIndex);
		}
	}

	/**
	 * 获取选中地址的id
	 * 
	 * @return
	 */
	public long getSelectedID() {
		// Returns 0 when nothing is selected.
		return m_CurPlayingChn == null ? 0 : m_CurPlayingChn.getId();
	}

	/**
	 * 获取选中地址的名称
	 * 
	 * @return
	 */
	public String getSelectedName() {
		// Builds a label from "频道", the 1-based position, "-" and the name: index 0 named 回家 gives
		// "频道1-回家".
		return m_CurPlayingChn == null ? "" : "频道"
				+ (mCurPlayingChnIndex + 1) + "-"
				+ m_CurPlayingChn.getPoi().name;
	}

	public String getSelectedChnName() {
		return m_CurPlayingChn == null ? "" : m_CurPlayingChn.getPoi().name;
	}

	/**
	 * 选择上一个
	 */
	public boolean selectPre() {
		// Wraps around: with 3 entries, stepping back from index 0 lands on 2. Always returns
		// true.
		mCurPlayingChnIndex--;
		if (mCurPlayingChnIndex < 0) {
			mCurPlayingChnIndex = m_DestList.size() - 1;
		}
		m_CurPlayingChn = m_DestList.get(mCurPlayingChnIndex);
		return true;
	}

	/**
	 * 选择下一个
	 */
	public boolean selectNext() {
		// Wraps to index 0 after stepping past the last entry.
		mCurPlayingChnIndex++;
		if (mCurPlayingChnIndex >= m_DestList.size()) {
			mCurPlayingChnIndex = 0;
		}
		m_CurPlayingChn = m_DestList.get(mCurPlayingChnIndex);
		return true;
	}

	/**
	 * 获取当前频道
	 * 
	 * @return
	 */
	public DestObj getCurrentChannel() {
		return m_CurPlayingChn;
	}

	/**
	 * 
	 * 选中指定的频道
	 */
	public boolean select(long channelid) {
		// Returns false and leaves the cursor unchanged when no entry has the id.
		for (int i = 0; i < m_DestList.size(); i++) {
			DestObj c = m_DestList.get(i);
			if (c.getId() == channelid) {
				mCurPlayingChnIndex = i;
				m_CurPlayingChn = c;
				return true;
			}
		}
		return false;
	}
}
