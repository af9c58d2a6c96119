/*
 * Keeps a download status per area code in an XML file and in a memory map that mirrors it.
 * getInstance builds one shared recorder, which loads the file and creates it if absent. addRecord
 * changes both the map and the document and rewrites the whole file, while
 * isProvinceDownloadSuccess answers from the map alone.
 */
package com.evleria.traffic.mapDataDownload;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/** 用于记录下载情况,记录保存在文件downdata.xml中,格式为:
 * 
 * <record>
 *  <item areacode="110000">
 *  	<status>1</status> (表示已经下载完成,0表示没有下载完成,或者下载失败)
 * 	</item>
 *  </record>
 *
 */

public class DownloadDataRecorder {
	
	private static Context m_context = null;
	
	private static DownloadDataRecorder m_instance = null;

	private String filePath = null;

	/**
	 * Area code to status text, "1" or "0", filled from the file and kept in step with m_doc by
	 * addRecord.
	 */
	private Map<String, String> recordMap = null; // 记录是否已经下载
	
	private Document m_doc = null;
	
	private DownloadDataRecorder(String recordFilePath) {
		this.filePath = recordFilePath;
		if(filePath != null && !"".equals(filePath)){
			loadRecord(new File(filePath));
		}
	}
	
	/**
	 * Only the first call uses its arguments; later calls return the same recorder regardless of
	 * context or path. The stored "maper3datadir" preference overrides filePath, and the file name
	 * is appended with no separator, so the directory string must end with one.
	 */
	public static DownloadDataRecorder getInstance(Context context,String filePath) {
		if (m_instance == null) {
			m_context = context;
			String datadir = PreferenceManager.getDefaultSharedPreferences(m_context).getString("maper3datadir", filePath);			
			String recordFilePath = datadir + "downdata.xml";
			
			m_instance = new DownloadDataRecorder(recordFilePath);
		}
		return m_instance;
	}
	
	private void loadRecord(File file) {
		recordMap = new HashMap<String, String>();

		SAXReader saxReader = new SAXReader();
		/* 不解析外部实体 */
		try {
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			e.printStackTrace();
		}

		/* 判断文件是否存在,不存在则创建 */
		if (!file.exists()) {
			// A missing file is written out with an empty record root before being read back, so
			// the file exists on disk after the first load.
			m_doc = DocumentHelper.createDocument();
			m_doc.addElement("record");
			saveRecordToFile();
		}
		// If parsing fails, m_doc keeps what it held: the freshly created document when the file
		// was just made, otherwise null, which the next step replaces.
		try {
			m_doc = saxReader.read(file);
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		if (m_doc == null) {
			/* 下载记录文件已经被破坏,需要重新创建 */
			m_doc = DocumentHelper.createDocument();
			m_doc.addElement("record");
		}

		// Later items with the same area code overwrite earlier ones in the map.
		List<Element> list = m_doc.getRootElement().elements("item");
		for (Element e : list) {
			String areacode = e.attributeValue("areacode");
			String status = e.elementText("status");
			recordMap.put(areacode, status);
		}
	}
	
	/**
	 * Writes the whole document pretty-printed as UTF-8, replacing the file and creating missing
	 * parent directories; errors are only printed, so callers cannot tell whether the save failed.
	 */
	private void saveRecordToFile() {
		File file = new File(filePath);

		OutputFormat xmlFormat = OutputFormat.createPrettyPrint();
		xmlFormat.setEncoding("utf-8");

		XMLWriter xmlWriter = null;

		if (!file.exists()) {
			File parent = file.getParentFile();
			if(parent != null && !parent.exists()) {
				parent.mkdirs();
			}
		}

		try {
			xmlWriter = new XMLWriter(new FileOutputStream(file), xmlFormat);
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		} catch (FileNotFoundException e2) {
			e2.printStackTrace();
		}
		
		try {
			if (xmlWriter != null)
				xmlWriter.write(m_doc);
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			try {
				if (xmlWriter != null)
					xmlWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * A known code has the status of every matching item set; an unknown code gets a new item.
	 * Either way the map and file are updated, so calling addRecord("110000", true) twice leaves
	 * one item with status 1.
	 */
	@SuppressWarnings("unchecked")
	public void addRecord(String areacode, boolean success) {
		if (!(recordMap.get(areacode) == null)) {
			/* 不等于null表示已经下载过了 */
			Element root = m_doc.getRootElement();
			List<Element> items = root.elements();
			for (Element ele : items) {
				if (ele.attributeValue("areacode").equals(areacode)) {
					Element status = ele.element("status");
					if (success) {
						status.setText("1");
						recordMap.put(areacode, "1");
					} else {
						recordMap.put(areacode, "0");
						status.setText("0");
					}
				}
			}
			saveRecordToFile();
		} else {
			/* 如果id不存在,则添加进内存中然后进行保存 */
			Element item = m_doc.getRootElement().addElement("item");
			item.addAttribute("areacode", areacode);
			Element status = item.addElement("status");
			if (success)
				status.addText("1");
			else
				status.addText("0");
			recordMap.put(areacode, success ? "1" : "0");

			saveRecordToFile();
		}
	}
	
	/**
	 * True only when the recorded status is exactly "1"; unknown codes and failed downloads give
	 * false.
	 */
	public boolean isProvinceDownloadSuccess(String areacode) {
		return 	(recordMap.get(areacode) != null && recordMap.get(areacode).equals("1"));
	}

}
