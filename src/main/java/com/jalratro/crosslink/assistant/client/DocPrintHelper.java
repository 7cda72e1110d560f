/*
 * Caches the server's per-document-type print settings and uses them to check print privileges and
 * to register prints through remote DocPrintRegister stubs. load fills the cache with
 * DocPrintControl.list and, on every call, installs a Report print-count getter. register loads on
 * demand and checks each distinct doc type. It then registers the whole batch only when some type
 * needs logging or reprint control. clear drops the cache so that the next use reloads it.
 */
package com.jalratro.crosslink.assistant.client;

import com.jalratro.crosslink.assistant.intf.DocPrintRegister;
import com.jalratro.crosslink.config.intf.DocPrintControl;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientutil.BufferPool;
import com.jalratro.workbench.clientutil.Report;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;

import java.math.BigDecimal;
import java.util.ArrayList;

public class DocPrintHelper {
	private static RecordSet cachedRecords = null;
	
	static {
		// The clear method is registered by name with BufferPool so that the pool can drop this
		// cache.
		BufferPool.register(DocPrintHelper.class, "clear");
	}
	
	public static synchronized void load() {
		if (cachedRecords == null) {
			RMIProxy rmiProxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
			DocPrintControl docPrintControl = rmiProxy.newStub(DocPrintControl.class);
			VariantHolder recordSetHolder = new VariantHolder();
			recordSetHolder.value = new TransientRecordSet();
			VariantHolder messageHolder = new VariantHolder();
			
			try {
				// A false result is turned into an exception that carries the server's message and
				// is then rethrown unchecked.
				if (!docPrintControl.list(null, recordSetHolder, messageHolder))
					throw new Exception((String) messageHolder.value);
			} catch (Exception exception) {
		    	throw new RuntimeException(exception.getMessage());
		    }
			
			cachedRecords = (RecordSet)recordSetHolder.value;
		}
		
		// The getter is replaced even when the cache is already loaded.
		Report.defaultPrintTimesGetter = new Report.PrintTimesGetter() {
			public int get(Object key) {
				RMIProxy rmiProxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
				DocPrintRegister docPrintRegister = rmiProxy.newStub(DocPrintRegister.class);
				
				String docType = null;
				BigDecimal ownerID = Global.GLOBAL_ID;
				String docNumber = null;
				// Keys are {type, number} with the global owner or {type, owner, number}; any
				// other key is queried with a null type and number.
				if (key.getClass().isArray()) {
					Object[] objects = (Object[]) key;
					if (objects.length == 2) {
						docType = objects[0].toString();
						ownerID = Global.GLOBAL_ID;
						docNumber = objects[1].toString();
					} else if (objects.length == 3) {
						docType = objects[0].toString();
						ownerID = objects[1] instanceof BigDecimal ? (BigDecimal)objects[1] : Global.GLOBAL_ID;
						docNumber = objects[2].toString();
					}
				}
				
				try {
					return docPrintRegister.getPrintTimes(docType, ownerID, docNumber);
				} catch (RemoteException exception) {
					// A remote failure is reported as zero prints.
					return 0;
				}
			}
		};
	}
	
	public static synchronized void clear() {
		cachedRecords = null;
	}
	
	public static boolean register(String docType, BigDecimal ownerID, String docNumber, VariantHolder<String> message) {
		return register(new String[]{docType}, new BigDecimal[]{ownerID}, new String[]{docNumber}, message);
	}
	
	public static boolean register(String[] docTypes, BigDecimal[] ownerIDs, String[] docNumbers, VariantHolder<String> message) {
		if (cachedRecords == null)
			load();
		
		ArrayList<String> types = new ArrayList<String>();
		
		// The list keeps the first occurrence of each type, so {"A","A","B"} is checked as A then
		// B.
		for (int i = 0; i < docTypes.length; i++)
			if (types.indexOf(docTypes[i]) < 0)
				types.add(docTypes[i]);
		
		boolean needRegister = false;
		
		for (int i = 0; i < types.size(); i++) {
			boolean logEnabled = false;
			boolean privCtrl = false;
			String privID = null;
			boolean rpnPrivCtrl = false;
			// A type with no settings row leaves every flag false, so it is neither checked nor
			// registered.
			int rowNum = cachedRecords.locate(0, "DOC_TYPE", types.get(i), 0);
			if (rowNum >= 0) {
				logEnabled = BoolStr.getBoolean(cachedRecords.getRecord(rowNum).getField("PRN_LOG_ENABLED").getString());
				privCtrl = BoolStr.getBoolean(cachedRecords.getRecord(rowNum).getField("PRN_PRIV_CTRL").getString());
				privID = cachedRecords.getRecord(rowNum).getField("PRN_PRIV_ID").getString();
				rpnPrivCtrl = BoolStr.getBoolean(cachedRecords.getRecord(rowNum).getField("RPN_PRIV_CTRL").getString());
			}

			// The first type whose privilege check fails stops everything; nothing is registered.
			if (privCtrl && privID.length() > 0 && !SysUserPaHelper.validate(null, privID, Global.UNKNOWN_ID, message))
				return false;
			
			if (logEnabled || rpnPrivCtrl)
				needRegister = true;
		}
		
		// One remote call registers all entries, including duplicates and types that don't need
		// it.
		if (needRegister) {
			RMIProxy rmiProxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
			DocPrintRegister docPrintRegister = rmiProxy.newStub(DocPrintRegister.class);
			try {
				if (docPrintRegister.register(docTypes, ownerIDs, docNumbers, message))
					return true;
				else
					return false;
			} catch (RemoteException exception) {
				// The remote error text is placed in message so the caller can show it.
				message.value = exception.getMessage();
				return false;
			}
		} else
			return true;
	}

}
