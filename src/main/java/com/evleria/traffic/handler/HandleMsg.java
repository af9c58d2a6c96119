package com.evleria.traffic.handler;

/**
 * <p/>
 * Title:   HandleMsg.java  
 * <p/>
 * Description: 所有界面消息类型标识定义 
 */

public class HandleMsg {



    /**
     * Groups start 1000 apart from this base: panel 1001, bubble 2001, dialog 3001. A group's
     * codes stay distinct from the next group only while its offsets stay below 1000.
     */
    private static final int MESSAGE_WHAT_BASE = 1000;  
    private HandleMsg() {}
    /**
     *定义搜索面板消息类型标识
     */
    public static final int MESSAGE_PANEL_BASE = MESSAGE_WHAT_BASE + 1;//搜索面板:  
    public static final int MESSAGE_PANEL_SET = MESSAGE_PANEL_BASE + 1;//搜索面板 设置活动状态  
    public static final int MESSAGE_PANEL_SHOW = MESSAGE_PANEL_BASE + 2;//搜索面板 显示	 
    public static final int MESSAGE_PANEL_HIDE = MESSAGE_PANEL_BASE + 3;//搜索面板 隐藏  
    public static final int MESSAGE_PANEL_INVERSION = MESSAGE_PANEL_BASE + 4;//搜索面板 显示/隐藏 转换  
    public static final int MESSAGE_PANEL_RESET = MESSAGE_PANEL_BASE + 5;//搜索面板 设置初始值  
    public static final int MESSAGE_PANEL_BACK_TO_LAST_SET = MESSAGE_PANEL_BASE + 6;//搜索面板 回到最后一次状态  
    public static final int MESSAGE_PANEL_ONPAUSE = MESSAGE_PANEL_BASE + 7;//搜索面板 后台状态  
    public static final int MESSAGE_PANEL_ONRESUME = MESSAGE_PANEL_BASE + 8;//搜索面板 前台状态  

    /**
     * 定义气泡状态机消息类型标识
     */
    public static final int MESSAGE_BUBBLE_BASE = MESSAGE_WHAT_BASE + 1000 + 1;//气泡状态机:  
    /**
     * Declared before RESET but numbered after it (RESET is 2002, this is 2003). Only unique
     * values matter, not declaration order.
     */
    public static final int MESSAGE_BUBBLE_ADD_ONE_POINT = MESSAGE_BUBBLE_BASE + 2;//气泡状态机 添加一个结果点  
    public static final int MESSAGE_BUBBLE_RESET = MESSAGE_BUBBLE_BASE + 1;//气泡状态机 初始状态,即无结果点状态  
    public static final int MESSAGE_BUBBLE_ADD_RESULT_LIST = MESSAGE_BUBBLE_BASE + 3;//气泡状态机 添加结果列表
    public static final int MESSAGE_BUBBLE_SHOW_INDEX = MESSAGE_BUBBLE_BASE + 4;//气泡状态机 显示气泡  
    public static final int MESSAGE_BUBBLE_REMOVE_ONE_POINT = MESSAGE_BUBBLE_BASE + 5;//气泡状态机 移除一个结果点  
    public static final int MESSAGE_BUBBLE_REMOVE_RESULT_LIST = MESSAGE_BUBBLE_BASE + 6;//气泡状态机 移除整个结果列表  
    public static final int MESSAGE_BUBBLE_SET_DESTINATION = MESSAGE_BUBBLE_BASE + 7;//气泡状态机 设置目的地点(设置后,结果点显示时使用)
    public static final int MESSAGE_SHOWDIALOG_BASE = MESSAGE_WHAT_BASE + 2000 + 1;//对话框消息
    /**
     * Value 3003. Offset +1 (3002) has no constant in this group.
     */
    public static final int MESSAGE_SHOWDIALOG_ADD_CHANNEL = MESSAGE_SHOWDIALOG_BASE + 2;//添加频道列表
}
