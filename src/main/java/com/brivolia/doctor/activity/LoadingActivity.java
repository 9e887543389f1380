/*
 * Shows a loading screen with a progress bar while four background threads fetch a doctor's chat
 * list, patient list, profile and chat history from the gateway and cache them locally, then moves
 * on to the index screen. onCreate opens the shared afinal.db file and starts all four threads.
 * Each thread stores its result in that database, in a per-account message database or in
 * SharedPreferences, then sets its own done flag and posts message 1 to the handler. The handler
 * navigates once all four flags are true; otherwise it turns the ping into message 2, which
 * advances the progress bar by 10.
 */
package com.brivolia.doctor.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.brivolia.model.ChatList;
import com.brivolia.model.ChatRecord;
import com.brivolia.model.ChatRecordList;
import com.brivolia.model.ChatVO;
import com.brivolia.model.Patient;
import com.brivolia.model.PatientList;
import com.brivolia.util.UtilDate;
import com.brivolia.util.WebRequestUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.tsz.afinal.db.sqlite.SqlBuilder;
import net.tsz.afinal.db.sqlite.SqlInfo;
import net.tsz.afinal.db.table.KeyValue;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadingActivity extends BaseActivity {

	/**
	 * Each of the four done flags is set by one worker thread and read by the handler, which
	 * leaves this screen only when all four are true.
	 */
	private Boolean isChatVODone;
	private Boolean isPatientListDone;
	private Boolean isAccountProfileDone;
	private Boolean isChatRecordDone;
	private Context context;
	private ProgressBar progressBar;
	/**
	 * Percentage shown in progressBar, raised by 10 for every message 2 the handler receives.
	 */
	private int progress;
	/**
	 * Preferences file named "data", written by the handler and by worker threads for flags,
	 * update timestamps and the cached doctor profile.
	 */
	private SharedPreferences sharedata;
	/**
	 * Date string in UtilDate.DATE_EN format, taken once in onCreate and stored as the update date
	 * of the patient list and the profile.
	 */
	private String today;
	private String mAccountNo;
	private final int SPLASH_DISPLAY_LENGHT = 2000; // 延迟2秒
	/**
	 * Handle on afinal.db used by the chat list and patient threads and closed by the handler
	 * before navigation.
	 */
	private SQLiteDatabase db;
	private String fullPath;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_loading);
		context = this;
		progressBar = findViewById(R.id.progressBar1);
		sharedata = this.context.getSharedPreferences("data",
				Context.MODE_PRIVATE);
		// Account number passed in under USERID; it keys every request, preference key and row
		// filter below.
		mAccountNo = getIntent().getStringExtra("USERID");
		// getDatabasePath gives the app's default database location; its parent folder is created
		// first so that opening by full path finds it.
		File dbFile = context.getDatabasePath("afinal.db");
		File path = dbFile.getParentFile();
		if (!path.exists())
			path.mkdirs();
		fullPath = path.getPath() + "/" + "afinal.db";
		db = SQLiteDatabase.openOrCreateDatabase(
				fullPath, null);
		// Flags are reset before any thread starts, since each thread may post message 1 as soon
		// as it runs.
		isChatVODone = false;
		isPatientListDone = false;
		isAccountProfileDone = false;
		isChatRecordDone = false;
		today = UtilDate.formateDateToString(new Date(), UtilDate.DATE_EN);
		progress = 0;
		// The four threads run in parallel with no order between them; the chat list and patient
		// threads both use the shared db handle, each inside its own transaction.
		new getChatRecordThread().start();
		new getPatientThread().start();
		new getChatVOThread().start();
		new getAccountThread().start();
	}

	/**
	 * Runs on the thread that created the activity, so the flag check and progress updates happen
	 * on the UI thread. Message 1 is a completion ping from a worker; message 2 is a progress
	 * step.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				// Pings that arrive before every flag is set fall through to a progress step; for
				// example, with two threads done a ping adds 10 to the bar, while the ping that
				// finds all four set navigates. The isFinishing check stops navigation once the
				// activity is closing.
				if (isChatVODone == true && isPatientListDone == true 
						&& isAccountProfileDone == true && isChatRecordDone == true
						&& !isFinishing()) {
					// The shared database is closed only after every worker has set its done flag.
					db.close();
					// Marks first use as done for this account under the key emchatfirstuse plus
					// the account number.
					sharedata.edit()
					.putBoolean("emchatfirstuse" + mAccountNo, false)
					.commit();
					// Records the time of this full refresh in SOMEDATEANDTIME_EN format,
					// overwriting the value the patient thread may have written.
					String strUpdatePatientListDate = UtilDate.formateDateToString(
							new Date(), UtilDate.SOMEDATEANDTIME_EN);
					sharedata.edit()
					.putString("lastdatetoupdatepatientlist",
							strUpdatePatientListDate).commit();
					goToIndex();
				} else {
					sendEmptyMessage(2);
				}
				break;
			case 2:
				progress += 10;
				progressBar.setProgress(progress);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Fetches the doctor's chat list, sorts it newest first and replaces this account's rows in
	 * the ChatVO table inside one transaction. A failed request, a rejected reply and an empty
	 * list each still set isChatVODone and ping the handler.
	 */
	private class getChatVOThread extends Thread {
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", mAccountNo);
				// 更新最新聊天列表
				String chatVOListJson = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
								"https://m.clinic.example/gateway/getChatList.action",
								params);
				
				Log.e("收到chatvoList", chatVOListJson);
				Gson mGson = new Gson();
				ChatList chatList = mGson.fromJson(chatVOListJson,
						ChatList.class);

				// Only an errorCode of "ACK" counts as success; a null parse result or any other
				// code skips storage but still reports completion.
				if (chatList != null && chatList.getErrorCode() != null
						&& chatList.getErrorCode().equals("ACK")) {
					// 保存chatVOList到本地
					ArrayList<ChatVO> chatVOs = chatList.getChats();
					if (chatVOs.size() > 0) {
						// Sorting by lastTime descending, with null times last, makes rows go in
						// in display order.
						Collections.sort(chatVOs, new ContentComparator());

						// Table creation SQL is built from the ChatVO class and run before the
						// delete and the inserts so that they have a table to act on.
						String sql = SqlBuilder
								.getCreatTableSQL(ChatVO.class);

						String whereSql = "doctorAccountNo=?";
						String deleteSQL = SqlBuilder.buildDeleteSql(
								ChatVO.class, whereSql);
						// One insert statement built from the first item is reused for every row,
						// so each ChatVO must yield its key-value list in the same column order.
						SqlInfo sqlInfo = SqlBuilder.buildInsertSql(
								chatVOs.get(0)); // 只读取第一个作为插入语句模板
						final String execSQL = sqlInfo.getSql();
						Long startTime = System.currentTimeMillis(); // 起始时间
						Log.e("ChatVOList插入数据库开始时间",
								startTime + "毫秒");
						try {
							db.beginTransaction(); // 手动设置开始事务
							db.execSQL(sql);
							// Deletes only this doctor's rows, so cached chats of other accounts
							// in the same file stay.
							db.execSQL(deleteSQL, new Object[] { mAccountNo });
							LinkedList<Object> para = new LinkedList<Object>();
							List<KeyValue> keyValueList;
							for (ChatVO chatVO : chatVOs) {
								keyValueList = SqlBuilder
										.getSaveKeyValueListByEntity(chatVO);
								// The parameter list is reused for each row and must be cleared,
								// or values from the previous row would shift the bindings.
								para.clear();
								for (KeyValue kv : keyValueList) {
									para.add(kv.getValue());
								}
								db.execSQL(execSQL, para.toArray());
							}
							db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// endTransaction commits only if setTransactionSuccessful was reached;
							// a failed insert also rolls back the delete, leaving the old rows in
							// place.
							db.endTransaction(); // 处理完成
							isChatVODone = true;
							Log.e("chatVOList插入数据库耗时", (System
									.currentTimeMillis() - startTime)
									+ "毫秒");
							handler.sendEmptyMessage(1);
						}
					} else {
						isChatVODone = true;
						handler.sendEmptyMessage(1);
					}
				} else {
					isChatVODone = true;
					handler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				e.printStackTrace();
				isChatVODone = true;
				handler.sendEmptyMessage(1);
			}
			super.run();
		}
	}

	/**
	 * Fetches the doctor's patients, gives each one a pinyin initial and a sort number, then
	 * replaces this doctor's Patient rows in one transaction and stamps the update dates.
	 */
	private class getPatientThread extends Thread {

		public void run() {

			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", mAccountNo);
				// 更新最新患者列表
				String patientlistjson = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
								"https://m.clinic.example/gateway/getDoctorPatients.action",
								params);
				Log.e("收到PatientList", patientlistjson);
				Gson mGson = new Gson();
				PatientList mPatientList = mGson.fromJson(patientlistjson,
						PatientList.class);

				if (mPatientList != null && mPatientList.getErrorCode() != null
						&& mPatientList.getErrorCode().equals("ACK")) {
					ArrayList<Patient> patientList = mPatientList
							.getPatients();
					if (patientList.size() > 0) {

						for (Patient patient : patientList) {
							// A server pinyin starting with A–Z is kept and numbered; one starting
							// with anything else, or blank after trim, becomes "{}" with number
							// 27; a null, empty or literal "null" pinyin is derived from fullName
							// instead.
							String pinyin = patient.getPingyin();
							if (pinyin != null && !pinyin.equals("")
									&& !pinyin.equals("null")) {
								pinyin = pinyin.toUpperCase().trim();
								char[] tempChar = pinyin.toCharArray();
								if (tempChar.length > 0) {
									char c = tempChar[0];
									if (c >= 'A' && c <= 'Z') {
										patient.setPingyinOrderNo(getPingYinOrderNo(patient
												.getPingyin()));
									} else {
										patient.setPingyin("{}");
										// 27 follows the 1–26 range used for letters, so these
										// patients sort after Z.
										patient.setPingyinOrderNo(27);
									}
								} else {
									patient.setPingyin("{}");
									patient.setPingyinOrderNo(27);
								}
							} else {
								// Example: a full name such as "张三" yields "ZS" through getPingYin
								// and order number 26.
								if (patient.getFullName() != null) {
									String tpingyin = getPingYin(patient
											.getFullName());
									Log.e("拼音调用", tpingyin);
									patient.setPingyin(tpingyin);
									patient.setPingyinOrderNo(getPingYinOrderNo(tpingyin));
								} else {
									patient.setPingyin("{}");
									patient.setPingyinOrderNo(27);
								}
							}
						}

						String sql = SqlBuilder
								.getCreatTableSQL(Patient.class);
						String deleteSQL = SqlBuilder.buildDeleteSql(
								Patient.class, "doctorAccountNo=?");
						Long startTime = System.currentTimeMillis(); // 起始时间
						Log.e("患者列表插入数据库开始时间",
								startTime + "毫秒");
						try {
							db.beginTransaction();
							db.execSQL(sql);
							try {
								// A LIMIT 0 query returns no rows but exposes the column names, so
								// a table lacking the pingyin columns is altered to add them
								// before the inserts write those fields.
								Cursor c = db
										.rawQuery(
												"SELECT * FROM com_brivolia_model_Patient LIMIT 0",
												null);
								if (null != c
										&& c.getColumnIndex("pingyin") == -1) {
									db.execSQL("alter table com_brivolia_model_Patient add pingyin varchar(50)");
								}
								if (null != c
										&& c.getColumnIndex("pingyinOrderNo") == -1) {
									db.execSQL("alter table com_brivolia_model_Patient add pingyinOrderNo integer");
								}
							} catch (SQLException ex) {
								ex.printStackTrace();
							}
							db.execSQL(deleteSQL, new Object[] { mAccountNo });
							LinkedList<Object> para = new LinkedList<Object>();
							List<KeyValue> keyValueList;
							for (Patient patient : patientList) {
								// doctorAccountNo is set on each patient so the delete filter
								// matches these rows on the next refresh.
								patient.setDoctorAccountNo(mAccountNo);
								// The insert SQL is rebuilt for each patient, so its columns
								// always match that patient's own key-value list.
								String insertSQL=SqlBuilder.buildInsertSql(patient).getSql();
								keyValueList = SqlBuilder
										.getSaveKeyValueListByEntity(patient);
								para.clear();
								for (KeyValue kv : keyValueList) {
									para.add(kv.getValue());
								}
								db.execSQL(insertSQL, para.toArray());
							}
							db.setTransactionSuccessful();
							// Update stamps are written only after every insert succeeds; an
							// exception in the loop jumps to the catch and skips them.
							sharedata
							.edit()
							.putString(
									"patientlistupdatedate2" + mAccountNo,
									today).commit();
							String strUpdatePatientListDate = UtilDate
									.formateDateToString(new Date(),
											UtilDate.SOMEDATEANDTIME_EN);
							sharedata
							.edit()
							.putString(
									"lastdatetoupdatepatientlist",
									strUpdatePatientListDate).commit();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							db.endTransaction();
							Log.e("患者列表插入数据库耗时",
									(System.currentTimeMillis() - startTime)
									+ "毫秒");
						}
						Log.e("LoadingActivity1", "LoadingActivity1");
					}
				}
				// Reached after storage and also when the reply is not ACK or holds no patients,
				// so the handler always hears from this thread.
				isPatientListDone = true;
				handler.sendEmptyMessage(1);
			} catch (Exception e) {
				e.printStackTrace();
				isPatientListDone = true;
				handler.sendEmptyMessage(1);
			}
			super.run();
		}
	}

	/**
	 * Fetches the doctor profile and caches the raw reply string under "doctor" plus the account
	 * number, together with today's date under "doctorupdatedate" plus the account number.
	 */
	private class getAccountThread extends Thread {
		public void run() {

			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", mAccountNo);
				String profileJson = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
								"https://m.clinic.example/gateway/getDoctorInfo.action",
								params);
				
				Gson gson = new Gson();
				Log.e("获得医生信息", profileJson);
				sharedata
				.edit()
				.putString("doctor" + mAccountNo, profileJson)
				.putString("doctorupdatedate" + mAccountNo,
						today).commit();
				isAccountProfileDone = true;
				handler.sendEmptyMessage(1);

			} catch (Exception e) {
				e.printStackTrace();
				isAccountProfileDone = true;
				handler.sendEmptyMessage(1);
			}
			super.run();
		}
	}

	/**
	 * Fetches the full chat history, flattens every per-conversation record list into one list and
	 * writes its text messages as rows of the chat table in the per-account file named from the
	 * account number plus "_emmsg.db". Progress pings are sent after the fetch, after the reply is
	 * checked and after the scan.
	 */
	private class getChatRecordThread extends Thread {
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", mAccountNo);
				String chatRecordsJson = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
								"https://m.clinic.example/gateway/getAllChatList.action", params);
				// 以下合并多个聊天列表
				handler.sendEmptyMessage(2);
				Gson mGson = new Gson();
				JSONObject jo = new JSONObject(chatRecordsJson);
				// getString throws if errorCode is absent, which lands in the outer catch and
				// still reports completion.
				String errorCode = jo.getString("errorCode");
				if (errorCode != null && errorCode.equals("ACK")) {
					JSONArray chatsArray = jo.getJSONArray("chats");
					if (chatsArray == null
							|| chatsArray.length() == 0) {
						isChatRecordDone = true;
						handler.sendEmptyMessage(1);
						return;
					}
					handler.sendEmptyMessage(2);
					// 转换为ChatRecordList
					ArrayList<ChatRecord> chatRecords = new ArrayList<ChatRecord>();
					// Each array element is parsed on its own, so one malformed entry is logged
					// and skipped without losing the others.
					for (int i = 0; i < chatsArray.length(); i++) {
						try {
							String chatvolistjson = chatsArray
									.getString(i);
							Log.e("第" + i + "条", chatvolistjson);
							ChatRecordList chatRecordList = mGson.fromJson(
									chatvolistjson, ChatRecordList.class);
							
							ArrayList<ChatRecord> records = chatRecordList
									.getChatRecords();
							if (records != null
									&& records.size() > 0) {
								chatRecords.addAll(records);
								Log.e("向list","加入" + chatRecords.size()+ "条聊天记录");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (chatRecords.size() > 0) {
						// Scans backwards for the last text record with content; lastIndex is one
						// past it, so later records are never stored. Example: with 5 records
						// where only index 2 is non-empty text, lastIndex is 3 and indices 2, 1
						// and 0 are considered.
						int i = chatRecords.size() - 1;
						int lastIndex = 0;
						for (; i >= 0; i--) {
							ChatRecord chatRecord = chatRecords.get(i);
							String contentType = chatRecord.getContentType(); // 内容类型
							if (contentType.equals("text") && chatRecord.getContent() != null
									&& !chatRecord.getContent().equals("")) {
								lastIndex = i + 1;
								break;
							}
						}
						handler.sendEmptyMessage(2);
						// lastIndex stays 0 when no record qualifies, and nothing is written.
						if (lastIndex > 0) {
							Long startTime = System.currentTimeMillis(); // 起始时间
							// 只保存内容不为空的文本聊天记录
							String dbName = mAccountNo.toLowerCase()
									+ "_emmsg.db";
							SQLiteDatabase db = openOrCreateDatabase(dbName,
									MODE_PRIVATE, null);
							ContentValues values;
							db.beginTransaction(); // 手动设置开始事务
							try {
								// Walks from lastIndex-1 down to 0, inserting in reverse list
								// order and skipping non-text or empty records.
								for (i = lastIndex - 1; i >= 0; i--) {
									Log.e("i>0", i + "");
									ChatRecord chatRecord = chatRecords
											.get(i);
									String contentType = chatRecord
											.getContentType(); // 内容类型
									if (!contentType.equals("text")
											|| chatRecord.getContent() == null
											|| chatRecord.getContent()
											.equals("")) {
										continue;
									}
									values = new ContentValues();
									String msgid = chatRecord.getMessageId();
									// A record without a messageId gets the current time in
									// milliseconds as its id.
									if (msgid != null && !msgid.equals("")) {
										values.put("msgid", msgid);
									} else {
										values.put("msgid", Long.toString(System
												.currentTimeMillis()));
									}
									// Date and time fields are joined with a space and parsed with
									// SOMEDATEANDTIME_EN; if parsing yields null, the current time
									// is stored instead.
									String strtime = chatRecord.getDate()
											+ " "
											+ chatRecord.getTime();
									Date mdate = UtilDate.stringToDate(
											strtime, UtilDate.SOMEDATEANDTIME_EN);
									if (mdate != null) {
										values.put("msgtime", mdate.getTime());
									} else {
										values.put("msgtime", System
												.currentTimeMillis());
									}
									values.put("msgdir",
											chatRecord.getComFlag());
									values.put("isacked", 1);
									values.put("isdelivered", 1);
									values.put("status", 0);
									// participant is the other side of the chat: the recipient
									// when this doctor sent the message, otherwise the sender.
									if (chatRecord.getFromAccountNo()
											.equals(mAccountNo)) {
										values.put("participant",
												chatRecord.getToAccountNo());
									} else {
										values.put("participant",
												chatRecord.getFromAccountNo());
									}
									values.putNull("groupname"); // 空
									values.put("islistened", 0);
									String extra = "{}";

									// ext stays "{}" unless the record is a prescription, in which
									// case its id, drug type and order number are embedded as JSON
									// strings.
									if (chatRecord.getExt() != null) {
										if (chatRecord.getExt()
												.isIs_prescription()) {
											extra = "{\"is_prescription\":true,"
													+ "\"patientPrescriptionId\":"
													+ "\""
													+ chatRecord
															.getExt()
															.getPatientPrescriptionId()
													+ "\"," +
													"\"drugType\":\""
													+ chatRecord.getExt()
															.getDrugType()
													+ "\","
													+ "\"orderNo\":\""
													+ chatRecord.getExt()
															.getOrderNo()
													+ "\"}";
										}
									}
									// msgbody is built by hand as a JSON message with from, to,
									// one txt body and ext; the content goes through
									// JSONObject.quote so quotes and newlines in it keep the JSON
									// valid.
									values.put(
											"msgbody",
											"{\"from\":"
													+ "\""
													+ chatRecord
															.getFromAccountNo()
													+ "\","
													+ "\"to\":"
													+ "\""
													+ chatRecord
															.getToAccountNo()
													+ "\","
													+ "\"bodies\":[{\"type\":\"txt\",\"msg\":"
													+ JSONObject.quote(chatRecord.getContent())
													+ "}],\"ext\":" + extra + "}");
									db.insert("chat", null, values);
								}
								db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
							} catch (Exception e) {
								// On failure the whole batch is rolled back when endTransaction
								// runs in the finally block.
								e.printStackTrace();
								Log.e("批量插入数据库出错",
										"批量插入数据库出错");
								isChatRecordDone = true;
								handler.sendEmptyMessage(1);
							} finally {
								// This database is opened anew on each run, separate from the
								// shared handle, so it is closed here.
								db.endTransaction(); // 处理完成
								db.close();
							}
							Log.e("插入数据库耗时", System.currentTimeMillis()
									- startTime + "");
						}
					}
				}
				isChatRecordDone = true;
				handler.sendEmptyMessage(1);

			} catch (Exception e) {
				e.printStackTrace();
				isChatRecordDone = true;
				handler.sendEmptyMessage(1);
			}
			super.run();
		}
	}

	// 按最后时间倒序排列，没有时间的排在后面
	private class ContentComparator implements Comparator<ChatVO> {
		/**
		 * Orders by lastTime descending, so a greater lastTime sorts first; a null lastTime on the
		 * first argument places it after the other, which pushes chats without a time toward the
		 * end.
		 */
		@Override
		public int compare(ChatVO vo1, ChatVO vo2) {
			if (vo1.getLastTime() == null)
				return 1;
			else if (vo2.getLastTime() == null)
				return -1;
			else
				return vo2.getLastTime().compareTo(vo1.getLastTime());
		}
	}

	/**
	 * Reuses the launching intent so its extras such as USERID reach IndexActivity, adds
	 * fromLoading, and finishes this screen so it leaves the back stack.
	 */
	private void goToIndex() {
		try {
			Intent intent = getIntent();
			intent.setClass(LoadingActivity.this, IndexActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("fromLoading", true);
			context.startActivity(intent);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获得汉字的拼音
	 * 
	 * @param chineseLanguage
	 * @return
	 */
	private String getPingYin(String chineseLanguage) {

		// Each character with pinyin contributes the first letter of its first reading, and any
		// other character is copied as it is; the result is uppercased and trimmed, and becomes
		// "{}" if empty or not starting with A–Z. Example: "张三" gives "ZS", while "3号" gives "3H",
		// which becomes "{}".
		char[] cl_chars = chineseLanguage.toCharArray();
		String hanyupinyin = "";

		for (int i = 0; i < cl_chars.length; i++) {
			char cl_char = cl_chars[i];
			String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(cl_char);
			if (pinyins != null) {
				hanyupinyin += pinyins[0].charAt(0);
			} else {
				hanyupinyin += cl_char;
			}
		}
		Log.e("姓名字母",hanyupinyin.toUpperCase().trim() + "----------------");
		// 字符限制存数据库
		hanyupinyin = hanyupinyin.toUpperCase().trim();
		char[] tempChar = hanyupinyin.toCharArray();
		if (tempChar.length > 0) {
			char c = tempChar[0];
			if (c < 'A' || c > 'Z') {
				hanyupinyin = "{}";
			}
			return hanyupinyin;
		}
		return "{}";
	}

	/**
	 * 获得拼音顺序列号
	 * 
	 * @param pinyin
	 * @return
	 */
	private int getPingYinOrderNo(String pinyin) {
		// Maps the first character to 1–26 for A–Z (c - 65 + 1, so 'A' is 1 and 'C' is 3) and
		// anything else, including null or empty input, to 27.
		if (pinyin != null && !pinyin.equals("")) {
			pinyin = pinyin.trim();
			char[] tempChar = pinyin.toCharArray();
			char c = tempChar[0];
			Log.e("char", c + "");
			if (c >= 'A' && c <= 'Z') {
				return c - 65 + 1;
			} else {
				return 27;
			}
		} else {
			return 27;
		}
	}

}
