package com.jalratro.crosslink.internalbusiness.order.waiter;

import com.jalratro.crosslink.internalbusiness.config.homeintf.IrcTypeHome;
import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalReturnContractGenerateHome;
import com.jalratro.crosslink.internalbusiness.order.homeintf.InternalReturnContractHome;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.db.ProvideHelper;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.security.homeintf.SysUserPaHome;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Builds internal return contracts from selected source lines and lists the source lines still
 * open for return. A contract is one per group, grouped by IBC_NUM when GROUP_BY is "DOC",
 * otherwise by DELIV_WAREH_ID.
 */
public class InternalReturnContractGenerateWaiter implements InternalReturnContractGenerateHome {

	@Override
	public boolean generate(Object criteria_, Object source_, VariantHolder<String> result_) throws RemoteException {

		boolean _pa = true;
		SysUserPaHome _sysuserpahome_ = null;
		try {

			java.math.BigDecimal _unit_id_ = (java.math.BigDecimal) WaiterFactory.getSession().getContext()
					.getTopic("OWNER_ID");

			_sysuserpahome_ = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
			if (!_sysuserpahome_.validate(null, "INTERNAL_RETURN_CONTRACT_GENERATE", _unit_id_, result_)) {
				throw new Exception((String) result_.value);
			}

			HashMap _criteria_ = (HashMap) criteria_;
			String _bxi_enable = (String) _criteria_.get("BXI_ENABLED");
			String _group_by = (String) _criteria_.get("GROUP_BY");
			String _progress = (String) _criteria_.get("PROGRESS");
			String _irc_type = (String) _criteria_.get("IRC_TYPE");

			Record _source = null;
			RecordSet _source_ = (RecordSet) source_;
			if (_source_.recordCount() == 0) {
				return true;
			}

			InternalReturnContractHome _irhome_ = (InternalReturnContractHome) WaiterFactory
					.getWaiter(InternalReturnContractHome.class);

			IrcTypeHome _irc_type_home_ = (IrcTypeHome) WaiterFactory.getWaiter(IrcTypeHome.class);

			DeltaRecordSet[] _deltas_ = new DeltaRecordSet[] { new DeltaRecordSet(), new DeltaRecordSet(),
					new DeltaRecordSet(), new DeltaRecordSet() };
			VariantHolder _holder_1_ = new VariantHolder();
			VariantHolder _holder_ = new VariantHolder();

			_holder_.value = new TransientRecordSet[] { new TransientRecordSet(), new TransientRecordSet(),
					new TransientRecordSet(), null };
			if (!_irhome_.getStructure(_holder_, result_)) {
				throw new Exception((String) result_.value);
			}

			RecordSet _ic_ = ((RecordSet[]) _holder_.value)[0];
			RecordSet _dtl_ = ((RecordSet[]) _holder_.value)[1];
			RecordSet _dtl1_ = ((RecordSet[]) _holder_.value)[2];

			HashMap _groups_ = new HashMap();
			for (int i = 0; i < _source_.recordCount(); i++) {
				_source = _source_.getRecord(i);
				String _k_ = null;

				if (_group_by.equals("DOC")) {
					_k_ = _source.getField("IBC_NUM").getString();
				} else {
					_k_ = _source.getField("DELIV_WAREH_ID").getNumber().toString();
				}
				// Group value is "rcvWarehId;remarks", or just the unknown id with no ';' when the
				// receiving warehouse is null. Example: warehouse 1005 with remarks "urgent" gives
				// "1005;urgent".
				String _k1_ = _source.getField("RCV_WAREH_ID").isNull() ? Global.UNKNOWN_ID.toString()
						: _source.getField("RCV_WAREH_ID").getNumber().toString().concat(";")
								.concat(_source.getField("REMARKS").isNull() ? "" : _source.getField("REMARKS").getString());

				// Only the first source line of a group sets its receiving warehouse and remarks.
				// Later lines with other values do not change the contract header.
				if (!_groups_.containsKey(_k_)) {
					_groups_.put(_k_, _k1_);
				}

			}

			VariantHolder _holder_2_ = new VariantHolder();
			_holder_2_.value = new TransientRecordSet();

			if (!_irc_type_home_.get(_irc_type, _holder_2_, result_)) {
				throw new Exception((String) result_.value);
			}

			RecordSet _irt_rs = (RecordSet) _holder_2_.value;

			NamedStatement _stmt_ = null;
			RecordSet _bxi_ds = null;

			_stmt_ = new NamedStatement(TxUnit.getConnection());

			if (_bxi_enable.equals("T")) {
				_stmt_.prepare(
						"SELECT A.PROD_ID, A.PROD_CODE, A.PROD_CLS_ID, A.EDITION, A.COLOR_ID, B.EGN_STR, A.SPEC_ID, B.QTY * :BOX AS QTY FROM (PRODUCT A LEFT OUTER JOIN EGN_TBL_DTL B ON (A.SPEC_ID = B.SPEC_ID)) WHERE A.PROD_CLS_ID = :PROD_CLS_ID AND A.COLOR_ID = :COLOR_ID AND A.EDITION = :EDITION AND B.EGN_STR = :EGN_STR ORDER BY A.PROD_ID");

				_bxi_ds = new RecordSet();

			}

			// Remembers whether the session already held the passkey, so the finally block revokes
			// it only when this call was the one that granted it.
			_pa = _sysuserpahome_.hasPasskey();
			_sysuserpahome_.grantPasskey();

			String[] _columns_ = null;
			if (_group_by.equals("DOC")) {
				_columns_ = new String[] { "IBC_NUM" };
			} else {
				_columns_ = new String[] { "DELIV_WAREH_ID" };
			}

			Index _index_ = new Index(_columns_);
			_index_.build(_source_);

			HashMap _fields_ = new HashMap();
			_fields_.put("REMARKS", null);

			int _j_ = 0;
			// Each group is taken from keySet().toArray() by position, which relies on the map's
			// iteration order staying the same while the map is unchanged.
			for (int i = 0; i < _groups_.keySet().size(); i++) {
				Record _target = null;
				Record _target_1_ = null;
				Record _target_2_ = null;

				String _ibr_num_ = null;
				java.math.BigDecimal _deliv_warehid_ = null;
				String _key_ = (String) _groups_.keySet().toArray()[i];

				if (_group_by.equals("DOC")) {
					_ibr_num_ = _key_;
				} else {
					_deliv_warehid_ = new java.math.BigDecimal(_key_);
				}

				// 获取关联基础单据              
				Record[] _records_ = _index_.list(_group_by.equals("DELIV_WAREH") ? new Object[] { _deliv_warehid_ } : new Object[] { _key_ });
				// A group with no indexed lines is skipped and produces no contract.
				if (_records_ == null) {
					continue;
				}

				// 获取收货仓库与备注
				String[] _remarks = ((String) _groups_.get((Object) _key_)).split(";");

				_j_ = 0;
				while (_j_ < _records_.length) {
					_source = _records_[_j_];
					// 通过物理规格循环,获取对应的外部条码

					java.math.BigDecimal fnlprice = null;
					java.math.BigDecimal taxrate = null;
					java.math.BigDecimal mkunitprice = null;

					java.math.BigDecimal unitprice = null;
					java.math.BigDecimal discrate = null;

					// Box mode: the source line is kept in the third detail set, and it is
					// expanded into product rows through the box spec query.
					if (_bxi_enable.equals("T")) {
						_target = _dtl1_.append();

						_target.copyFrom((Record) _source, _fields_);

						_target.post();

						// 缓存IBC单据的信息
						unitprice = ((Record) _source).getField("UNIT_PRICE").getNumber();
						discrate = ((Record) _source).getField("DISC_RATE").getNumber();
						fnlprice = ((Record) _source).getField("FNL_PRICE").getNumber();
						taxrate = ((Record) _source).getField("TAX_RATE").getNumber();
						mkunitprice = ((Record) _source).getField("MK_UNIT_PRICE").getNumber();

						_stmt_.setBigDecimal("PROD_CLS_ID", ((Record) _source).getField("PROD_CLS_ID").getNumber());
						_stmt_.setBigDecimal("COLOR_ID", ((Record) _source).getField("COLOR_ID").getNumber());
						_stmt_.setString("EDITION", ((Record) _source).getField("EDITION").getString());
						_stmt_.setString("EGN_STR", ((Record) _source).getField("EGN_STR").getString());
						_stmt_.setBigDecimal("BOX", ((Record) _source).getField("BOX").getNumber());

						RecordSetHelper.loadFromResultSet(_stmt_.executeQuery(), _bxi_ds);

						// 合并同类项
						for (int m = 0; m < _bxi_ds.recordCount(); m++) {
							Record _bxi_ = _bxi_ds.getRecord(m);

							int idx = -1;
							// Merges expanded rows with the same PROD_CODE already in this
							// contract's details. Their QTY values are summed, and VAL, MKV and
							// TAX are recomputed from the current source line's prices.
							if (_dtl_.recordCount() > 0) {
								idx = _dtl_.locate(0, "PROD_CODE", _bxi_.getField("PROD_CODE").getString(), 0);

							}

							if (idx >= 0) {
								java.math.BigDecimal _ltqty = _dtl_.getRecord(idx).getField("QTY").getNumber()
										.add(_bxi_.getField("QTY").getNumber());
								_dtl_.getRecord(idx).getField("QTY").setNumber(_ltqty);
								_dtl_.getRecord(idx).getField("VAL")
										.setNumber(_source.getField("FNL_PRICE").getNumber().multiply(_ltqty));
								_dtl_.getRecord(idx).getField("MKV")
										.setNumber(_source.getField("MK_UNIT_PRICE").getNumber().multiply(_ltqty));
								// TAX is the tax held inside a tax-inclusive VAL: VAL * rate / (1
								// + rate), to 2 decimals, rounding half up. Example: VAL 113 at
								// rate 0.13 gives 13.00.
								_dtl_.getRecord(idx).getField("TAX").setNumber(_dtl_.getRecord(idx).getField("VAL")
										.getNumber().multiply(_source.getField("TAX_RATE").getNumber())
										.divide(_source.getField("TAX_RATE").getNumber().add(BigDecimal.ONE), 2,
												BigDecimal.ROUND_HALF_UP));
							} else {
								_target_1_ = _dtl_.append();
								_target_1_.copyFrom(_bxi_, _fields_);

								_target_1_.getField("UNIT_PRICE").setNumber(unitprice);
								_target_1_.getField("DISC_RATE").setNumber(discrate);
								_target_1_.getField("FNL_PRICE").setNumber(fnlprice);
								_target_1_.getField("TAX_RATE").setNumber(taxrate);
								_target_1_.getField("MK_UNIT_PRICE").setNumber(mkunitprice);

								// VAL and MKV use the prices cached from the source line, because
								// the expanded product row from the query carries no prices.
								_target_1_.getField("VAL").setNumber(
										fnlprice.multiply(_target_1_.getField("QTY").getNumber()));

								_target_1_.getField("MKV").setNumber(
										mkunitprice.multiply(_target_1_.getField("QTY").getNumber()));
								_target_1_.getField("TAX").setNumber(
										(_target_1_.getField("VAL").getNumber().multiply(taxrate)).divide(
												taxrate.add(BigDecimal.ONE), 2, BigDecimal.ROUND_HALF_UP));
								_target_1_.post();
							}
						}

					} else {
						// Plain mode copies the source line as it is and derives VAL and MKV from
						// its own QTY. Example: FNL_PRICE 50 and QTY 4 give VAL 200.
						_target_1_ = _dtl_.append();
						_target_1_.copyFrom(_source, null);

						_target_1_.getField("VAL").setNumber(
								((Record) _source).getField("FNL_PRICE").getNumber()
										.multiply(((Record) _source).getField("QTY").getNumber()));

						_target_1_.getField("MKV").setNumber(
								((Record) _source).getField("MK_UNIT_PRICE").getNumber()
										.multiply(((Record) _source).getField("QTY").getNumber()));

						_target_1_.getField("TAX").setNumber(
								_target_1_.getField("VAL").getNumber()
										.multiply(((Record) _source).getField("TAX_RATE").getNumber())
										.divide(((Record) _source).getField("TAX_RATE").getNumber().add(BigDecimal.ONE), 2,
												BigDecimal.ROUND_HALF_UP));
						_target_1_.post();
					}
					_j_++;
				}

				// Turns the unknown-id marker back into null. Otherwise the marker is parsed as
				// the receiving warehouse id.
				java.math.BigDecimal _rcv_warehid = _remarks[0].equals(Global.UNKNOWN_ID.toString()) ? null
						: new java.math.BigDecimal(_remarks[0]);

				_target_2_ = _ic_.append();
				// Header defaults come from the first record returned for IRC_TYPE. The fields set
				// below override them.
				_target_2_.copyFrom(_irt_rs.getRecord(0), null);

				_target_2_.getField("UNIT_ID").setNumber(_unit_id_);

				// In DOC mode there is no delivery warehouse key, so it stays null. An unknown-id
				// key is also stored as null.
				_target_2_.getField("DELIV_WAREH_ID").setNumber(
						_deliv_warehid_ == null || _deliv_warehid_.compareTo(Global.UNKNOWN_ID) == 0 ? null
								: _deliv_warehid_);
				_target_2_.getField("RCV_WAREH_ID").setNumber(
						_rcv_warehid == null || _rcv_warehid.compareTo(Global.UNKNOWN_ID) == 0 ? null : _rcv_warehid);

				_target_2_.getField("IRC_TYPE").setString(_irc_type);

				if (_ibr_num_ != null) {
					_target_2_.getField("IBC_NUM").setString(_ibr_num_);
				}

				_target_2_.getField("BXI_ENABLED").setString(_bxi_enable);

				if (_remarks.length > 1) {
					if (_remarks[1].length() > 0) {
						_target_2_.getField("REMARKS").setString(_remarks[1]);
					}
				}

				_target_2_.post();

				// Header and detail changes are turned into deltas, and the whole contract is
				// added in one call. _holder_1_ receives the key that confirm and check use.
				RecordSetHelper.saveToDeltaRecordSet(_ic_, _deltas_[0]);

				RecordSetHelper.saveToDeltaRecordSet(_dtl_, _deltas_[1]);
				RecordSetHelper.saveToDeltaRecordSet(_dtl1_, _deltas_[2]);

				if (!_irhome_.add(null, _deltas_, _holder_1_, null, result_)) {
					throw new Exception((String) result_.value);
				}

				if (_progress.equals("CK")) {
					if (!_irhome_.confirm(_holder_1_.value, null, result_)) {
						throw new Exception((String) result_.value);
					}

					if (!_irhome_.check(_holder_1_.value, null, result_)) {
						throw new Exception((String) result_.value);
					}
				}

				// 重置数据集及请求包
				_deltas_[0].clear();
				// The deltas and record sets are reused for every group. Clearing them keeps one
				// contract's lines out of the next contract.
				_deltas_[1].clear();
				_deltas_[2].clear();

				_ic_.clear();
				_dtl_.clear();
				_dtl1_.clear();

			}

			// 回收参数化语句
			_stmt_.close();

			return true;
		} catch (Exception e) {
			// 格式化事务异常
			ExceptionFormat.format(e, result_);

			// 事务回滚
			TxUnit.setRollback();

			// 返回错误
			return false;
		} finally {
			// Runs on both the success and the error path. The passkey is revoked only if it was
			// not held before this call.
			if (!_pa) {
				_sysuserpahome_.revokePasskey();
			}
		}

	}

	@Override
	public boolean listReturnable(Object criteria_, Object fields_, VariantHolder<Object> result_, VariantHolder<String> error_)
			throws RemoteException {
		try {
			
			NamedStatement _stmt_ = new NamedStatement(TxUnit.getConnection());
			RecordSet _target_ = (RecordSet) result_.value;

			java.math.BigDecimal _unit_id_ = (java.math.BigDecimal) WaiterFactory.getSession().getContext()
					.getTopic("OWNER_ID");

			SysUserPaHome _sysuserpahome_ = (SysUserPaHome) WaiterFactory.getWaiter(SysUserPaHome.class);
			// Permission is checked against the unknown id here, not against the owner unit used
			// by generate.
			if (!_sysuserpahome_.validate(null, "INTERNAL_RETURN_CONTRACT_GENERATE", Global.UNKNOWN_ID, error_)) {
				throw new Exception((String) error_.value);
			}

			HashMap _criteria_ = (HashMap) criteria_;

			String _group_by = (String) _criteria_.get("GROUP_BY");

			String _bxi_enable = (String) _criteria_.get("BXI_ENABLED");

			// Maps client field names to qualified columns so that filters in fields_ resolve
			// against the aliased joins.
			HashMap _map_ = new HashMap();
			_map_.put("PROD_ID", "C.PROD_ID");
			_map_.put("PROD_CODE", "D.PROD_CODE");
			_map_.put("PROD_CLS_ID", "D.PROD_CLS_ID");
			_map_.put("PROD_CLS_CODE", "E.PROD_CLS_CODE");
			_map_.put("PROD_NAME", "E.PROD_NAME");

			_map_.put("PROD_CAT_ID", "E.PROD_CAT_ID");
			_map_.put("BRAND_ID", "E.BRAND_ID");
			_map_.put("YEAR_VAL", "E.YEAR_VAL");

			_map_.put("COLOR_ID", "D.COLOR_ID");
			_map_.put("SPEC_ID", "D.SPEC_ID");
			_map_.put("EDITION", "D.EDITION");

			_map_.put("SPEC_GRP_ID", "E.SPEC_GRP_ID");
			_map_.put("DOC_DATE", "A.DOC_DATE");

			_map_.put("BXI_ENABLED", "A.BXI_ENABLED");
			_map_.put("DELIV_WAREH_ID", "A.DELIV_WAREH_ID");
			_map_.put("DELIV_WAREH_NUM", "X.UNIT_NUM");
			_map_.put("DELIV_WAREH_NAME", "Y.UNIT_NAME");
			_map_.put("IBC_NUM", "A.IBC_NUM");
			_map_.put("EGN_STR", "A.EGN_STR");
			_map_.put("SAT_ID", "A.SAT_ID");
			_map_.put("SAT_NUM", "A.SAT_NUM");

			String _where_ = "";
			String _group_ = "";
			String _having_ = "";
			String _order_ = "";
			String _limits_ = "";

			// 强制过滤本企业、状态有效的单据
			String _condition_ = "A.UNIT_ID = " + _unit_id_ + " AND A.BXI_ENABLED = '" + _bxi_enable.replace("'", "''") + "' AND A.EFFECTIVE = '" + "T" + "'";

			// 查询非表体外部条码
			if (_bxi_enable.equals("F")) {
				if (_group_by.equals("DOC")) {
					_where_ = "SELECT A.IBC_NUM, A.DOC_DATE, A.DELIV_FSCL_UNIT_ID, A.RCV_FSCL_UNIT_ID, A.DELIV_WAREH_ID, " + "X.UNIT_NUM AS DELIV_WAREH_NUM, Y.UNIT_NAME AS DELIV_WAREH_NAME, " + "A.RCV_WAREH_ID, V.UNIT_NUM AS RCV_WAREH_NUM, W.UNIT_NAME AS RCV_WAREH_NAME, C.PROD_ID, C.UNIT_PRICE, "
							+ "C.DISC_RATE, C.FNL_PRICE, C.TAX_RATE, C.MK_UNIT_PRICE, D.PROD_CODE, E.PROD_CLS_ID, E.PROD_CLS_CODE," + "E.SPEC_GRP_ID, E.PROD_NAME, D.COLOR_ID, D.EDITION, D.SPEC_ID, E.PROD_CAT_ID, E.BRAND_ID, E.YEAR_VAL, C.RCV_QTY, C.RR_QTY, " + "0 AS QTY "
							+ "FROM (((((((IBC A INNER JOIN IBC_DTL C ON (A.IBC_NUM = C.IBC_NUM)) INNER JOIN PRODUCT D ON (C.PROD_ID = D.PROD_ID)) INNER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID)) "
							+ "LEFT OUTER JOIN SYS_UNIT_OWNER X ON (A.UNIT_ID = X.OWNER_ID AND A.DELIV_WAREH_ID = X.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT Y ON (A.DELIV_WAREH_ID = Y.UNIT_ID)) "
							+ "LEFT OUTER JOIN SYS_UNIT_OWNER V ON (A.UNIT_ID = V.OWNER_ID AND A.RCV_WAREH_ID = V.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT W ON (A.RCV_WAREH_ID = W.UNIT_ID)) ";

					// DOC mode filters per line. A line is returnable only while the received
					// quantity exceeds the already returned quantity, with nulls treated as 0.
					_condition_ = _condition_ + " AND $IIF$(C.RCV_QTY IS NULL, 0, C.RCV_QTY) > $IIF$(C.RR_QTY IS NULL, 0, C.RR_QTY)";
				} else {
					// Warehouse mode aggregates across documents. Quantities are summed, and each
					// price is the minimum over the grouped lines.
					_where_ = "SELECT A.DELIV_FSCL_UNIT_ID, A.DELIV_WAREH_ID, " + "X.UNIT_NUM AS DELIV_WAREH_NUM, Y.UNIT_NAME AS DELIV_WAREH_NAME, C.PROD_ID, MIN(C.UNIT_PRICE) AS UNIT_PRICE, "
							+ "MIN(C.DISC_RATE) AS DISC_RATE, MIN(C.FNL_PRICE) AS FNL_PRICE, MIN(C.TAX_RATE) AS TAX_RATE, MIN(C.MK_UNIT_PRICE) AS MK_UNIT_PRICE, D.PROD_CODE, E.PROD_CLS_ID, E.PROD_CLS_CODE,"
							+ "E.SPEC_GRP_ID, E.PROD_NAME, D.COLOR_ID, D.EDITION, D.SPEC_ID, E.PROD_CAT_ID, E.BRAND_ID, E.YEAR_VAL, " + "SUM($IIF$(C.RCV_QTY IS NULL, 0, C.RCV_QTY)) AS RCV_QTY, "
							+ "SUM($IIF$(C.RR_QTY IS NULL, 0, C.RR_QTY)) AS RR_QTY, 0 AS QTY " + "FROM (((((IBC A INNER JOIN IBC_DTL C ON (A.IBC_NUM = C.IBC_NUM)) "
							+ "INNER JOIN SYS_UNIT_OWNER X ON (A.UNIT_ID = X.OWNER_ID AND A.DELIV_WAREH_ID = X.UNIT_ID)) INNER JOIN SYS_UNIT Y ON (A.DELIV_WAREH_ID = Y.UNIT_ID)) "
							+ "INNER JOIN PRODUCT D ON (C.PROD_ID = D.PROD_ID)) INNER JOIN PROD_CLS E ON (D.PROD_CLS_ID = E.PROD_CLS_ID)) ";

					// The returnable test is applied to the sums through HAVING, because
					// quantities are aggregated per group here.
					_having_ = "SUM($IIF$(C.RCV_QTY IS NULL, 0, C.RCV_QTY)) > SUM($IIF$(C.RR_QTY IS NULL, 0, C.RR_QTY))";

					_group_ = "A.DELIV_FSCL_UNIT_ID, A.DELIV_WAREH_ID, " + "X.UNIT_NUM, Y.UNIT_NAME, C.PROD_ID, D.PROD_CODE, E.PROD_CLS_ID, E.PROD_CLS_CODE, " + "E.SPEC_GRP_ID, E.PROD_NAME, D.COLOR_ID, D.EDITION, D.SPEC_ID, E.PROD_CAT_ID, E.BRAND_ID, E.YEAR_VAL";
				}
			}

			// 查询表体外部条码
			else {

				if (_group_by.equals("DOC")) {
					// Box rows take prices from IBC_DTL, maximised per document and product class.
					// The unit id joined as G is the part of EGN_STR after '@', and there is none
					// when EGN_STR has no '@'.
					_where_ = "SELECT A.IBC_NUM, A.DOC_DATE, A.DELIV_FSCL_UNIT_ID, A.RCV_FSCL_UNIT_ID, A.DELIV_WAREH_ID," + " X.UNIT_NUM AS DELIV_WAREH_NUM, Y.UNIT_NAME AS DELIV_WAREH_NAME, A.RCV_WAREH_ID, V.UNIT_NUM AS RCV_WAREH_NUM, W.UNIT_NAME AS RCV_WAREH_NAME,"
							+ " C.PROD_CLS_ID, E.PROD_CLS_CODE, E.PROD_NAME, E.SPEC_GRP_ID, E.QTY_DIGIT, E.PROD_CAT_ID, E.BRAND_ID, E.YEAR_VAL, C.COLOR_ID, C.EDITION, C.EGN_STR, C.SAT_ID, S.SAT_NUM, C.UNIT_QTY, C.REQD_DATE, "
							+ "0 AS BOX, $IIF$(C.RCV_BOX IS NULL, 0, C.RCV_BOX) AS RCV_BOX, $IIF$(C.RR_BOX IS NULL, 0, C.RR_BOX) AS RR_BOX, G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, D.UNIT_PRICE, "
							+ "D.DISC_RATE, D.FNL_PRICE, D.TAX_RATE, D.MK_UNIT_PRICE FROM (((((((((IBC A INNER JOIN IBC_BXI C ON (A.IBC_NUM = C.IBC_NUM)) INNER JOIN PROD_CLS E ON (C.PROD_CLS_ID = E.PROD_CLS_ID)) "
							+ "LEFT OUTER JOIN SYS_UNIT_OWNER X ON (A.UNIT_ID = X.OWNER_ID AND A.DELIV_WAREH_ID = X.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT Y ON (A.DELIV_WAREH_ID = Y.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT_OWNER V "
							+ "ON (A.UNIT_ID = V.OWNER_ID AND A.RCV_WAREH_ID = V.UNIT_ID)) LEFT OUTER JOIN SYS_UNIT W ON (A.RCV_WAREH_ID = W.UNIT_ID)) LEFT OUTER JOIN "
							+ "(SELECT A.IBC_NUM, C.PROD_CLS_ID, MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) AS DISC_RATE, MAX(A.FNL_PRICE) AS FNL_PRICE, "
							+ "MAX(A.TAX_RATE) AS TAX_RATE, MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE FROM IBC_DTL A INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID) GROUP BY A.IBC_NUM, C.PROD_CLS_ID) D " + "ON (C.IBC_NUM = D.IBC_NUM AND C.PROD_CLS_ID = D.PROD_CLS_ID)) LEFT OUTER JOIN SAT S ON (C.SAT_ID = S.SAT_ID)) "
							+ "LEFT OUTER JOIN SYS_UNIT G ON (G.UNIT_ID = $IIF$($POS$(C.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(C.EGN_STR, $POS$(C.EGN_STR, '@') + 1, $STRLEN$(C.EGN_STR))), NULL))) ";

					// In box mode the returnable test compares boxes received with boxes already
					// returned.
					_condition_ = _condition_ + " AND $IIF$(C.RCV_BOX IS NULL, 0, C.RCV_BOX) > $IIF$(C.RR_BOX IS NULL, 0, C.RR_BOX)";

				} else {

					_where_ = "SELECT A.DELIV_FSCL_UNIT_ID, A.DELIV_WAREH_ID, X.UNIT_NUM AS DELIV_WAREH_NUM, Y.UNIT_NAME AS DELIV_WAREH_NAME, C.PROD_CLS_ID, E.PROD_CLS_CODE, E.PROD_NAME, E.SPEC_GRP_ID, E.QTY_DIGIT, E.PROD_CAT_ID, E.BRAND_ID, E.YEAR_VAL,"
							+ " C.COLOR_ID, C.EDITION, C.EGN_STR, C.SAT_ID, S.SAT_NUM, C.UNIT_QTY, C.REQD_DATE, 0 AS BOX, SUM($IIF$(C.RCV_BOX IS NULL, 0, C.RCV_BOX)) AS RCV_BOX, SUM($IIF$(C.RR_BOX IS NULL, 0, C.RR_BOX)) AS RR_BOX, "
							+ "G.UNIT_CODE AS BXI_UNIT_CODE, G.UNIT_NAME AS BXI_UNIT_NAME, MIN(D.UNIT_PRICE) AS UNIT_PRICE, MIN(D.DISC_RATE) AS DISC_RATE, MIN(D.FNL_PRICE) AS FNL_PRICE,"
							+ " MIN(D.TAX_RATE) AS TAX_RATE, MIN(D.MK_UNIT_PRICE) AS MK_UNIT_PRICE FROM (((((((IBC A INNER JOIN IBC_BXI C ON (A.IBC_NUM = C.IBC_NUM)) "
							+ "INNER JOIN SYS_UNIT_OWNER X ON (A.UNIT_ID = X.OWNER_ID AND A.DELIV_WAREH_ID = X.UNIT_ID)) INNER JOIN SYS_UNIT Y ON (A.DELIV_WAREH_ID = Y.UNIT_ID)) INNER JOIN PROD_CLS E ON (C.PROD_CLS_ID = E.PROD_CLS_ID)) "
							+ "LEFT OUTER JOIN (SELECT A.IBC_NUM, C.PROD_CLS_ID, MAX(A.UNIT_PRICE) AS UNIT_PRICE, MAX(A.DISC_RATE) AS DISC_RATE, MAX(A.FNL_PRICE) AS FNL_PRICE, MAX(A.TAX_RATE) AS TAX_RATE, "
							+ "MAX(A.MK_UNIT_PRICE) AS MK_UNIT_PRICE FROM IBC_DTL A INNER JOIN PRODUCT C ON (A.PROD_ID = C.PROD_ID) GROUP BY A.IBC_NUM, C.PROD_CLS_ID) D ON "
							+ "(C.IBC_NUM = D.IBC_NUM AND C.PROD_CLS_ID = D.PROD_CLS_ID)) LEFT OUTER JOIN SAT S ON (C.SAT_ID = S.SAT_ID)) LEFT OUTER JOIN SYS_UNIT G ON "
							+ "(G.UNIT_ID = $IIF$($POS$(C.EGN_STR, '@') >= 1, $STRTONUMBER$($SUBSTR$(C.EGN_STR, $POS$(C.EGN_STR, '@') + 1, $STRLEN$(C.EGN_STR))), NULL))) ";

					_having_ = "SUM($IIF$(C.RCV_BOX IS NULL, 0, C.RCV_BOX)) > SUM($IIF$(C.RR_BOX IS NULL, 0, C.RR_BOX))";

					_group_ = "A.DELIV_FSCL_UNIT_ID, A.DELIV_WAREH_ID, X.UNIT_NUM, Y.UNIT_NAME, C.PROD_CLS_ID, E.PROD_CLS_CODE, E.PROD_NAME, E.SPEC_GRP_ID, E.QTY_DIGIT, E.PROD_CAT_ID, E.BRAND_ID, E.YEAR_VAL,"
							+ " C.COLOR_ID, C.EDITION, C.EGN_STR, C.SAT_ID, S.SAT_NUM, C.UNIT_QTY, C.REQD_DATE, G.UNIT_CODE, G.UNIT_NAME";

				}
			}

			// All parts, including empty ones, are passed so ProvideHelper can add the client
			// filters from fields_ to the fixed condition.
			ProvideHelper.composeSql(_stmt_, _where_, _condition_, _group_, _having_, _order_, _limits_, fields_, _map_);

			RecordSetHelper.loadFromResultSet(_stmt_.executeQuery(), _target_);

			// 回收参数化语句
			_stmt_.close();

		} catch (Exception e) {
			// 格式化事务异常
			ExceptionFormat.format(e, error_);

			// 返回错误
			return false;
		}
		return true;
	}

}
