/*
 * Writes received interface data to timestamped XML-style files under the working directory's log
 * folder. log walks any bean by reflection through createLog, which reads each declared field
 * through its getter and recurses into object arrays, doubling the indent prefix at each level.
 * recordSetLog does the same for a RecordSet through createRecordSetLog, writing one element per
 * record. Both builders append into a StringBuffer the caller supplies and swallow every
 * Throwable, so a failing step ends the walk and the partial text is still written. The writer
 * methods catch exceptions and print the message instead of throwing.
 */
package com.jalratro.crosslink.threecolor.ci.in.types;

import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * 记录接口日志,仅保存接受到的数据
 * 
 */
public class LoggerManager {
	/**
	 * 对obj的每个字段的数据进行记录
	 * 
	 * @param intfName
	 *            日志文件名,即接口名
	 * @param obj
	 *            接收接口的参数
	 * @throws Exception
	 */
	public static void log(final String intfName, final Object obj) throws Exception {
		try {
			final StringBuffer sb = new StringBuffer();
			createLog(intfName, obj, sb, "  ");
			// A RecordSet argument is written even when reflection produced no text, which gives
			// an empty root element.
			if ((sb.length() > 0) || (obj instanceof RecordSet)) {
				String dir = System.getProperty("user.dir") + File.separator + "log";
				dir += File.separator + intfName;
				File file = new File(dir);
				if (!file.exists() && !file.isDirectory()) {
					file.mkdirs();
				}
				// The file name is the interface name, an underscore and a timestamp to the
				// second; FileWriter opens in append mode, so calls within the same second add to
				// one file.
				file = new File(dir + File.separator + intfName + "_" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".xml");
				BufferedWriter out = new BufferedWriter(new FileWriter(file, true));
				out.append("<?xml version=\"1.0\" encoding=\"GB2312\"?>\n");
				out.append("<" + intfName + ">");
				out.write(sb.toString());
				out.append("</" + intfName + ">");
				out.close();
				out = null;
				file = null;
			}
		} catch (final Exception e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * 创建日志内容
	 * 
	 * @param intfName
	 *            接口名称
	 * @param obj
	 *            接收到的参数
	 * @param sb
	 *            保存数据的stringbuffer
	 * @param spaceStr
	 *            格式 编码
	 */
	public static void createLog(final String intfName, final Object obj, final StringBuffer sb, final String spaceStr) {
		// Any Throwable, including a missing getter or a failed cast, lands in the empty catch
		// below and stops the remaining fields silently.
		try {
			final Class cla = obj.getClass(); //得到接收的类
			final Field[] filed = cla.getDeclaredFields(); // 除了父类以外的所有字段
			if ((filed != null) && (filed.length > 0)) {
				for (final Field fd : filed) {
					String fieldName = fd.getName(); //得到字段名称
					// The getter name is "get" plus the field name with its first letter
					// upper-cased, so docDate maps to getDocDate; getMethod finds only public
					// methods.
					if ((fieldName == null) || !fieldName.equals("serialVersionUID")) {
						// 每个字段的get方法
						final String firstLetter = fieldName.substring(0, 1).toUpperCase();
						final String getMethodName = "get" + firstLetter + fieldName.substring(1);
						final Method getMethod = cla.getMethod(getMethodName);
						final Object value = getMethod.invoke(obj);
						if (value == null) {
							sb.append(System.getProperty("line.separator"));
							sb.append(spaceStr + "<" + fieldName + "></" + fieldName + "> ");
						} else if ((value instanceof String) || (value instanceof BigDecimal)) {
							sb.append(System.getProperty("line.separator"));
							sb.append(spaceStr + "<" + fieldName + ">" + value.toString() + "</" + fieldName + "> ");
						} else {
							//实体类
							if (Arrays.asList((Object[]) value).size() > 0) {
								final List item = Arrays.asList((Object[]) value);
								for (int j = 0; j < item.size(); j++) {
									sb.append(System.getProperty("line.separator"));
									sb.append(spaceStr + "<" + fieldName + ">");
									// Nested elements get the prefix doubled, so indentation goes
									// 2, 4, 8 spaces at successive levels.
									createLog(intfName, item.get(j), sb, spaceStr + spaceStr);
									sb.append(System.getProperty("line.separator"));
									sb.append(spaceStr + "</" + fieldName + ">");
									sb.append(System.getProperty("line.separator"));
								}
							}
						}
					}
				}
			}
		} catch (final Throwable e) {
		}
	}

	/**
	 * 对recordSet记录进行记录，把数据转需要的数据格式
	 * 
	 * @param dirName
	 * @param intfName
	 * @param obj
	 * @throws Exception
	 */
	public static void recordSetLog(final String dirName, final String intfName, final RecordSet obj) throws Exception {
		try {
			final StringBuffer sb = new StringBuffer();
			createRecordSetLog(intfName, obj, sb, "  ");
			// Unlike log, this writes a file even for a null or empty set, and dirName picks the
			// folder separately from the file prefix.
			String dir = System.getProperty("user.dir") + File.separator + "log";
			dir += File.separator + dirName;
			File file = new File(dir);
			if (!file.exists() && !file.isDirectory()) {
				file.mkdirs();
			}
			file = new File(dir + File.separator + intfName + "_" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".xml");
			BufferedWriter out = new BufferedWriter(new FileWriter(file, true));
			out.append("<?xml version=\"1.0\" encoding=\"GB2312\"?>\n");
			out.append("<" + intfName + ">");
			out.write(sb.toString());
			out.append(System.getProperty("line.separator"));
			out.append("</" + intfName + ">");
			out.close();
			out = null;
			file = null;
		} catch (final Exception e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * 创建日志内容
	 * @param sb
	 * @param spaceStr
	 */
	public static void createRecordSetLog(final String intfName, final RecordSet obj, final StringBuffer sb, final String spaceStr) {
		try {
			// A null or empty set leaves sb untouched.
			if ((obj != null) && (obj.recordCount() > 0)) {
				for (int i = 0; i < obj.recordCount(); i++) {
					final Record rc = obj.getRecord(i);
					final ArrayList<RecordField> filed = rc.getFields();
					if ((filed != null) && (filed.size() > 0)) {
						sb.append(System.getProperty("line.separator"));
						// Each record is wrapped in an element named by its zero-based index, such
						// as <0>…</0>.
						sb.append(spaceStr + "<" + i + ">");
						for (final RecordField fd : filed) {
							final RecordFieldFormat rff = fd.getFormat();
							final String fieldName = rff.getName(); //得到字段名称
							// Fields whose format has a null or blank name are left out of the
							// output.
							if ((fieldName == null) || (fieldName.trim().length() == 0)) {
								continue;
							}
							final Object value = fd.getAsObject();
							if (value == null) {
								sb.append(System.getProperty("line.separator"));
								sb.append(spaceStr + spaceStr + "<" + fieldName + "></" + fieldName + "> ");
							} else {
								sb.append(System.getProperty("line.separator"));
								sb.append(spaceStr + spaceStr + "<" + fieldName + ">" + value.toString() + "</" + fieldName + "> ");
							}
						}
						sb.append(System.getProperty("line.separator"));
						sb.append(spaceStr + "</" + i + "> ");
					}
				}
			}
		} catch (final Throwable e) {
		}
	}
}
