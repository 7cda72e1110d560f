/*
 * Sets up report building for object types: this subclass installs itself as the default instance,
 * then supplies a default data builder and a default list-file getter, both driven by key/value
 * definitions loaded from a ".def" resource. The data builder fetches one or more record sets for
 * a key, chooses master and detail sets by index, adds description columns filled from code
 * tables, and returns parameters built from the master's first record together with the detail
 * set. All settings are read at call time through getProperty, so they are only populated once the
 * second static block has finished loading the definitions.
 */
package com.jalratro.crosslink.clientutil;

import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientutil.Report;
import com.jalratro.workbench.clientutil.ReportDataBuildable;
import com.jalratro.workbench.clientutil.ReportListFileGettable;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

/**
 * Report builder.
 * 
 */
public class ReportBuilder extends
		com.jalratro.workbench.clientutil.ReportBuilder {

	/**
	 * Holds keys of the form "objectType.subType.propName"; either part may be left empty to act
	 * as a wildcard.
	 */
	protected static Properties definition = new Properties();

	static {
		defaultInstance = new com.jalratro.crosslink.clientutil.ReportBuilder();
	}

	/**
	 * Tries four keys from most to least specific, treating blank values as missing. For example,
	 * ("ORD", "A", "listFile") tries "ORD.A.listFile", then "ORD..listFile", ".A.listFile" and
	 * "..listFile". A null subType is concatenated as the text "null", so the first key becomes
	 * "ORD.null.listFile".
	 */
	public static String getProperty(String objectType, String subType,
			String propName) {
		String result = definition.getProperty(objectType + "." + subType + "."
				+ propName);
		if (result == null || result.trim().length() == 0)
			result = definition.getProperty(objectType + ".." + propName);
		if (result == null || result.trim().length() == 0)
			result = definition.getProperty("." + subType + "." + propName);
		if (result == null || result.trim().length() == 0)
			result = definition.getProperty(".." + propName);

		return result;
	}

	static {
		defaultDataBuilder = new ReportDataBuildable() {

			public void buildData(String objectType, Object pkValue,
					String subType, VariantHolder<HashMap<String, Object>> params,
					VariantHolder<RecordSet> detail) throws Exception {
				Object reportData = null;
				// Document types come from DocHelper; any other type needs a "getterClass" entry
				// naming a ReportDataGettable implementation, which is created with its no-arg
				// constructor on every call.
				if (DocHelper.isDocType(objectType)) {
					reportData = DocHelper.get(objectType, pkValue);
				} else {
					String className = getProperty(objectType, null,
							"getterClass");
					if (className == null || className.length() == 0) {
						throw new Exception(
								"Unknown object type when building report data: "
										+ objectType);
					}
					reportData = ((ReportDataGettable) Class
							.forName(className).newInstance())
							.getData(pkValue);
				}

				RecordSet[] reportRecordSets;
				// A getter may return either a RecordSet array or a single RecordSet, which is
				// wrapped so later code can index both cases the same way.
				if (reportData.getClass().isArray()) {
					reportRecordSets = (RecordSet[]) reportData;
				} else {
					reportRecordSets = new RecordSet[] { (RecordSet) reportData };
				}

				// With an empty subType, the first lookup key becomes "objectType..propName",
				// which is the same as the second fallback key.
				if (subType == null)
					subType = "";

				HashSet<Integer> neededRecordSets = new HashSet<Integer>();

				String masterIndexStr = getProperty(objectType, subType,
						"masterIndex");
				// Defaults are master 0 and detail 1, and unparseable text keeps the default. An
				// index outside the array becomes -1, meaning none; with only one record set,
				// detail 1 becomes -1, so detail.value ends up null.
				int masterIndex = 0;
				if (masterIndexStr != null && masterIndexStr.trim().length() > 0) {
					try {
						masterIndex = Integer.parseInt(masterIndexStr);
					} catch (NumberFormatException e) {
					}
				}
				if (masterIndex >= 0 && masterIndex < reportRecordSets.length) {
					neededRecordSets.add(masterIndex);
				} else {
					masterIndex = -1;
				}

				String detailIndexStr = getProperty(objectType, subType,
						"detailIndex");
				int detailIndex = 1;
				if (detailIndexStr != null
						&& detailIndexStr.trim().length() > 0) {
					try {
						detailIndex = Integer.parseInt(detailIndexStr);
					} catch (NumberFormatException e) {
					}
				}
				if (detailIndex >= 0 && detailIndex < reportRecordSets.length) {
					neededRecordSets.add(detailIndex);
				} else {
					detailIndex = -1;
				}

				HashMap<String, Integer> additionalParameters = new HashMap<String, Integer>();
				String additionalParametersStr = getProperty(objectType,
						subType, "additionalParameters");
				// The expected format is "FIELD:@2;OTHER:@0". Each entry with a valid index only
				// adds that record set to the set of sets needing lookup processing.
				if (additionalParametersStr != null
						&& additionalParametersStr.trim().length() > 0) {
					for (String entry : additionalParametersStr.split(";")) {
						String[] a = entry.split(":");
						if (a.length < 2)
							continue;
						String fieldName = a[0].trim();
						String rs = a[1].trim();
						if (fieldName.length() == 0 || !rs.startsWith("@"))
							continue;
						int i = -1;
						try {
							i = Integer.parseInt(rs.substring(1));
						} catch (NumberFormatException e) {
						}
						if (i >= 0 && i < reportRecordSets.length) {
							additionalParameters.put(fieldName, i);
							neededRecordSets.add(i);
						}
					}
				}

				Integer[] recordSetIndexes = neededRecordSets
						.toArray(new Integer[0]);
				// The list is reused for each needed record set and cleared at the start of each
				// pass.
				List<String[]> lookups = new ArrayList<String[]>();
				for (Integer index : recordSetIndexes) {
					String lookupsStr = getProperty(objectType, subType,
							"lookups." + index);
					lookups.clear();
					if (lookupsStr != null && lookupsStr.trim().length() > 0) {
						// Each entry has one of three forms: "FIELD", "DESC:FIELD" or
						// "DESC:FIELD@TABLE". A missing DESC defaults to FIELD + "_DESC", and a
						// missing TABLE defaults to the field name.
						for (String entry : lookupsStr.split(";")) {
							String fieldName = "";
							String descName = "";
							String codeTable = "";
							String[] a = entry.split(":");
							if (a.length < 2) {
								fieldName = entry;
							} else {
								descName = a[0].trim();
								String[] parts = a[1].split("@");
								if (parts.length < 2) {
									fieldName = a[1];
								} else {
									fieldName = parts[0].trim();
									codeTable = parts[1].trim();
								}
							}
							if (fieldName.length() == 0)
								continue;

							int pos;
							// Replaces every "$DOC_TYPE$" in the table name with objectType, so
							// "$DOC_TYPE$_STATUS" becomes "ORD_STATUS" for type "ORD".
							while ((pos = codeTable.indexOf("$DOC_TYPE$")) >= 0) {
								codeTable = codeTable.substring(0, pos)
										+ objectType
										+ codeTable.substring(pos
												+ "$DOC_TYPE$".length());
							}

							// A leading "%" matches by suffix: "%_CODE" matches "STATUS_CODE" and
							// yields the description field "STATUS_CODE_DESC". A lookup is skipped
							// when its description field already exists.
							if (fieldName.startsWith("%")) {
								for (int i = 0; i < reportRecordSets[index]
										.getFormat().fieldCount(); i++) {
									String ffName = reportRecordSets[index]
											.getFormat().getFields().get(i)
											.getName();
									if (ffName.endsWith(fieldName.substring(1))) {
										String lookupDescName = descName;
										if (lookupDescName.length() == 0)
											lookupDescName = ffName + "_DESC";
										if (reportRecordSets[index].getFormat()
												.getField(lookupDescName) == null) {
											lookups.add(new String[] {
													lookupDescName,
													ffName,
													codeTable.length() == 0 ? ffName
															: codeTable });
										}
									}
								}
							} else {
								if (descName.length() == 0)
									descName = fieldName + "_DESC";
								// A named field is only looked up if it exists in the format and
								// its description column does not.
								if (reportRecordSets[index].getFormat()
										.getField(fieldName) != null
										&& reportRecordSets[index].getFormat()
												.getField(descName) == null) {
									if (codeTable.length() == 0)
										codeTable = fieldName;
									lookups.add(new String[] { descName,
											fieldName, codeTable });
								}
							}
						}
					}
					if (lookups.size() > 0) {
						// The original format is cloned and one text column is appended per
						// lookup. Rows are then copied into a new record set, with trace turned
						// off while it is filled and turned back on afterwards.
						RecordFormat newRecordFormat = (RecordFormat) reportRecordSets[index]
								.getFormat().clone();
						for (int i = 0; i < lookups.size(); i++) {
							String[] a = lookups.get(i);
							String descName = a[0];
							newRecordFormat.appendField(new RecordFieldFormat(
									descName, descName, 22, 50, 0));
						}
						RecordSet newRecordSet = new RecordSet(newRecordFormat);
						newRecordSet.setTrace(false);
						RecordSetHelper.loadFromRecordSet(newRecordSet,
								reportRecordSets[index.intValue()]);

						for (int i = 0; i < lookups.size(); i++) {
							String[] a = lookups.get(i);
							String descName = a[0];
							String fieldName = a[1];
							String codeTable = a[2];
							// Each row's field value is matched against the table's CODE column,
							// and the matching DESCRIPTION is copied in. A missing or empty table,
							// or an unmatched code, leaves the description column as it was after
							// loading.
							RecordSet cts = CodeTable.defaultCodeTable
									.getRecordSet(codeTable);
							if (cts == null || cts.recordCount() == 0)
								continue;
							for (int j = 0; j < newRecordSet.recordCount(); j++) {
								int k = cts.locate(0, "CODE",
										newRecordSet.getRecord(j)
												.getField(fieldName)
												.getAsObject(), 0);
								if (k >= 0)
									newRecordSet.getRecord(j)
											.getField(descName)
											.setString(
													cts.getRecord(k)
															.getField(
																	"DESCRIPTION")
															.getString());
							}
						}

						newRecordSet.setTrace(true);
						// The enriched set replaces the original in the array, so the master and
						// detail selected below see the new columns.
						reportRecordSets[index.intValue()] = newRecordSet;
					}
				}

				RecordSet master = null;
				RecordSet d = null;
				if (masterIndex >= 0)
					master = reportRecordSets[masterIndex];
				if (detailIndex >= 0)
					d = reportRecordSets[detailIndex];
				// Without a master, the parameters are an empty map.
				params.value = master != null ? Report
						.buildParametersFromRecord(master.getRecord(0), null)
						: new HashMap<String, Object>();
				detail.value = d;
			}

		};
		defaultListFileGetter = new ReportListFileGettable() {

			// Document types use DocHelper's list file; any other type needs a "listFile"
			// definition, looked up with a null subType.
			public String getListFile(String objectType) throws Exception {
				if (DocHelper.isDocType(objectType)) {
					return DocHelper.getReportListFile(objectType);
				}
				String result = getProperty(objectType, null, "listFile");
				if (result == null || result.length() == 0) {
					throw new Exception(
							"Unknown object type when getting report list file: "
									+ objectType);
				}
				return result;
			}

		};
		// Reads the ".def" resource next to this class, e.g.
		// "com/jalratro/crosslink/clientutil/ReportBuilder.def". A missing file leaves the
		// definitions empty, and load errors are only printed.
		try {
			InputStream in = ReportBuilder.class
					.getClassLoader()
					.getResourceAsStream(
							(com.jalratro.crosslink.clientutil.ReportBuilder.class
									.getPackage().getName() + ".").replace('.',
									'/')
									+ com.jalratro.crosslink.clientutil.ReportBuilder.class
											.getSimpleName() + ".def");
			if (in != null) {
				definition.load(in);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
