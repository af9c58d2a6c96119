/*
 * Drives the feedback screens and the crash reporter end to end under Robolectric, against stub
 * servers that setUp starts and tearDown stops. Each feedback test first sets the subscriber ID on
 * the shadow TelephonyManager, so every call runs with a known or an empty IMSI. Feedback goes in
 * through FeedbackAct or straight through FeedbackMgr; in the second case a main-looper Handler
 * copies the reply's arg1 into a one-element array, and the test waits on that array or on the UI.
 * The crash test throws from a plain thread and reads the newest report that the bug-report stub
 * received.
 */
package com.evleria.traffic.feedback;

import static com.evleria.traffic.TestDevice.waitFor;
import com.evleria.traffic.TestDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.evleria.stub.BugReport;
import com.evleria.stub.StubServer;
import com.evleria.traffic.ApplicationEx;
import com.evleria.traffic.R;
import com.evleria.uicommon.Constant;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Feedback (FeedbackAct, FeedbackHistoryAct over the feedback stub) and crash reports (the crash
 * reporter ApplicationEx sets up, to the bug-report stub).
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackJobTest {

	/**
	 * The application as ApplicationEx; its strings are compared with the toasts and dialog
	 * messages the screens show.
	 */
	private ApplicationEx app;

	@Before
	public void setUp() throws Exception {
		app = (ApplicationEx) RuntimeEnvironment.getApplication();
		// Permissions are granted and the stubs started before each test, so every activity a test
		// builds meets a running server.
		TestDevice.grant();
		TestDevice.startStubServer();
	}

	@After
	public void tearDown() {
		// replyCodes stops the stubs itself partway through, so in that test this stop runs a
		// second time.
		StubServer.stop();
	}

	@Test
	public void feedbackSentAppearsInTheHistory() {
		// The IMSI is the key the history is listed by; the single row checked further down is the
		// feedback sent under it.
		imsi("460002222233333");
		FeedbackAct feedback = Robolectric.buildActivity(FeedbackAct.class).setup().get();
		EditText text = (EditText) feedback.findViewById(R.id.edit);
		text.setText("路况很准");
		// The counter is read right after setText, before any submit, so it shows what is left for
		// the four characters typed.
		assertEquals("251字剩余", ((TextView) feedback.findViewById(R.id.txtremain)).getText().toString());
		((Spinner) feedback.findViewById(R.id.age)).setSelection(2);
		((Spinner) feedback.findViewById(R.id.gender)).setSelection(1);
		((RatingBar) feedback.findViewById(R.id.rating)).setRating(4);
		feedback.findViewById(R.id.commitButton).performClick();

		// The activity finishes after the reply comes back, so the toast and the started activity
		// are read only once that has happened.
		waitFor("feedback.isFinishing()", () -> feedback.isFinishing());
		assertEquals(app.getString(R.string.comment_suc), ShadowToast.getTextOfLatestToast());
		Intent next = shadowOf(feedback).getNextStartedActivity();
		assertEquals(FeedbackHistoryAct.class.getName(), next.getComponent().getClassName());

		// The history screen is built from the very intent FeedbackAct started, so it gets
		// whatever extras that intent carries.
		FeedbackHistoryAct history = Robolectric.buildActivity(FeedbackHistoryAct.class, next).setup().get();
		ListAdapter list = history.getListView().getAdapter();
		// The list fills from the stub asynchronously; a count of one shows that only the feedback
		// just sent is kept under this IMSI.
		waitFor("list.getCount() == 1", () -> list.getCount() == 1);
		TextView content = (TextView) list.getView(0, null, history.getListView()).findViewById(R.id.content);
		assertEquals("路况很准", content.getText().toString());
		assertEquals(null, Constant.progressDialog);
	}

	/** A kept feedback whose time the server gives in another form is listed without one. */
	@Test
	public void feedbackWithATimeInAnotherFormIsListed() throws Exception {
		imsi("460004444455555");
		// One tab-separated line in the stub's state file, in the directory named by the
		// stub.state property: the IMSI, a URL-encoded time written with slashes, and the content.
		Files.write(Paths.get(System.getProperty("stub.state"), "feedback.txt"),
				"460004444455555\t2026%2F12%2F01\tok\n".getBytes(StandardCharsets.UTF_8));
		FeedbackHistoryAct history = Robolectric.buildActivity(FeedbackHistoryAct.class).setup().get();
		ListAdapter list = history.getListView().getAdapter();
		waitFor("list.getCount() == 1", () -> list.getCount() == 1);
		View row = list.getView(0, null, history.getListView());
		assertEquals("ok", ((TextView) row.findViewById(R.id.content)).getText().toString());
		// The time column is left empty rather than showing the raw text, so a time in the other
		// form is dropped while its row stays.
		assertEquals("", ((TextView) row.findViewById(R.id.sendtime)).getText().toString());
	}

	/** The result codes: no content, no IMSI to list by, no server; and what FeedbackAct shows. */
	@Test
	public void replyCodes() {
		// With an empty IMSI, listing fails its parameter check, while a content of only a space
		// counts as no content before any network step.
		imsi("");
		FeedbackMgr mgr = new FeedbackMgr(app);
		assertEquals(FeedbackMgr.RESCODE_ERRO_NOCONTENT, commit(mgr, " "));
		assertEquals(FeedbackMgr.RESCODE_ERRO_PARAM, myFeedbacks(mgr));

		FeedbackAct feedback = Robolectric.buildActivity(FeedbackAct.class).setup().get();
		((EditText) feedback.findViewById(R.id.edit)).setText(" ");
		feedback.findViewById(R.id.commitButton).performClick();
		// A blank submit through the screen is answered with a toast, not with the dialog that the
		// network error below uses.
		waitFor("app.getString(R.string.comment_err).equals(ShadowToast.getTextOfLatestToast())", () -> app.getString(R.string.comment_err).equals(ShadowToast.getTextOfLatestToast()));

		// With the stub stopped, a real content passes the checks and fails at the network step;
		// the screen then shows net_err in an AlertDialog.
		StubServer.stop();
		assertEquals(FeedbackMgr.RESCODE_ERRO_NET, commit(mgr, "路况很准"));
		((EditText) feedback.findViewById(R.id.edit)).setText("路况很准");
		feedback.findViewById(R.id.commitButton).performClick();
		waitFor("the answer dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& app.getString(R.string.net_err).equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
	}

	@Test
	public void crashIsReportedToTheServer() throws Exception {
		// The worker's exception is uncaught, so it reaches the process's default handler, which
		// is where the reporter picks it up.
		final RuntimeException crash = new IllegalStateException("crash in the report test");
		Thread worker = new Thread(() -> {
			throw crash;
		});
		worker.start();
		// join returns after 20 s at most, so a reporter that never ends cannot hold the test for
		// longer than that.
		worker.join(20000);

		List<Map<String, String>> reports = BugReport.received();
		// The newest report is the one this crash produced; it must carry the stack trace with the
		// message and the fixed app id and report type.
		Map<String, String> report = reports.get(reports.size() - 1);
		assertTrue(report.get("STACK_TRACE").contains("crash in the report test"));
		assertEquals("traffic", report.get("appid"));
		assertEquals("Crash", report.get("reptype"));
	}

	// ---------------------------------------------------------------- helpers

	private void imsi(String imsi) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(imsi);
	}

	/**
	 * Returns the code from arg1 of the reply message; -1 means no reply has come yet, which the
	 * wait keys on.
	 */
	private static int commit(FeedbackMgr mgr, String content) {
		final int[] code = { -1 };
		mgr.commitFeedback(null, content, 0, 0, 3.5f, null, handler(code).obtainMessage(1));
		waitFor("code[0] != -1", () -> code[0] != -1);
		return code[0];
	}

	private static int myFeedbacks(FeedbackMgr mgr) {
		final int[] code = { -1 };
		mgr.getMyFeedbacks(handler(code).obtainMessage(1));
		waitFor("code[0] != -1", () -> code[0] != -1);
		return code[0];
	}

	/**
	 * Messages to this handler are handled on the main looper, so handleMessage sees a reply only
	 * while the test runs that looper.
	 */
	private static Handler handler(final int[] code) {
		return new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				code[0] = msg.arg1;
			}
		};
	}

	/** Runs the main looper (its clock too) until the condition holds, for up to 10 s. */}
