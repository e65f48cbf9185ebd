/*
 * Runs a Kettle step that crawls configured list pages of a classifieds site and emits one output
 * row for each content page linked from them. init first checks the license: on success it records
 * the commercial version name, and on any failure it switches to the free version with a limit of
 * 10 rows. It then builds the output row layout: one String field for each configured field name,
 * followed by title, time, phone and url. processRow does the whole crawl in a single call,
 * filling rows through getRowFromContent, whose slot order must match that layout.
 */
package com.selnotor.di.trans.steps.ganji;

import com.selnotor.license.VerifyLicense;
import com.selnotor.search.parser.ContentPage;
import com.selnotor.search.parser.ListPage;
import com.selnotor.search.parser.ganji.GanjiListPage;

import java.io.FileNotFoundException;
import java.net.URL;
import java.util.ArrayList;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMeta;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

public class Ganji extends BaseStep implements StepInterface{
	private GanjiMeta meta;
	private GanjiData data;
	
	public Ganji(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta, Trans trans) {
		super(stepMeta, stepDataInterface, copyNr, transMeta, trans);
	}

	@Override
	public boolean processRow(StepMetaInterface smi, StepDataInterface sdi)
			throws KettleException {
		// Every return in processRow is false, so Kettle calls it once and the whole crawl happens
		// here.
		meta = (GanjiMeta) smi;
		data = (GanjiData) sdi;
		ListPage listPage = null;
		
		try {
			listPage = new GanjiListPage();
			// content page links look like href="/<category>/<id>.htm"
			listPage.setContentPagePattern("<[a|A][\\s]{0,1}[c|l|a|s|s|=|\\\"]{0,7}[a-z|0-9|A-Z|_]{0,30}[\\\"]{0,1}" +
				"\\shref=\\\"/[a-z|0-9|A-Z|_]+/[\\d|_]*\\.htm\\\"\\s");
		} catch (Exception ex) {
			logError(org.pentaho.di.trans.steps.sql.Messages.getString("Ganji.Log.ErrorOccurred") + ex.getMessage());			
			return false;
		}
		
		// The urls, required and listPageCount arrays are read with the same index x, so they are
		// treated as parallel entries of one configured source.
		for (int x = 0; x < meta.getUrls().length; x++) {
			// Only sources whose required entry equals the localized "Yes" string are crawled.
			if (meta.getRequired()[x].equals(org.pentaho.di.trans.steps.sql.Messages.getString("System.Combo.Yes"))) { 
				// Each listPageCount entry is parsed from a String. For example, "3" crawls the
				// configured page and then two following pages. A non-numeric entry raises
				// NumberFormatException here, outside any try.
				for (int y = 0; y < new Integer(meta.getListPageCount()[x]).intValue(); y++) {
					try {	
						// The first page uses the configured URL; each later page is derived from
						// the previous page's URL, so the pages are walked in sequence.
						if (y == 0) {
							listPage.setUrl(new URL(meta.getUrls()[x]));
						} else {
							listPage = listPage.getNextListPage(listPage.getUrl().toString());
						}
						listPage.init();
						listPage.initContentPages();
					}	catch (Exception ex) {
						logError(org.pentaho.di.trans.steps.sql.Messages.getString("Ganji.Log.ErrorOccurred") + ex.fillInStackTrace());
						// A page that fails to load or parse is logged and skipped; its rows are
						// not emitted.
						continue;
					} 					
					try {
						ArrayList<ContentPage> contentPageList = listPage.getContentPages();
						for (int j = 0; j < contentPageList.size(); j++) {
							ContentPage contentPage = contentPageList.get(j);
							Object[] row = getRowFromContent(contentPage);
							putRow(data.outputRowMeta, row);
							// limit the rows count
							data.rowCount++;
							// rowCount lives in GanjiData and is shared across all sources and
							// pages. With the free limit of 10, the tenth putRow ends the step and
							// skips every remaining page.
							if (data.rowCount >= meta.getRowLimit()) {
								setOutputDone();
								return false;
							}
						}
					} catch (Exception e) {
						logError(org.pentaho.di.trans.steps.sql.Messages.getString("Ganji.Log.ErrorOccurred") + e.fillInStackTrace());
					}
					try {
						// Pauses 100 ms between list pages. An interrupt restores the thread's
						// interrupt flag and ends output early.
						Thread.sleep(100);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						setOutputDone();
						return false;
					}
					
				}
			}
		}
		
		if (checkFeedback(getLinesRead())) {
			if (log.isBasic()) {
				logBasic(org.pentaho.di.trans.steps.sql.Messages.getString("Ganji.Log.LineNumber") + getLinesRead());
			}
		}
		
		setOutputDone();
		return false;
		
	}
	
	/**
	 * 解析页面信息
	 */
	private Object[] getRowFromContent(ContentPage contentPage) {
		// Row width is the number of field names plus 4. For example, 3 fields give 7 slots: 0 to
		// 2 take keyed properties, and 3 to 6 take title, time, phone and url. Slots without a
		// matching key name stay null.
		Object[] result = new Object[meta.getFieldNames().length + 4];
		for (int i = 0; i < meta.getKeyNames().length; i++) {
			String value = contentPage.getProperty(meta.getKeyNames()[i]);
			result[i] = value;				
		}
		result[meta.getFieldNames().length] = contentPage.getTitle();
		result[meta.getFieldNames().length + 1] = contentPage.guessTime();
		
		String phone = contentPage.guessPhone();
		
		// In the free version, phones longer than 2 characters lose their last two digits, so
		// "13800001234" becomes "138000012XX".
		if (phone != null && phone.length() > 2) {
			if (meta.getVersionName().equals("免费版")) {
				phone = phone.substring(0, phone.length() - 2) + "XX";
			}
		}
		
		result[meta.getFieldNames().length + 2] = phone;	
		result[meta.getFieldNames().length + 3] = contentPage.getUrl().toString();	
		return result;
	}
	
	
	/**
	 * 初始步骤
	 */
	public boolean init(StepMetaInterface smi, StepDataInterface sdi) {
		meta = (GanjiMeta)smi;
		data = (GanjiData)sdi;
		
		if (super.init(smi, sdi)) {
			
			// If install succeeds, only the version name changes and the configured row limit is
			// kept. Any exception selects the free version, and its message or type only decides
			// which log text is written.
			VerifyLicense verifyLicense = new VerifyLicense();
			try {		
				verifyLicense.install();
				meta.setVersionName("商业版");
			} catch (Exception e) {
				if (e.getMessage() != null && e.getMessage().indexOf("invaludSubject") > -1) {
					log.logBasic("无效的验证文件, ", "这是一个免费版的赶集网信息采集器，最多只能抽取 10 条数据，且采集到的电话号码的后两位屏蔽。如果要获取商业版，请向 support@licensing.example 索取验证文件。");
				} else if (e instanceof FileNotFoundException) {
					log.logBasic("没有找到赶集网信息采集器的注册文件", "这是一个免费版的赶集网信息采集器，最多只能抽取 10 条数据，且采集到的电话号码的后两位屏蔽。如果要获取商业版，请向 support@licensing.example 索取验证文件。");
				} else {
					log.logBasic("加载验证文件时发生错误", "这是一个免费版的赶集网信息采集器，最多只能抽取 10 条数据，且采集到的电话号码的后两位屏蔽。如果要获取商业版，请向 support@licensing.example 索取验证文件。");
				}				
				meta.setVersionName("免费版");
				meta.setRowLimit(10);
			}
			
			
			RowMetaInterface cols = new RowMeta();
			// Every output field is typed String with length -1, leaving the length undefined.
			int type = ValueMeta.getType("String");
			for (int x = 0; x < meta.getFieldNames().length; x++) {
				ValueMetaInterface field = new ValueMeta(meta.getFieldNames()[x], type);
				field.setLength(-1);
				cols.addValueMeta(field);
			}

			ValueMetaInterface title = new ValueMeta("title_inner", type);
			title.setLength(-1);
			
			ValueMetaInterface time = new ValueMeta("time_inner", type);
			time.setLength(-1);
			
			ValueMetaInterface phone = new ValueMeta("phone_inner", type);
			phone.setLength(-1);
			
			ValueMetaInterface url = new ValueMeta("url_inner", type);
			url.setLength(-1);
			
			// These four fields must stay in this order after the configured fields, because
			// getRowFromContent writes title, time, phone and url at those offsets.
			cols.addValueMeta(title);
			cols.addValueMeta(time);
			cols.addValueMeta(phone);
			cols.addValueMeta(url);
			data.outputRowMeta = cols;
			
			
			return true;
		}
		return false;
	}
	
	
	@Override
	public void dispose(StepMetaInterface smi, StepDataInterface sdi) {
		super.dispose(smi, sdi);
	}

	public void run() {
		// Uses the meta and data fields that init assigned.
		runStepThread(this, meta, data);
	}

	

}
