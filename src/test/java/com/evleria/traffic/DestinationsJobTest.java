/*
 * Drives the destination grid and the destination manager of a real MapActivity, then checks what
 * they leave in DestManager and in the stored destinations. Each test sets the activity up first,
 * fetches the manager from the application, and then works the screen through the helpers. send
 * posts handler messages, choose and press answer the latest dialog, managerList lays the list
 * out, and edit taps a row's button. The two seeded channels hold positions 0 and 1, so the first
 * destination a test adds is always channel and row 2.
 */
package com.evleria.traffic;

import static com.evleria.traffic.TestDevice.find;
import static com.evleria.traffic.TestDevice.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.evleria.entry.DestObj;
import com.evleria.entry.service.DestService;
import com.evleria.maplet.MapCoordinate;
import com.evleria.obj.PoiBase;
import com.evleria.stub.StubServer;
import com.evleria.traffic.data.DestManager;
import com.evleria.traffic.data.sqlite.TrafficSqliteOpenHelper;
import com.evleria.traffic.handler.HandleMsg;
import com.evleria.traffic.mapper.panel.PanelDestManager;
import com.evleria.traffic.mapper.panel.PanelManager;
import com.evleria.traffic.service.MainInfo;
import com.evleria.traffic.service.TIService;
import com.evleria.uicommon.Constant;

import java.time.Duration;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The destination grid and manager over DestManager and the collection table (回家 and 上班
 * seeded), as the map screen joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class DestinationsJobTest {

	private static final String HOME = "\u56de\u5bb6"; // 回家
	private static final String CENTRE = "\u5730\u56fe\u4e2d\u5fc3\u70b9"; // 地图中心点

	private ApplicationEx app;
	private MapActivity map;
	/**
	 * The application's channel manager. Tests compare its channel list and selected id with what
	 * the screen did, and compare the stored rows through stored().
	 */
	private DestManager dests;

	@BeforeClass
	public static void startServer() {
		TestDevice.startStubServer();
	}

	/** The helper is a process-wide singleton on the first test's files: each test gets its own. */
	private static void freshDatabase() {
		ReflectionHelpers.setStaticField(TrafficSqliteOpenHelper.class, "mTrafficSqliteOpenHelper", null);
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	@Before
	public void setUp() {
		app = (ApplicationEx) RuntimeEnvironment.getApplication();
		TestDevice.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// The activity is built and set up before the manager is read, so dests is the manager
		// that this test's map screen also uses.
		map = Robolectric.buildActivity(MapActivity.class).setup().get();
		idle();
		dests = app.getmChannelManager();
		// This is a static field, so it keeps whatever the previous test in the process left. Each
		// test therefore starts the destination panel in add mode.
		PanelDestManager.nSetDestState = PanelDestManager.SET_DEST_STATE_ADD;
	}

	@After
	public void tearDown() {
		// Ends the TIService held in the traffic service's m_service field, so its work does not
		// run on into the next test.
		TIService service = ReflectionHelpers.getField(app.getmTrafficService(), "m_service");
		service.onDestroy();
	}

	/**
	 * The message goes through the activity's own handler, and the looper is idled so that it has
	 * been handled before send returns.
	 */
	private void send(int what, int arg1) {
		Message msg = new Message();
		msg.what = what;
		msg.arg1 = arg1;
		map.getHandler().sendMessage(msg);
		idle();
	}

	private AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Picks item which of the latest list dialog. */
	private void choose(int which) {
		ListView items = dialog().getListView();
		// The item id passed is the position itself, which the list dialogs here accept.
		items.performItemClick(null, which, which);
		idle();
	}

	private void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	private ListView managerList() {
		// Showing the panel through the handler and then measuring and laying the list out at 480
		// px wide, and up to 2000 px high, makes the ListView create its row views. Without the
		// layout, getChildAt returns null.
		send(HandleMsg.MESSAGE_PANEL_SHOW, PanelManager.PANEL_MODE_DEST_MANAGER);
		ListView list = map.findViewById(R.id.dest_manager_list);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 480, list.getMeasuredHeight());
		return list;
	}

	/** Taps the edit button of the manager's row. */
	private void edit(int row) {
		// Re-shows and lays out the manager list before every tap, so the row views match the
		// current channel list after an add, rename or delete.
		managerList().getChildAt(row).findViewById(R.id.dest_manager_itembtn).performClick();
		idle();
	}

	private DestObj stored(String name) {
		// Looks the name up through a fresh DestService instead of DestManager's list. A null
		// result means no stored row carries that name.
		return new DestService(app).find(name);
	}

	private DestObj add(String name, double lon, double lat) {
		// Coordinates are degrees times 3,600,000, truncated to int; 116.34 becomes about
		// 418,824,000. The address is the name plus a fixed suffix, so two adds differ in both
		// name and address.
		DestObj dest = new DestObj(new PoiBase(name, name + "\u8def", (int) (lon * 3600000), (int) (lat * 3600000)));
		assertTrue(dests.addDest(dest));
		return dest;
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void unsetHomeCellAsksWhereAndTheMapCentreSetsIt() {
		map.findViewById(R.id.panel_dest).performClick();
		AdapterView<?> grid = map.findViewById(R.id.panel_dest_grid);
		// Grid cells run one ahead of the channel list: cell 1 is the 回家 channel at index 0, which
		// has no place yet, so tapping it asks where.
		grid.performItemClick(null, 1, 1);
		idle();
		assertEquals(3, dialog().getListView().getCount()); // 搜索目的地, 地图点选位置, 地图中心点
		choose(2);
		MapCoordinate centre = new MapCoordinate();
		map.getMap().MapGetCenter(centre);
		DestObj home = stored(HOME);
		assertEquals(centre.x, home.getPoi().x);
		assertEquals(centre.y, home.getPoi().y);
		assertEquals(CENTRE, home.getPoi().address);
		assertEquals("\u8bbe\u7f6e\u76ee\u7684\u5730\u6210\u529f\uff01", ShadowToast.getTextOfLatestToast()); // 设置目的地成功！
		// Setting the home place also selects it: the selected id becomes that of channel 0.
		assertEquals(dests.getChannelList().get(0).getId(), dests.getSelectedID());
	}

	@Test
	public void aDestinationTappedWhileTheServiceIsUnboundPlays() {
		DestObj a = add("\u7532", 116.34, 39.92), b = add("\u4e59", 116.35, 39.93);
		// With no traffic service, a tap must still change the selected channel rather than fail.
		MainInfo.GetInstance().setTrafficService(null); // as after the service disconnects
		map.findViewById(R.id.panel_dest).performClick();
		AdapterView<?> grid = map.findViewById(R.id.panel_dest_grid);
		// The channels are now 回家, 上班, a and b, so grid cell 3 is channel 2, a.
		grid.performItemClick(null, 3, 3);
		idle();
		assertEquals(a.getId(), dests.getSelectedID());
		// In the manager list, rows match channel indexes one to one, so row 3 is b.
		managerList().performItemClick(null, 3, 3);
		idle();
		assertEquals(b.getId(), dests.getSelectedID());
	}

	@Test
	public void managerAddsRenamesAndDeletesADestination() {
		managerList();
		map.findViewById(R.id.dest_manager_btn).performClick();
		idle();
		// The add button offers the same three choices as an unset grid cell; choice 2 then opens
		// the add-channel dialog, which the positive button confirms.
		choose(2); // the map centre, as a new channel
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(CENTRE, dests.getChannelList().get(2).getPoi().name);
		assertEquals("\u9891\u9053\u6dfb\u52a0\u6210\u529f", ShadowToast.getTextOfLatestToast()); // 频道添加成功

		edit(2);
		choose(0); // 更改名称
		EditText name = find(EditText.class, dialog().getWindow().getDecorView());
		name.setText("\u516c\u53f8"); // 公司
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("\u516c\u53f8", dests.getChannelList().get(2).getPoi().name);
		assertEquals(CENTRE, stored("\u516c\u53f8").getPoi().address);
		// A rename updates the stored row in place: the new name carries the old address, and
		// nothing is left under the old name.
		assertNull(stored(CENTRE));

		edit(2);
		choose(1); // 删除该目的地
		press(DialogInterface.BUTTON_POSITIVE);
		// Deleting the only added destination leaves just the two seeded channels, in both the
		// manager and the redrawn list.
		assertEquals(2, dests.getChannelList().size());
		assertNull(stored("\u516c\u53f8"));
		assertEquals(2, managerList().getAdapter().getCount());
	}

	@Test
	public void aLongPressOnARowOpensItsEditMenuOnly() {
		add("\u7532", 116.34, 39.92);
		ListView list = managerList();
		View row = list.getChildAt(2);
		// The touch is aimed at the vertical middle of row 2. The down event is held for one
		// second of looper time, which is past the long-press delay, before the up arrives.
		int y = row.getTop() + row.getHeight() / 2;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 10, y, 0));
		idle();
		assertEquals(3, dialog().getListView().getCount()); // 更改名称, 删除该目的地, 更换目的地位置
		// Map mode still being main shows that the up event did not also count as a click that
		// plays the row.
		assertEquals(Constant.MAP_MODE_MAIN, app.getMapMode()); // the row is not played
	}

	// ------------------------------------------------------------------ rules

	@Test
	public void addRefusesATakenNameOrPlaceAndNumbersTheNewOne() {
		DestObj first = add("\u5929\u5b89\u95e8", 116.3975, 39.9087);
		// A new destination gets the id after the last seeded channel, and its kind is
		// USERDEST_CHANNEL_BASE plus that id. The stored row carries the same kind.
		assertEquals(dests.getChannelList().get(1).getId() + 1, first.getId());
		assertEquals(DestManager.USERDEST_CHANNEL_BASE + first.getId(), first.getKind());
		assertEquals(first.getKind(), stored("\u5929\u5b89\u95e8").getKind());
		// same name elsewhere; same address and point under another name
		assertFalse(dests.addDest(new DestObj(new PoiBase("\u5929\u5b89\u95e8", "x", 1, 2))));
		assertFalse(dests.addDest(new DestObj(new PoiBase("\u5e7f\u573a", first.getPoi().address,
				first.getPoi().x, first.getPoi().y))));
		// Neither refused add reached the list or the table; both still hold the two seeded
		// channels plus first.
		assertEquals(3, dests.getChannelList().size());
		assertEquals(3, new DestService(app).getDests().size());
	}

	@Test
	public void renameRefusesBlankAndTakenNamesButKeepsItsOwn() {
		DestObj a = add("\u7532", 116.1, 39.1);
		add("\u4e59", 116.2, 39.2);
		// A name of only a space counts as blank, and 乙 is taken by the other channel. Renaming a
		// channel to its own current name is allowed and leaves the stored row as it was.
		assertFalse(dests.updateChannelNameById(a.getId(), " "));
		assertFalse(dests.updateChannelNameById(a.getId(), "\u4e59"));
		assertTrue(dests.updateChannelNameById(a.getId(), "\u7532"));
		assertEquals("\u7532", stored("\u7532").getPoi().name);
	}

	@Test
	public void renameDialogChecksIllegalEmptyAndTakenNames() {
		add("\u7532", 116.1, 39.1);
		add("\u4e59", 116.2, 39.2);
		String[] tries = { "a#b", "  ", "\u4e59" };
		// These pair up with tries: the illegal and taken names each end in a toast, while a blank
		// name (null here) opens a new dialog with the ch_name_null message.
		String[] says = { app.getString(R.string.ch_name_illegal), null, app.getString(R.string.ch_name_presence) };
		for (int i = 0; i < tries.length; i++) {
			edit(2);
			choose(0);
			find(EditText.class, dialog().getWindow().getDecorView()).setText(tries[i]);
			Dialog rename = dialog();
			press(DialogInterface.BUTTON_POSITIVE);
			// rename is kept so that the blank case can prove a different dialog came up after the
			// press.
			if (says[i] != null)
				assertEquals(says[i], ShadowToast.getTextOfLatestToast());
			else
				assertTrue(dialog() != rename && shadowOf(dialog()).getMessage().toString()
						.equals(app.getString(R.string.ch_name_null)));
			// No attempt may change the name of channel 2.
			assertEquals("\u7532", dests.getChannelList().get(2).getPoi().name);
		}
	}

	@Test
	public void deleteByNameRemovesTheRowOnly() {
		add("\u7532", 116.1, 39.1);
		// Deleting a name that no channel has returns false and removes nothing.
		assertFalse(dests.delChannelByName("\u4e19"));
		assertTrue(dests.delChannelByName("\u7532"));
		assertNull(stored("\u7532"));
		assertEquals(2, dests.getChannelList().size());
	}

	@Test
	public void theThirtyThirdDestinationIsRefused() {
		// Fills the list up to 32 from however many channels it already has (2 seeded, so 30
		// adds). Each longitude is 0.01 degree further east, so no two places match.
		for (int i = dests.getChannelList().size(); i < 32; i++)
			add("d" + i, 116 + i / 100.0, 39);
		// The 33rd channel goes through the add-channel dialog, because the limit message is shown
		// there and not by addDest.
		Constant.getAddChannleDialog(map, new PoiBase("\u591a\u4e00\u4e2a", "", 419000000, 143000000)).show();
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("\u9891\u9053\u6570\u5df2\u8fbe\u5230\u4e0a\u9650\uff0c\u8bf7\u5148\u5220\u9664\uff01", // 频道数已达到上限，请先删除！
				shadowOf(dialog()).getMessage().toString());
		// The refused add leaves exactly 32 channels.
		assertEquals(32, dests.getChannelList().size());
	}

	@Test
	public void thePlayingDestinationCannotBeEdited() throws Exception {
		DestObj a = add("\u7532", 116.34, 39.92);
		// Robolectric queues service starts without running them, so the waitFor overload hands
		// each TIService start to the live service. It allows up to 200 steps of 500 ms for
		// channel a to be playing.
		app.startPlayService(a);
		TIService service = ReflectionHelpers.getField(app.getmTrafficService(), "m_service");
		TestDevice.waitFor("the channel playing", 200, service, new int[1], () -> {
			try {
				return app.getmTrafficService().TIServiceIsPlaying()
						&& app.getmTrafficService().getCurrentPlayedChannelID() == a.getId();
			} catch (Exception e) {
				return false;
			}
		});
		// Row 2 is the playing channel a, so its edit button shows the refusal message instead of
		// the edit menu.
		edit(2);
		assertEquals("\u65e0\u6cd5\u7f16\u8f91\u5f53\u524d\u6b63\u5728\u64ad\u653e\u7684\u9891\u9053\uff01", // 无法编辑当前正在播放的频道！
				shadowOf(dialog()).getMessage().toString());
	}
}
