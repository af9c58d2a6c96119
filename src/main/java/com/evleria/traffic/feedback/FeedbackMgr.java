/*
 * Talks to the feedback server over HTTP with XML bodies. commitFeedback and getMyFeedbacks each
 * start a new thread that does a blocking POST and turns the outcome into an integer code: 0 for
 * success, or a local failure code, or the server's own status number. The code goes back in the
 * caller's Message arg1, and the fetched list goes in obj. The constructor reads the user and
 * device ids once, and they identify the user in both requests. One m_bCanceled flag, shared by
 * all threads of an instance, decides whether a finished thread still sends its message.
 */
package com.evleria.traffic.feedback;

import android.content.Context;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.evleria.flowcount.FlowCount;
import com.evleria.uicommon.Constant;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class FeedbackMgr {
	private Context mContext;
	private static String usrfeedbackUrl = null;
	private String m_imsi = "";
	private String m_devid = "";
	private SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static final int RESCODE_SUCCESS = 0;
	public static final int RESCODE_ERRO_OTHER = 1;
	public static final int RESCODE_ERRO_TYPENOTDEF = 2;
	public static final int RESCODE_ERRO_PARAM = 3;
	public static final int RESCODE_ERRO_NOCONTENT = 4;
	public static final int RESCODE_ERRO_XMLPARSE = 5;
	public static final int RESCODE_ERRO_NET = 6;
	public static final int RESCODE_ERRO_SERVER = 7;

	public FeedbackMgr(Context context) {
		mContext = context;
		// The base address ends with a query separator, so callers append only parameters such as
		// type=add.
		usrfeedbackUrl = "http://app1.example:8083/feedback/commit?";
		TelephonyManager telMgr = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		String strID = telMgr.getLine1Number();
		// A line number of exactly 11 characters is used as the user id. Anything else, including
		// null, falls back to the subscriber id, which may itself be null.
		if (strID != null && strID.length() == 11) {
			m_imsi = strID;
		} else {
			telMgr.getSubscriberId();
			m_imsi = telMgr.getSubscriberId();
		}
		m_devid = telMgr.getDeviceId();
	}

	// 发送反馈意见到后台
	public void commitFeedback(final String name, final String content,
			final int sex, final int age, final float point,final String tel, final Message notify) {
		// A null content starts no thread, so the caller's Message is never delivered.
		if (content != null) {
			new Thread() {
				public void run() {
					// Each worker clears the shared flag when it starts, so only a calcel call
					// made after this point suppresses its message.
					m_bCanceled = false;
					FeedbackObj fb = new FeedbackObj();
					fb.setAge(age);
					fb.setContent(content);
					fb.setSex(sex);
					fb.setImsi(m_imsi);
					fb.setDevId(m_devid);
					fb.setPoint(point);
					fb.setName(name);
					fb.setTel(tel);
					int res = postFeedback(fb);
					if (notify != null && !m_bCanceled) {
						// The Message was obtained from the caller's Handler, so sendToTarget runs
						// handleMessage on that handler's thread with arg1 holding the result
						// code.
						notify.arg1 = res;
						notify.sendToTarget();
					}
				}
			}.start();
		}
	}

	// 获取我的反馈意见
	public void getMyFeedbacks(final Message notify) {
		if (notify != null) {
			new Thread() {
				public void run() {
					m_bCanceled = false;
					FeedbackListRes res = getMyFeedbackFromServer();
					if (notify != null && !m_bCanceled) {
						notify.arg1 = res.res;
						// On any failure the list stays null, and the adapter treats that as
						// nothing to show.
						notify.obj = res.list;
						notify.sendToTarget();
					}
				}
			}.start();
		}
	}
	/**
	 * 内部类 存放我的反馈意见结果
	 */
	private class FeedbackListRes{
		/**
		 * Starts as the generic failure code, so a path that sets nothing still reports an error.
		 */
		int res = RESCODE_ERRO_OTHER;
		List<FeedbackObj> list;
	}
	
	// 发送提交反馈意见消息
	private int postFeedback(FeedbackObj fb) {

		int res = RESCODE_ERRO_OTHER;
		if (fb == null) {
			res = RESCODE_ERRO_PARAM;
		}else {
			String xmlToPost = getRequestXmlContent(fb);
			String postUrl = null;
			postUrl = usrfeedbackUrl+"type=add";
			res = postRequest(postUrl, xmlToPost);
		}
		return res;
	}
	
	//提交反馈意见到后台 并返回结果
	private int postRequest(String postUrl, String xmlToPost){
		int res = RESCODE_ERRO_OTHER;
		HttpResponse response;
		HttpEntity entity;
		// 开始网络连接
		if(postUrl!=null){
			FlowCount flowCount = FlowCount.getInstance();
			if(flowCount != null){
				flowCount.netStart(postUrl,true,true);
			}
			DefaultHttpClient m_httpclient = new DefaultHttpClient();
			HttpPost httpost;
			httpost = new HttpPost(postUrl);
			try {
				// A null or blank body sends the POST with no entity.
				if (xmlToPost != null && !"".equals(xmlToPost.trim())) {
					// Removes every occurrence of that character reference from the XML before it
					// is sent.
					String postData =xmlToPost.replace("&#26;", "");
					StringEntity reqEntity = new StringEntity(postData,
					"utf8");
					reqEntity.setContentType("text/xml");
					httpost.setEntity(reqEntity);
				}
				response = m_httpclient.execute(httpost);
				// A status other than 200 aborts the request, which releases the connection, ends
				// the traffic count and returns RESCODE_ERRO_SERVER.
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					httpost.abort();
					if(flowCount != null){
						flowCount.netFinish(postUrl);
					}
					return RESCODE_ERRO_SERVER;
				}
				entity = response.getEntity();
				String strResult = null;
				if (entity != null) {
					// 获取响应数据
					strResult = EntityUtils.toString(entity);
				}
				if (strResult != null) {
					// A 200 reply with a body returns the server's own status number, so 0 here
					// means success.
					return getResCode(strResult);
				}else{
					res =  RESCODE_ERRO_OTHER;
				}
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				// Encoding, protocol and I/O failures all become RESCODE_ERRO_NET, which the
				// screens show as a network error.
				res = RESCODE_ERRO_NET;
			} catch (ClientProtocolException e) {
				res = RESCODE_ERRO_NET;
			} catch (IOException e) {
				res = RESCODE_ERRO_NET;
			}
			// Reached after an exception or after a 200 reply that had no body.
			if(flowCount != null){
				flowCount.netFinish(postUrl);
			}
		}
		
		return res;
	}
	
	private FeedbackListRes getMyFeedbackFromServer() {
		FeedbackListRes res = new FeedbackListRes();
		HttpResponse response;
		HttpEntity entity;
		DefaultHttpClient m_httpclient = new DefaultHttpClient();
		// The user is identified only by these query parameters; this POST carries no body.
		String reqUrl = usrfeedbackUrl+"type=getmyfb"
				+ "&imsi="
				+ m_imsi
				+ "&devid=" + m_devid;
		HttpPost httpost = new HttpPost(reqUrl);
		try {
			response = m_httpclient.execute(httpost);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				httpost.abort();
				// 7 is RESCODE_ERRO_SERVER.
				res.res = 7;
				return res;
			}
			entity = response.getEntity();
			if (entity != null) {
				// 获取响应数据
				String strResult = EntityUtils.toString(entity);
				return parseFeedbacksFromXML(strResult);
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		// Reached after an exception or when a 200 reply has no entity; 6 is RESCODE_ERRO_NET.
		res.res = 6;
		return res;
	}

	// 解析时不加载外部实体
	private Document parseXml(String xml) throws DocumentException {
		SAXReader reader = new SAXReader();
		// Every external entity request gets an empty stream, so DTDs or entities referenced by
		// the reply are not fetched.
		reader.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return reader.read(new StringReader(xml));
	}

	// 解析我的评论列表
	private FeedbackListRes parseFeedbacksFromXML(String strxml) {
		FeedbackListRes res = new FeedbackListRes();
		String rescode = null;
		Document document;
		Element root;
		try {
			document = parseXml(strxml);
			root = document.getRootElement();
		} catch (DocumentException e) {
			res.res = RESCODE_ERRO_OTHER;
			return res;
		}
		if (root != null) {
			rescode = root.elementText("status");
			// Only a status text of exactly 0 counts as success. A successful reply with no fb
			// elements returns success with a null list.
			if (rescode != null && rescode.equals("0")) {
				res.res = RESCODE_SUCCESS;
				Element element = root.element("reslist");
				List<Element> fbs = element.elements("fb");
				if(fbs.size()>0){
					res.list = new ArrayList<FeedbackObj>(fbs.size());
					for(int i=0;i<fbs.size();i++){
						FeedbackObj obj = new FeedbackObj();
						Element fb = fbs.get(i);
						obj.setContent(fb.elementText("content"));
						String time = fb.elementText("time");
						// A missing time leaves the field unset, and a time that does not match
						// yyyy-MM-dd HH:mm:ss is ignored while the content is kept.
						if(time!=null){
							try {
								obj.setTime(dateformat.parse(time));
							} catch (ParseException e) {
							}
						}
						res.list.add(obj);
					}
				}
			}else{
				try {
					// Any other status is passed through as the result code, so status 3 becomes
					// RESCODE_ERRO_PARAM. A missing status makes parseInt throw
					// NumberFormatException, and that becomes RESCODE_ERRO_OTHER.
					res.res =  Integer.parseInt(rescode);
				} catch (NumberFormatException e) {
					res.res = RESCODE_ERRO_OTHER;
				}
			}
		} else {
			res.res = RESCODE_ERRO_OTHER;
		}
		return res;
	}
	

	/**
	 * Age, sex and point are always written as decimal text, so a rating of 3.5f becomes 3.5.
	 * Name, imsi, devid, content and tel are written only when not blank, so those elements may be
	 * missing. LOGINFO adds values read from Constant.
	 */
	private String getRequestXmlContent(FeedbackObj fb) {
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement("feedback");
		Element ele = root.addElement("age");
		ele.addText(fb.getAge() + "");

		ele = root.addElement("sex");
		ele.addText(fb.getSex() + "");

		if (fb.getName() != null && !"".equals(fb.getName().trim())) {
			ele = root.addElement("name");
			ele.addText(fb.getName());
		}

		ele = root.addElement("point");
		ele.addText(fb.getPoint() + "");

		if (fb.getImsi() != null && !"".equals(fb.getImsi().trim())) {
			ele = root.addElement("imsi");
			ele.addText(fb.getImsi());
		}

		if (fb.getDevId() != null && !"".equals(fb.getDevId().trim())) {
			ele = root.addElement("devid");
			ele.addText(fb.getDevId());
		}

		if (fb.getContent() != null && !"".equals(fb.getContent().trim())) {
			ele = root.addElement("content");
			ele.addText(fb.getContent());
		}
		if (fb.getTel() != null && !"".equals(fb.getTel().trim())) {
			ele = root.addElement("tel");
			ele.addText(fb.getTel());
		}
		Element LogInfo = root.addElement("LOGINFO");
		Element logele = LogInfo.addElement("x_ipaddress");
		logele.addText(Constant.GetIPAddress());
		logele = LogInfo.addElement("x_up_imsi");
		logele.addText(Constant.getIMSI());
		logele = LogInfo.addElement("x_up_mdn");
		logele.addText(Constant.getMDN());
		logele = LogInfo.addElement("x_soft_from");
		logele.addText(Constant.getSoftChannel());
		logele = LogInfo.addElement("x_soft_version");
		logele.addText(Constant.getSoftVersion());
		logele = LogInfo.addElement("x_cell_code");
		logele.addText(Constant.getPhoneTypeCode());
		logele = LogInfo.addElement("x_android_version");
		logele.addText(Constant.getAndroidVersion());
		logele = LogInfo.addElement("x_up_deviceid");
		logele.addText(Constant.getDeviceID());
		return document.asXML();
	}

	// 获取后台返回结果码
	private int getResCode(String str) {
		int res = RESCODE_ERRO_OTHER;
		Document document;
		Element root;
		try {
			document = parseXml(str);
			root = document.getRootElement();
			if (root != null) {
				String rescode = root.elementText("status");
				// A missing or blank status, like XML that fails to parse, gives
				// RESCODE_ERRO_OTHER.
				if (rescode != null && !"".equals(rescode.trim())) {
					return Integer.parseInt(rescode);
				} else {
					return RESCODE_ERRO_OTHER;
				}
			}
		} catch (DocumentException e) {
			return RESCODE_ERRO_OTHER;
		}
		return res;
	}

	public List<String> getFeedbackList() {
		return null;
	}

	/**
	 * calcel sets this flag, and every worker of the instance reads it just before sending its
	 * message.
	 */
	public boolean m_bCanceled = false;
	public void calcel() {
		m_bCanceled = true;
	}
}
