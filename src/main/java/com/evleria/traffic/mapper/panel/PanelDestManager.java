/*
 * Lists the saved destinations held by the application's DestManager and lets the user play, add,
 * rename, delete or relocate them. Tapping a row starts the play service for that destination
 * unless it is already playing. The first two rows go instead to dialog 513 in update mode when
 * their address is blank and their coordinates are 0,0. A long press posts an edit message to
 * mEditHandler, which stores the row in DataStorageManager as the current edit target and opens
 * dialog 514. Dialogs 514, 515 and 516 all read that shared target, so it must be set before they
 * are shown. The static nSetDestState tells dialog 513 whether to add or update.
 */
package com.evleria.traffic.mapper.panel;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evleria.adapter.DestManagerAdapter;
import com.evleria.entry.DestObj;
import com.evleria.traffic.ApplicationEx;
import com.evleria.traffic.R;
import com.evleria.traffic.data.DataStorageManager;
import com.evleria.traffic.data.DestManager;
import com.evleria.traffic.handler.HandleMsg;
import com.evleria.traffic.service.MainInfo;
import com.evleria.uicommon.Constant;

import java.util.List;

public class PanelDestManager extends Panel
{

    /**
     * MSG_DESTMANAGER_EDIT works out to 1 + 1 = 2, and it is the only what value mEditHandler acts
     * on.
     */
    private static final int MSG_DESTMANAGER_BASE=1;

    public static final int MSG_DESTMANAGER_EDIT     =MSG_DESTMANAGER_BASE+1;     
    
    /**
     * Set to UPDATE before dialog 513 is shown for an existing destination, and to ADD by the add
     * button. Being static, the value is shared by every instance and keeps whatever was written
     * last.
     */
    public static final int SET_DEST_STATE_ADD = 0x00000010;
    public static final int SET_DEST_STATE_UPDATE = 0x00000020;
    public static int nSetDestState = SET_DEST_STATE_ADD;
    
    /**
     * Rows are added one DestObj at a time in DestManager list order, so a list position also
     * indexes getChannelList().
     */
    private DestManagerAdapter mDestManagerAdapter;
    
    /**
     * Taken from the application in fillData. resetData and the dialogs use it, so fillData must
     * run before them.
     */
    private DestManager mChannelManager;

    /**
     * Recomputed every time dialog 514 is built. The menu's click listener reads it when an item
     * is clicked, to tell what each index means.
     */
    private boolean bSysDest = false;
    
    private Button addBtn;//添加按钮

    private ListView mDestList;

    public PanelDestManager(Context context)
    {
        super(context);
        // init runs after super(), so inherited fields such as mContext and mApplication, and this
        // class's field initializers such as mEditHandler, are already set.
        init();
    }

    /**
     * The layout is inflated before fillData and setListener, because both dereference the views
     * found here.
     */
    private void init()
    {
        // Inflated with a null root, so the RelativeLayout params given to addView decide its
        // size: full width and content height.
        final View view = LayoutInflater.from(mContext).inflate( 
                R.layout.panel_dest_manager, null);
        addView(view, new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            );
             
        addBtn    =(Button)view.findViewById(R.id.dest_manager_btn);
        mDestList =(ListView)view.findViewById(R.id.dest_manager_list);
        mDestList.setCacheColorHint(0);
        mDestList.setChoiceMode(ListView.CHOICE_MODE_NONE);           
        mDestList.setVerticalFadingEdgeEnabled(false);
        
        fillData();
        setListener();
    }

    /**
     * Builds a fresh adapter that receives mEditHandler, copies every destination from DestManager
     * into it, and attaches it to the list.
     */
    private void fillData() {
        
        mDestManagerAdapter = new DestManagerAdapter(mContext,mEditHandler);
        
        mChannelManager = mApplication.getmChannelManager();
        List<DestObj> mChannelList = mChannelManager.getChannelList();

        for (DestObj mChannel : mChannelList)
        {
            mDestManagerAdapter.addItem(mChannel);
        }
        
        mDestList.setAdapter(mDestManagerAdapter);
        mDestManagerAdapter.notifyDataSetChanged();
    }
    
    /**
     * Refills the existing adapter from DestManager, so changes made elsewhere appear. It does
     * nothing if fillData has not created the adapter.
     */
    private void resetData()
    {
        if(mDestManagerAdapter != null)
        {
            mDestManagerAdapter.clear();
            List<DestObj> mChannelList = mChannelManager.getChannelList();

            for (DestObj mChannel : mChannelList)
            {
                mDestManagerAdapter.addItem(mChannel);
            }
            mDestManagerAdapter.notifyDataSetChanged();
        }
    }

    private void setListener() {
        // 设置list的listener
        mDestList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id)
            {
            	 // Rows 0 and 1 get an extra check. If they are already playing, only a toast is
            	 // shown. If their POI has a blank address and x == 0 and y == 0, the location
            	 // editor opens in update mode. Otherwise they fall through to the shared play
            	 // path below. Example: row 0 with address "  " and x = 0, y = 0 opens dialog 513
            	 // instead of starting playback.
            	 if(position == 0)
            	 {
            		        DestObj mBackHomeChn = mChannelManager.getChannelList().get(0);
                            try
                            {
                            	// The playing check is skipped when no service is bound. A
                            	// RemoteException is only logged, and the code goes on as if the
                            	// row were not playing.
                            	if(MainInfo.GetInstance().getTrafficService() != null && MainInfo.GetInstance().getTrafficService().getCurrentPlayedChannelID() 
                            			== mBackHomeChn.getId()&&
                            			MainInfo.GetInstance().getTrafficService().TIServiceIsPlaying())
                            	{
				                 	Toast.makeText(mContext, "您选择频道正在播放", 1).show();
				                	return;
                            	}
                      		}
                      		catch(RemoteException e)
                      		{
                         		e.printStackTrace();
                      		}
                      		// trim() comes first, so an address made only of spaces counts as
                      		// empty. Both coordinates must also be zero for the row to count as
                      		// unset.
                      		if(mBackHomeChn.getPoi().address.trim().equalsIgnoreCase("") 
                    			&& mBackHomeChn.getPoi().x ==0 && mBackHomeChn.getPoi().y==0)
                      		{
                      			nSetDestState = SET_DEST_STATE_UPDATE;
                      			// The row is stored as the current edit target before dialog 513
                      			// is shown, the same order the edit menu uses.
                      			DataStorageManager.getInstance().setCurEditDest(mBackHomeChn);
		                        removeDialog(513);
		                        showDialog(513);
		                        return;
                      		}
            	 }	
            	 else if(position == 1)
            	 {
            	 			DestObj mGoWorkChn = mChannelManager.getChannelList().get(1);
                            try
                            {
                            	if(MainInfo.GetInstance().getTrafficService() != null && MainInfo.GetInstance().getTrafficService().getCurrentPlayedChannelID() 
                            			== mGoWorkChn.getId() &&
                            			MainInfo.GetInstance().getTrafficService().TIServiceIsPlaying())
                            	{
				                 	Toast.makeText(mContext, "您选择频道正在播放", 1).show();
				                	return;
                            	}
                      		}
                      		catch(RemoteException e)
                      		{
                         		e.printStackTrace();
                      		}
                      		if(mGoWorkChn.getPoi().address.trim().equalsIgnoreCase("") 
                    			&& mGoWorkChn.getPoi().x ==0 && mGoWorkChn.getPoi().y==0)
                      		{
                      			nSetDestState = SET_DEST_STATE_UPDATE;
                      			DataStorageManager.getInstance().setCurEditDest(mGoWorkChn);
		                        removeDialog(513);
		                        showDialog(513);
		                        return;
                      		}
            		}
            	 	// The shared path for every row. It refuses to restart a destination that is
            	 	// currently playing, and otherwise hands the DestObj at this position to the
            	 	// application's play service.
            	 	List<DestObj> mChannelList = mChannelManager.getChannelList();	
         		 	try
                    {
                        if(MainInfo.GetInstance().getTrafficService() != null && MainInfo.GetInstance().getTrafficService().getCurrentPlayedChannelID() 
                        		== mChannelList.get(position).getId()&&
                        		MainInfo.GetInstance().getTrafficService().TIServiceIsPlaying())
                        {
			                 	Toast.makeText(mContext, "您选择频道正在播放", 1).show();
			                	return;
                        }
                    }
                    catch(RemoteException e)
                    {
                        e.printStackTrace();
                    }
                    ((ApplicationEx) mContext.getApplicationContext())
                            .startPlayService(mChannelList.get(position));
            }
        });
        
        // Returning true consumes the long press, so the same touch does not also fire
        // onItemClick.
        mDestList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id)
            {

                  if (mEditHandler != null) {
                          DestObj mChannel = mDestManagerAdapter
                                          .getItems().get(position);
                          // Pending edit messages for the same DestObj are removed first. Several
                          // quick long presses on one row therefore leave just one edit request
                          // queued.
                          mEditHandler.removeMessages(MSG_DESTMANAGER_EDIT, mChannel);
                          mEditHandler.sendMessage(mEditHandler.obtainMessage(
                                          MSG_DESTMANAGER_EDIT, mChannel));
                  }
           
                return true;
            }
        });
        
        // The add path only switches the state to ADD and opens dialog 513. No edit target is set
        // here.
        addBtn.setOnClickListener(new View.OnClickListener()
        {

            public void onClick(View v)
            {
                nSetDestState = SET_DEST_STATE_ADD;
                removeDialog(513);
                showDialog(513);
                
            }
        });

    }

    @Override
    protected void showPanel()
    {
        // The list is reloaded on every show, before the panel is made visible.
        resetData();
        if (getVisibility() != View.VISIBLE) 
        {
            setVisibility(View.VISIBLE);            
        }
    }

    @Override
    protected boolean hidePanel()
    {
        // Uses GONE, so the hidden panel takes no layout space.
        setVisibility(View.GONE);
        return true;
    }

    @Override
    protected boolean onActivityResult_2(int requestCode, int resultCode,
            Intent data)
    {
        return false;
    }

    @Override
    protected boolean onPrepareOptionsMenu(Menu menu)
    {
        return false;
    }

    @Override
    protected boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        return false;
    }

    /**
     * The message content is ignored; reset only reloads the list.
     */
    @Override
    protected void reset(Message message)
    {       
        resetData();
    }
    
    @Override
    protected void onPausePanel() {
    }

    @Override
    protected void onResumePanel() {

    }
    
    /**
     * The handler is created by a field initializer, so it already exists when init passes it to
     * the adapter. Messages it receives are handled on the thread that built this panel.
     */
    private Handler mEditHandler = new Handler() 
    {
        public void handleMessage(Message msg) 
      {
                 switch (msg.what) 
                 {
                         case MSG_DESTMANAGER_EDIT:
                                 // Only DestObj payloads are handled; any other message object is
                                 // dropped.
                                 if (msg.obj != null&&msg.obj instanceof DestObj) 
                                 {                                      
                                         DestObj mEditChn = (DestObj) msg.obj;
                                         try
                                         {
                                     		// There is no null check on the service here. Any
                                     		// exception, including a missing service, is logged,
                                     		// and editing continues.
                                     		if(MainInfo.GetInstance().getTrafficService().getCurrentPlayedChannelID() 
                                     			== mEditChn.getId() &&
                                     			MainInfo.GetInstance().getTrafficService().TIServiceIsPlaying())
                                     		{
                                     			Constant.getDialog(mContext,"无法编辑当前正在播放的频道！").show();
								                // This break leaves the switch before any edit
								                // target is stored or dialog 514 is shown.
								                break;
                                     		}
                                     			
                                         }
                                         catch(Exception e)
                                         {
                                             e.printStackTrace();
                                         }
                                         // The target is stored before showDialog(514), because
                                         // onCreateDialog reads it back from DataStorageManager.
                                         DataStorageManager.getInstance().setCurEditDest(mEditChn);   
                                         removeDialog(514);
                                         showDialog(514);
                                 }
                                 break;
                         default:
                                 break;
                 }
         }
 };
    
     /**
      * Builds dialogs 514 (edit menu), 515 (rename) and 516 (delete confirmation). Every other id,
      * including 513, is handed to the superclass.
      */
     @Override
     protected Dialog onCreateDialog(int id)
        {
                Dialog dialog=null;
                switch(id)
                {
                    case 514:
                    {
                        DestObj mEditChn = DataStorageManager.getInstance().getCurEditDest();
                        // && binds tighter than ||, so a destination is a system one when its POI
                        // name is 回家 with kind 10001, or 上班 with kind 10002. Example: 上班 with kind
                        // 10001 is not a system destination and gets the full menu. A null POI
                        // also gives false.
                        if (mEditChn.getPoi() != null&&
                        		(mEditChn.getPoi().name.equalsIgnoreCase("回家")&&mEditChn.getKind()==10001 
                        		|| mEditChn.getPoi().name.equalsIgnoreCase("上班")&&mEditChn.getKind()==10002))
                        {
                            bSysDest = true;
                        }
                        else
                        {
                            bSysDest = false;
                        }
                        CharSequence[] mItems;
                        // System destinations get a one-item menu. Index 0 means relocate there,
                        // but rename in the three-item menu, which is why the listener branches on
                        // bSysDest.
                        if(bSysDest)
                        {
                        	mItems = new CharSequence[] {
                                    "更换目的地位置" };
                        }
                        else
                        {
                        	mItems = new CharSequence[] { "更改名称", "删除该目的地" ,"更换目的地位置"};
                        }
                        dialog = new AlertDialog.Builder(mContext)
                                        .setTitle("编辑目的地")
                                        .setItems(mItems,
                                                        new DialogInterface.OnClickListener() {

                                                                public void onClick(DialogInterface dialog,
                                                                                int which) {
                                                                    // bSysDest is read when an item is clicked, not when
                                                                    // the dialog is built. It matches this dialog
                                                                    // because every show of 514 is preceded by
                                                                    // removeDialog(514).
                                                                    if(bSysDest)
                                                                    {
                                                                        switch (which) {
                                                                            

                                                                        case 0:{
                                                                        	nSetDestState = SET_DEST_STATE_UPDATE;
                                                                            removeDialog(513);
                                                                            showDialog(513);                                                                            
                                                                            break;
                                                                        }
                                                                        }
                                                                    }
                                                                    else
                                                                    {
		                                                                    switch (which) {
		                                                                            
		
		                                                                    case 0:{
		                                                                            removeDialog(515);
		                                                                            showDialog(515);                                                                            
		                                                                            break;
		                                                                    }
		
		                                                                    case 1:{
		                                                                            removeDialog(516);
		                                                                            showDialog(516);
		                                                                            break;
		                                                                    }
		                                                                    case 2:{
		                                                                    	// Relocating keeps the current edit target and
		                                                                    	// switches dialog 513 to update mode.
		                                                                    	nSetDestState = SET_DEST_STATE_UPDATE;
		                                                                            removeDialog(513);
		                                                                            showDialog(513);                                                                            
		                                                                            break;
		                                                                    }
		                                                                    }
                                                                    }
                                                                }
                                                        }).create();
                    }
                    break;
                    case 515:
                    {                       
                        // The rename dialog holds one single-line field. It is prefilled with the
                        // target's name looked up by id in DestManager, and the cursor is placed
                        // at the end.
                        RelativeLayout rl = new RelativeLayout(mContext);
                        final EditText search_name = new EditText(mContext);
                        search_name.setMaxHeight(30);
                        // The length filter stops input at 20 characters.
                        search_name.setFilters(new InputFilter[] {new InputFilter.LengthFilter(20)});                        
                        search_name.setSingleLine(true);
                        String s = mChannelManager.getChannelByID(DataStorageManager.getInstance().getCurEditDest()
                                        .getId()).getPoi().name;
                        search_name.setText(s);
                        Editable etext = search_name.getText();
                        // The cursor goes after the last character. Example: a 4-character name
                        // puts it at index 4.
                        int position = search_name.length();
                        Selection.setSelection(etext, position);               
  
                        ViewGroup.MarginLayoutParams edit_mp = new ViewGroup.MarginLayoutParams(
                                        ViewGroup.LayoutParams.FILL_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                        edit_mp.setMargins(10, 0, 10, 0);
                        RelativeLayout.LayoutParams edit_rlpara = new RelativeLayout.LayoutParams(
                                        edit_mp);
                        edit_rlpara.addRule(3, 100);
                        rl.addView(search_name, edit_rlpara);
                        
                        dialog = new AlertDialog.Builder(mContext)
                                        .setIcon(R.drawable.ui_lefticon)
                                        .setTitle(R.string.change_ch_name)
                                        .setView(rl)
                                        .setPositiveButton(R.string.ui_ok,                                                
                                                        new DialogInterface.OnClickListener() {
                                                                public void onClick(
                                                                                DialogInterface dialog,
                                                                                int whichButton) {
                                                                        // Checks run in this order on the trimmed text.
                                                                        // Special characters show a toast and reopen the
                                                                        // dialog. More than 20 characters shows a toast.
                                                                        // Empty text shows an error dialog. Only text that
                                                                        // passes all three is sent to DestManager.
                                                                        String strKey = search_name.getText().toString().trim();
                                                                        
                                                                        if(Constant.checkSpecialChar(strKey))
                                                                        {//不允许使用特殊字符
                                                                        		Toast.makeText(mContext, R.string.ch_name_illegal, 1000).show();
                                                                                removeDialog(515);
                                                                                showDialog(515);
                                                                                return;
                                                                        }
                                                                        else if(strKey.length() > 20)
                                                                        {
                                                                        		Toast.makeText(mContext, R.string.greater_than_, 1000).show();
                                                                        		return;
                                                                        }
                                                                        else if(strKey.trim().equals(""))
                                                                        {
                                                                        		Constant.getDialog(mContext, getResources().getString(R.string.ch_name_null)).show();
                                                                        		                                                                                                                                                                           
                                                                        		return;
                                                                        }
                                                                        
                                                                        // When updateChannelNameById returns true, the
                                                                        // rename is reported and the rows are redrawn
                                                                        // without a reload. When it returns false, a toast
                                                                        // shows the ch_name_presence string and the dialog
                                                                        // is reopened.
                                                                        if(mChannelManager.updateChannelNameById(DataStorageManager.getInstance().getCurEditDest().getId(), strKey))
                                                                        {//名称未重复，可以改名
                                                                                Toast.makeText(mContext, "名称修改成功", 1000)
                                                                                                .show();
                                                                                mDestManagerAdapter.notifyDataSetChanged();
                                                                                removeDialog(515);
                                                                        }
                                                                        else
                                                                        {
                                                                                Toast.makeText(mContext, getResources().getString(R.string.ch_name_presence), 1000).show();
                                                                                removeDialog(515);
                                                                                showDialog(515);
                                                                        }
                                                                }
                                                        })
                                        .setNegativeButton(R.string.ui_cancel,
                                                        new DialogInterface.OnClickListener() {
                                                                public void onClick(
                                                                                DialogInterface dialog,
                                                                                int whichButton) {
                                                                        // Cancel puts the stored name back into the field.
                                                                        removeDialog(515);
                                                                        search_name.setText(mChannelManager
                                                                                        .getChannelByID(DataStorageManager.getInstance().getCurEditDest()
                                                                                                        .getId())
                                                                                        .getPoi().name);
                                                                }
                                                        }).create();
                    }
                    break;
                    case 516:
                    {
                        // Deletion removes the target from DestManager by its POI name, and
                        // removes the DestObj itself from the adapter. The adapter is not refilled
                        // here.
                        dialog = new AlertDialog.Builder(mContext)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("提示").setMessage("删除该目的地")
                        .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                            int which) {
                                    mChannelManager
                                                    .delChannelByName(DataStorageManager.getInstance()
                                                                    .getCurEditDest().getPoi().name);
                                    mDestManagerAdapter.removeItem(DataStorageManager.getInstance().getCurEditDest());
                                    mDestManagerAdapter.notifyDataSetChanged();
                            }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                    }).create();
                    }
                    break;
                    default:
                    {
                        dialog = super.onCreateDialog(id);
                    }
                }
                                
                return dialog;
        }
     
     @Override
     protected boolean dispatchPanelKeyEvent(KeyEvent ev)
     {
         // Only the release of BACK while the panel is visible is handled. It asks the map
         // activity's handler to hide this dest-manager panel and consumes the key. Every other
         // key goes to the superclass.
         if (getVisibility()==VISIBLE&&ev.getKeyCode() == KeyEvent.KEYCODE_BACK && ev.getAction() == KeyEvent.ACTION_UP ) 
         {   //退出当前Panel界面返回到主界面
             Message msg=new Message();
             msg.what=HandleMsg.MESSAGE_PANEL_HIDE;
             msg.arg1=PanelManager.PANEL_MODE_DEST_MANAGER;
             mApplication.getMapAct().getHandler().sendMessage(msg);
             return true;
         } // if
         return super.dispatchPanelKeyEvent(ev);
     }
}
