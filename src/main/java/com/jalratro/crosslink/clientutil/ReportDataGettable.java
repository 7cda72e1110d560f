package com.jalratro.crosslink.clientutil;

/**
 * Reports data gettable.
 * 
 */
public interface ReportDataGettable {

	/**
	 * Gets report data.
	 * 
	 * @param pkValue
	 *            The PK value of report data.
	 * @return The report data.
	 * @throws Exception
	 *             Any exception occurs.
	 */
	public Object getData(Object pkValue) throws Exception;
}
