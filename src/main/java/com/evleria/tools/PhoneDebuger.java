/*
 * Holds recent debug messages in one static list: AddMsg drops the first entry once eight or more
 * are held, then appends, and getMsgs returns that same list.
 */
package com.evleria.tools;

public class PhoneDebuger
{
	private static ArrayList m_pMsgList = new ArrayList(10);
	
	public static void AddMsg(String msg)
	{
		if(m_pMsgList == null)
			m_pMsgList = new ArrayList(10);

		if(m_pMsgList.size()>=8)
			m_pMsgList.remove(0);
		m_pMsgList.append(msg);
	}

	public static ArrayList getMsgs()
	{
		return m_pMsgList;
	}

	public static void clearMsg()
	{
		if(m_pMsgList == null)
			m_pMsgList = new ArrayList(10);

		m_pMsgList.clear();
	}
}
