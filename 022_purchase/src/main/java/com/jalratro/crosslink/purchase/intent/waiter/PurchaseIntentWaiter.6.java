package com.jalratro.crosslink.purchase.intent.waiter;
import com.jalratro.crosslink.purchase.intent.homeintf.PurchaseIntentHome;
import com.jalratro.crosslink.sales.intent.homeintf.SalesIntentHome;
import com.jalratro.crosslink.waiterutil.DocumentChecker;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ResolveHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.config.homeintf.SysParameterHome;
import com.jalratro.workbench.message.homeintf.SysMessageHome;
import com.jalratro.workbench.monitor.homeintf.SysAuditHome;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public class PurchaseIntentWaiter implements PurchaseIntentHome {
	private static final ResourceBundle B = 
		ResourceBundle.getBundle(PurchaseIntentWaiter.class.getPackage().
			getName() + ".Res");

	public boolean remove(Object key, VariantHolder<String> error)
		throws RemoteException {
		try {
			BigDecimal unitId =  (BigDecimal)((Object[])key)[0]; 
			String puiNum = (String)((Object[])key)[1];
			//Suspended check and set.
			NamedStatement statement = new NamedStatement(
				TxUnit.getConnection()
			);
			
			// The no-op update takes a row lock on the PUI and matches only when it is not
			// suspended, so concurrent operations on the same document serialize here; no column
			// actually changes.
			statement.prepare(
                "UPDATE PUI SET SUSPENDED = SUSPENDED "
                + "WHERE UNIT_ID = :UNIT_ID AND PUI_NUM = :PUI_NUM "
                + "AND SUSPENDED = :SUSPENDED"
			);
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("PUI_NUM", puiNum);
            statement.setString("SUSPENDED", "F");

            // Delete requires exactly one unsuspended row; zero means missing or suspended, and
            // the message reports it as not deletable.
            if (statement.executeUpdate() != 1) {
                throw new IllogicException(MessageFormat.format(
                	DataModel.getDefault().getSentence(
						"MSG_DOC_CAN_NOT_BE_DELETED"),
					DataModel.getDefault().getCaption("PUI"),
					puiNum
				));
            }
                                   
			//Load the related PSI.
			statement.prepare(
				"SELECT A.PSI_NUM, B.SLI_AUTO_GEN, B.SLI_GEN, B.RCV_WAREH_ID, " +
					"B.VENDER_ID, B.END_PSI_NUM " +
				"FROM (PUI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM))" +
				"WHERE UNIT_ID = :UNIT_ID AND PUI_NUM = :PUI_NUM"
			);
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("PUI_NUM", puiNum);
			ResultSet rs = statement.executeQuery();
			// The result of next() is not checked; the row is expected to exist because the lock
			// update above matched it.
			rs.next();
			String psiNum = rs.getString("PSI_NUM");  
			boolean sliAutoGen =  BoolStr.getBoolean(
				rs.getString("SLI_AUTO_GEN")
			);
			boolean sliGen =  BoolStr.getBoolean(
				rs.getString("SLI_GEN")
			);
			BigDecimal vendorId = rs.getBigDecimal("VENDER_ID");
			BigDecimal warehouseId = rs.getBigDecimal("RCV_WAREH_ID");
			String endPsiNum = rs.getString("END_PSI_NUM");
			rs.close();

			//Check the limition data on privilege field.
			String privilegeField = (
				(SysParameterHome)WaiterFactory.getWaiter(
					SysParameterHome.class
				)
			).getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

			SysUserPaHome userPa = (SysUserPaHome)WaiterFactory.getWaiter(
				SysUserPaHome.class
			);

			// The parameter selects which PSI attribute the user's data privilege is checked
			// against; any value other than the three named ones falls to the last branch.
			if (privilegeField.equals("VENDER")) {
				if (!userPa.validate(
					null, "PURCHASE_INTENT_DELETE", 
					vendorId, error
				)) {
					throw new Exception((String)error.value);
				}
			} 
			else if (privilegeField.equals("WAREHOUSE")) {
				if (!userPa.validate(
					null, "PURCHASE_INTENT_DELETE", 
					warehouseId, error
				)) {
					throw new Exception((String)error.value);
				}
			} 
			else if (privilegeField.equals("VENDER AND WAREHOUSE")) {
				// Both vendor and warehouse must pass; the second check runs only if the first
				// succeeds, so error holds the message of the failing one.
				if (
					!userPa.validate(
						null, "PURCHASE_INTENT_DELETE", 
						vendorId, error
					) ||
					!userPa.validate(
						null, "PURCHASE_INTENT_DELETE", 
						warehouseId, error
					)
				) {
					throw new Exception((String)error.value);
				}
			} 
			else {
				// Default rule: access is denied only when both vendor and warehouse fail, so
				// either one is enough.
				if (
					!userPa.validate(
						null, "PURCHASE_INTENT_DELETE", 
						vendorId, error
					)
					&&
					!userPa.validate(
						null, "PURCHASE_INTENT_DELETE",
						warehouseId, error
					)
				) {
					throw new Exception((String)error.value);
				}
			}

			//Reset the PUI generation flag of the related PSI.
			statement.prepare(
				"UPDATE PSI SET PUI_GEN = :PUI_GEN " +
				"WHERE PSI_NUM = :PSI_NUM AND " +
					"(PROGRESS = :PROG1 OR PROGRESS = :PROG2) AND " + 
					"CANCELLED = :CANCELLED"
			);
			statement.setString("PSI_NUM", psiNum);
			statement.setString("PROG1", "PG");
			statement.setString("PROG2", "CN");
			statement.setString("CANCELLED", "F");
			statement.setString("PUI_GEN", "F");
			if (statement.executeUpdate() != 1) {
				throw new IllogicException(MessageFormat.format(
					DataModel.getDefault().getSentence(
						"MSG_DOC_CAN_NOT_BE_DELETED"),
						DataModel.getDefault().getCaption("PUI"), puiNum
				));
			}
            
			//Delete the PUI record.
            ResolveHelper helper = new ResolveHelper();
            helper.db = TxUnit.getConnection();
            helper.table = "PUI";
            helper.removeByKey(key);

			//Delete the AUTO generated SLI documents.
			if (
				sliAutoGen && sliGen
			) {
				statement.prepare(
					"DELETE FROM SLI WHERE PSI_NUM = :PSI_NUM"
				);
				statement.setString("PSI_NUM", psiNum);
				statement.executeUpdate();
				sliGen = false;
			} 

			//Delete source data.
			if (!sliGen) {
				// Details go before the header so no PSI_DTL row is left pointing at a deleted
				// PSI.
				statement.prepare(
					"DELETE FROM PSI_DTL WHERE PSI_NUM = :PSI_NUM"
				);
				statement.setString("PSI_NUM", psiNum);
				statement.executeUpdate();
			
				statement.prepare(
					"DELETE FROM PSI WHERE PSI_NUM = :PSI_NUM"
				);
				statement.setString("PSI_NUM", psiNum);
				statement.executeUpdate();
			} 

			//Detach the end sales intent.
			if(endPsiNum!=null){
				SalesIntentHome salesIntentHome = (SalesIntentHome)WaiterFactory.getWaiter(SalesIntentHome.class);
				if(!salesIntentHome.detach(salesIntentHome.getKeyByInnerId(endPsiNum),error)) throw new Exception((String)error.value);  
			}

			//Audit.
			Object[] auditParams = new Object[] {
				WaiterFactory.getSession().getContext().getTopic("OWNER_CODE"),
				puiNum
			};
			((SysAuditHome)WaiterFactory.getWaiter(SysAuditHome.class)).audit(
				null, "PURCHASE_INTENT_DELETE", auditParams
			);
			
			statement.close();
			return true;
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean confirm(Object key, VariantHolder<Object> result,
		VariantHolder<String> error) throws RemoteException {
		try {
			BigDecimal unitId = (BigDecimal)((Object[])key)[0]; 
			String puiNum = (String)((Object[])key)[1];
      
			//Suspended check and set.
			NamedStatement statement = new NamedStatement(
				TxUnit.getConnection()
			);
			
			statement.prepare(
                "UPDATE PUI SET SUSPENDED = SUSPENDED "
                + "WHERE UNIT_ID = :UNIT_ID AND PUI_NUM = :PUI_NUM "
                + "AND SUSPENDED = :SUSPENDED"
			);
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("PUI_NUM", puiNum);
            statement.setString("SUSPENDED", "F");

            // Confirm only rejects zero matches, unlike remove, which insists on exactly one.
            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                	DataModel.getDefault().getSentence(
						"MSG_DOC_CAN_NOT_BE_CONFIRMED"),
					DataModel.getDefault().getCaption("PUI"),
					puiNum
				));
            }
      
			//Load the related PSI.
			statement.prepare(
				"SELECT A.PSI_NUM, B.BXI_ENABLED, B.VDR_INVD, B.VENDER_ID, " +
					"B.RCV_WAREH_ID, B.SLI_GEN, " +
					"B.SLI_AUTO_GEN, B.VENDEE_ID, B.TRAN_UNIT_ID " +
				"FROM (PUI A INNER JOIN PSI B ON (A.PSI_NUM = B.PSI_NUM))" +
				"WHERE UNIT_ID = :UNIT_ID AND PUI_NUM = :PUI_NUM"
			);
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("PUI_NUM", puiNum);
			ResultSet rs = statement.executeQuery();
			rs.next();
			String psiNum = rs.getString("PSI_NUM");
			boolean bxiEnabled = BoolStr.getBoolean(
				rs.getString("BXI_ENABLED")
			);
			BigDecimal vendorId = rs.getBigDecimal("VENDER_ID");
			BigDecimal warehouseId = rs.getBigDecimal("RCV_WAREH_ID");
			boolean vdrInvd = BoolStr.getBoolean(rs.getString("VDR_INVD"));
			boolean sliGen =  BoolStr.getBoolean(rs.getString("SLI_GEN"));
			boolean sliAutoGen = BoolStr.getBoolean(
				rs.getString("SLI_AUTO_GEN")
			);
			BigDecimal vendeeId = rs.getBigDecimal("VENDEE_ID");
			BigDecimal tranUnitId = rs.getBigDecimal("TRAN_UNIT_ID");	
			rs.close();	
			
			//Check the transport Unit
			if(tranUnitId != null){
				if(tranUnitId.equals(vendorId) || tranUnitId.equals(vendeeId)){
					throw new Exception(B.getString(
						"MSG_TRAN_UNIT_MUST_DIFF_FROM_VDR_AND_VDE"
					));  
				}
			}
			
			//Get configuration
	    	SysParameterHome config = (SysParameterHome)
				WaiterFactory.getWaiter(SysParameterHome.class);                                       
			String privilegeField = config.getValue(
				"PURCHASE_DATA_PRIVILEGE_FIELD"
			);
			
			//Check the limition data on privilege field.
			SysUserPaHome userPa = (SysUserPaHome)WaiterFactory.getWaiter(
				SysUserPaHome.class
			);

			if (privilegeField.equals("VENDER")) {
				if (!userPa.validate(
					null, "PURCHASE_INTENT_CONFIRM", 
					vendorId, error
				)) {
					throw new Exception((String)error.value);
				}
			} 
			else if (privilegeField.equals("WAREHOUSE")) {
				if (!userPa.validate(
					null, "PURCHASE_INTENT_CONFIRM", 
					warehouseId, error
				)) {
					throw new Exception((String)error.value);
				}
			} 
			else if (privilegeField.equals("VENDER AND WAREHOUSE")) {
				if (
					!userPa.validate(
						null, "PURCHASE_INTENT_CONFIRM", 
						vendorId, error
					) ||
					!userPa.validate(
						null, "PURCHASE_INTENT_CONFIRM", 
						warehouseId, error
					)
				) {
					throw new Exception((String)error.value);
				}
			} 
			else {
				if (
					!userPa.validate(
						null, "PURCHASE_INTENT_CONFIRM", 
						vendorId, error
					)
					&&
					!userPa.validate(
						null, "PURCHASE_INTENT_CONFIRM",
						warehouseId, error
					)
				) {
					throw new Exception((String)error.value);
				}
			}
			
			//Read the detail line options applied on confirmation.
			boolean clearZeroDetail = BoolStr.getBoolean(
				new PatternedCodeTable(config.getValue(
					"DOC_CLEAR_ZERO_DETAIL_LINE_WHEN_CONFIRMED"
				)).get(new String[] { "PUI" }, null)
			);
              		
			boolean emptyDetailCheck = BoolStr.getBoolean(
				new PatternedCodeTable(config.getValue(
					"DOC_EMPTY_DETAIL_CHECK_WHEN_CONFIRMED"
				)).get(new String[] { "PUI" }, null)
			);
			
			// Zero lines are removed before the empty check, so a document holding only
			// zero-quantity lines counts as empty when both options are on.
			if (clearZeroDetail) {
				statement.prepare(
					"DELETE FROM PSI_DTL WHERE PSI_NUM = :PSI_NUM AND QTY = 0"
				);
				statement.setString("PSI_NUM", psiNum);
				statement.executeUpdate();
				statement.prepare(
					"DELETE FROM PSI_BXI WHERE PSI_NUM = :PSI_NUM AND BOX = 0"
				);
				statement.setString("PSI_NUM", psiNum);
				statement.executeUpdate();
			}
			
			//Check Empty Detail
			if (emptyDetailCheck) {
				statement.prepare(
					"SELECT COUNT(*) AS CNT FROM PSI_DTL WHERE PSI_NUM = "
						+ ":PSI_NUM"
				);
				statement.setString("PSI_NUM", psiNum);
				ResultSet countSet = statement.executeQuery();
				// A missing count row is treated the same as a count of zero.
				if (!countSet.next() || countSet.getInt("CNT") == 0) {
					error.value = MessageFormat
						.format(
							DataModel
								.getDefault()
								.getSentence(
									"MSG_EMPTY_DOC_CAN_NOT_BE_CONFIRMED"),
							DataModel.getDefault().getCaption("PUI"),
							psiNum);
					throw new Exception((String) error.value);
				}
				countSet.close();
			}
			
			
			//Update progress to 'confirmed'.
			statement.prepare(
				"UPDATE PSI SET PROGRESS = :NEW_PROGRESS " +
				"WHERE PSI_NUM = :PSI_NUM AND PROGRESS = :PROGRESS AND " +
					"CANCELLED = :CANCELLED"
			);
			statement.setString("PSI_NUM", psiNum);
			statement.setString("PROGRESS", "PG");
			statement.setString("CANCELLED", "F");
			statement.setString("NEW_PROGRESS", "CN");
			if (statement.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(
					DataModel.getDefault().getSentence(
						"MSG_DOC_CAN_NOT_BE_CONFIRMED"),
						DataModel.getDefault().getCaption("PUI"), psiNum
				));
			}                                   			

			statement.close();
			
			//Check BXI if BXI enabled
			if (bxiEnabled) {
				DocumentChecker.checkBxiAgainstDetail(
					TxUnit.getConnection(),
					"PSI_BXI", "PSI_DTL",
					new String[] { "PSI_NUM" },
					new Object[] { psiNum },
					new String[] { "BOX" }, new String[] { "QTY" }
				);
			}
	
			// Auto generate sales intent if needed.
			if (
				vendorId != null && vdrInvd && sliAutoGen && !sliGen
			) {
				// The existing passkey state is recorded first, so the finally block revokes only
				// a passkey granted here.
				boolean hasPasskey = userPa.hasPasskey();
				try {
					userPa.grantPasskey();
					//Act as the vendor unit while confirming the sales
					//intent candidate.
					WaiterFactory.getSession().getContext().registerTopic(
						"OWNER_ID", vendorId
					);

					SalesIntentHome salesIntentHome = (SalesIntentHome)
						WaiterFactory.getWaiter(SalesIntentHome.class);;
					if (!salesIntentHome.confirmCandidate(
						psiNum,
						new VariantHolder<Object>(),
						error)) {
						throw new IllogicException((String) error.value);
					}
				} finally {
					if (!hasPasskey) {
						userPa.revokePasskey();
					}
					WaiterFactory.getSession().getContext().registerTopic(
						"OWNER_ID", unitId
					);
				}
			}			
          
			//Send confirm message			 
			((SysMessageHome)WaiterFactory.getWaiter(SysMessageHome.class)).
				broadcast(
					"PURCHASE_INTENT_CONFIRMED", 
					unitId, 
					vendorId, 
					new Object[] { puiNum },
					"UNIT_ID=" + unitId + ";PUI_NUM=" + puiNum
				);
			// A null result skips reloading the document; otherwise the return value is that of
			// get, so a failed reload reports failure after a confirm that already succeeded.
			return result == null ? true :
				((PurchaseIntentHome)WaiterFactory.getWaiter(
					PurchaseIntentHome.class
				)).get(key, result, error);
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

	public boolean redo(Object key, VariantHolder<Object> result, 
		VariantHolder<String> error) throws RemoteException {
		try {
			BigDecimal unitId =  (BigDecimal)((Object[])key)[0]; 
			String puiNum = (String)((Object[])key)[1];
                                    
			//Suspended check and set.
			NamedStatement statement = new NamedStatement(
				TxUnit.getConnection()
			);
			
			statement.prepare(
                "UPDATE PUI SET SUSPENDED = SUSPENDED "
                + "WHERE UNIT_ID = :UNIT_ID AND PUI_NUM = :PUI_NUM "
                + "AND SUSPENDED = :SUSPENDED"
			);
            statement.setBigDecimal("UNIT_ID", unitId);
            statement.setString("PUI_NUM", puiNum);
            statement.setString("SUSPENDED", "F");

            if (statement.executeUpdate() == 0) {
                throw new IllogicException(MessageFormat.format(
                	DataModel.getDefault().getSentence(
						"MSG_DOC_CAN_NOT_BE_REDONE"),
					DataModel.getDefault().getCaption("PUI"),
					puiNum
				));
            }
      	
			//Load the related PSI.
			statement.prepare(
				"SELECT A.PSI_NUM, B.BXI_ENABLED, B.VDR_INVD, B.VENDER_ID, " +
					"B.RCV_WAREH_ID, B.SLI_GEN, " +
					"B.SLI_AUTO_GEN, C.SLI_NUM " +
				" FROM ((PUI A INNER JOIN " +
					" PSI B ON (A.PSI_NUM = B.PSI_NUM))" +
				"LEFT OUTER JOIN SLI C ON (A.PSI_NUM = C.PSI_NUM))" +
				"WHERE A.UNIT_ID = :UNIT_ID AND A.PUI_NUM = :PUI_NUM"
			);
			statement.setBigDecimal("UNIT_ID", unitId);
			statement.setString("PUI_NUM", puiNum);
			ResultSet rs = statement.executeQuery();
			rs.next();
			String psiNum = rs.getString("PSI_NUM");
			BigDecimal vendorId = rs.getBigDecimal("VENDER_ID");
			BigDecimal warehouseId = rs.getBigDecimal("RCV_WAREH_ID");
			rs.close();
			
			//Check the limition data on privilege field.
			String privilegeField = (
				(SysParameterHome)WaiterFactory.getWaiter(
					SysParameterHome.class
				)
			).getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

			SysUserPaHome userPa = (SysUserPaHome)WaiterFactory.getWaiter(
				SysUserPaHome.class
			);

			if (privilegeField.equals("VENDER")) {
				if (!userPa.validate(
					null, "PURCHASE_INTENT_REDO", 
					vendorId, error
				)) {
					throw new Exception((String)error.value);
				}
			} 
			else if (privilegeField.equals("WAREHOUSE")) {
				if (!userPa.validate(
					null, "PURCHASE_INTENT_REDO", 
					warehouseId, error
				)) {
					throw new Exception((String)error.value);
				}
			} 
			else if (privilegeField.equals("VENDER AND WAREHOUSE")) {
				if (
					!userPa.validate(
						null, "PURCHASE_INTENT_REDO", 
						vendorId, error
					) ||
					!userPa.validate(
						null, "PURCHASE_INTENT_REDO", 
						warehouseId, error
					)
				) {
					throw new Exception((String)error.value);
				}
			} 
			else {
				if (
					!userPa.validate(
						null, "PURCHASE_INTENT_REDO", 
						vendorId, error
					)
					&&
					!userPa.validate(
						null, "PURCHASE_INTENT_REDO",
						warehouseId, error
					)
				) {
					throw new Exception((String)error.value);
				}
			}
			
			//Return progress to pending.
			statement.prepare(
				"UPDATE PSI SET PROGRESS = :NEW_PROGRESS " +
				"WHERE PSI_NUM = :PSI_NUM AND PROGRESS = :PROGRESS AND " +
					"CANCELLED = :CANCELLED"
			);
			statement.setString("PSI_NUM", psiNum);
			statement.setString("PROGRESS", "CN");
			statement.setString("CANCELLED", "F");
			statement.setString("NEW_PROGRESS", "PG");
			if (statement.executeUpdate() == 0) {
				throw new IllogicException(MessageFormat.format(
					DataModel.getDefault().getSentence(
						"MSG_DOC_CAN_NOT_BE_REDONE"),
						DataModel.getDefault().getCaption("PUI"), puiNum
				));
			}

			statement.close();	
          
			return result == null ? true :
				((PurchaseIntentHome)WaiterFactory.getWaiter(
					PurchaseIntentHome.class
				)).get(key, result, error);
		} catch (Exception e) {
			ExceptionFormat.format(e, error);
			TxUnit.setRollback();
			return false;
		}
	}

}
