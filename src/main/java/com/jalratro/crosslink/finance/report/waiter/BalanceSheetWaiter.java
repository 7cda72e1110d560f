/*
 * Builds a balance sheet for the session's owning unit as of a given date, all within the single
 * report method. It looks for the previous closed period to use as a base and sums effective
 * voucher lines since that period's end on top of its ledger closing balances. It then lays out
 * rows from the BAL_SHT_CFG table and evaluates each row's formula for the asset and liability
 * sides. Results go into the caller's RecordSet in result, or into a new TransientRecordSet. Any
 * failure becomes a message in error and a false return.
 */
package com.jalratro.crosslink.finance.report.waiter;

import com.jalratro.crosslink.finance.config.homeintf.FiscalPeriodHome;
import com.jalratro.crosslink.finance.document.homeintf.AccountBookHome;
import com.jalratro.crosslink.finance.report.homeintf.BalanceSheetHome;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.db.NamedStatement;
import com.jalratro.econnect.plant.TxUnit;
import com.jalratro.econnect.plant.WaiterFactory;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.TokenParser;
import com.jalratro.workbench.waiterutil.AttributeJudger;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

/**
 * There are no fields; all working state lives in locals of report.
 */
public class BalanceSheetWaiter implements BalanceSheetHome {
    /**
     * Constructor.
     */
    public BalanceSheetWaiter() {
    }

    /**
     * Expects param to be a HashMap holding a Date under TO_DATE, and result.value to be null or a
     * RecordSet to refill. A false return from any waiter called here is turned into an exception,
     * so every failure ends in the catch block, which fills error and returns false.
     */
    public boolean report(Object param, VariantHolder<Object> result,
                          VariantHolder<String> error) throws RemoteException {
        try {
            AttributeJudger.checkEnabled("FINANCE.GENERAL-LEDGER");
            // A null here is allowed; a fresh TransientRecordSet is created further down and
            // handed back through result.
            RecordSet _bal_sht = (RecordSet)result.value;
            Date _to_date = (Date)((HashMap)param).get("TO_DATE");
            // The unit comes from the session context, not from param, so the report always covers
            // the caller's own unit.
            BigDecimal _unit_id =
                    (BigDecimal)WaiterFactory.getSession().getContext().
                    getTopic("OWNER_ID");
            AccountBookHome _ab_home =
                    WaiterFactory.
                    getWaiter(AccountBookHome.class);
            VariantHolder _periodH = new VariantHolder();
            // Only the fiscal year from this lookup is used; the second holder is discarded and
            // the period number is pinned to 1 below.
            if (!_ab_home.getPeriodByDate(_unit_id, _to_date, _periodH,
                                          new VariantHolder(), error))
                throw new Exception(error.value);
            // 获取期间年份及编号
            BigDecimal _fscl_year = (BigDecimal)_periodH.value;
            BigDecimal _fscl_perd = BigDecimal.ONE;
            VariantHolder _recsetsH = new VariantHolder();
            // Only element 0 of the array is created and read here; after get it holds the account
            // book record for the unit.
            _recsetsH.value = new RecordSet[3];
            ((RecordSet[])_recsetsH.value)[0] = new RecordSet();
            if (!_ab_home.get(_unit_id, _recsetsH, error))
                throw new Exception(error.value);
            // 检查当前期间是否为初始开账期间
            RecordSet _ab = ((RecordSet[])_recsetsH.value)[0];
            // Assumes the account book set holds at least one record.
            BigDecimal _init_fscl_year =
                    _ab.getRecord(0).getField("INIT_FSCL_YEAR").getNumber();
            BigDecimal _init_fscl_perd =
                    _ab.getRecord(0).getField("INIT_FSCL_PERD").getNumber();
            String _ab_type =
                    _ab.getRecord(0).getField("AB_TYPE").getString();
            BigDecimal _base_fscl_year = null;
            BigDecimal _base_fscl_perd = null;
            Date _from_date = null;
            // Periods are compared as year*100+period. Initial period 2023/3 gives 202303, which
            // is below 202401 for year 2024, so a base period is used. If the books opened in
            // period 1 of the report year (202401 vs 202401), there is no base and balances come
            // from all vouchers up to TO_DATE.
            if (_init_fscl_year.intValue() * 100 + _init_fscl_perd.intValue() <
                _fscl_year.intValue() * 100 + _fscl_perd.intValue()) {
                // 如果不是初始开账期间，则需获取上一期间的会计年份、会计期间，并获取上一期间的结账日期
                VariantHolder _prev_fscl_yearH = new VariantHolder();
                VariantHolder _prev_fscl_perdH = new VariantHolder();
                // The previous period is requested by unit only, not by _to_date; its closing date
                // becomes the exclusive start of the voucher date range below.
                if (! (_ab_home.getPreviousPeriod(_unit_id, _prev_fscl_yearH, _prev_fscl_perdH,
                                                  error)))
                    throw new Exception(error.value);
                _base_fscl_year = (BigDecimal)_prev_fscl_yearH.value;
                _base_fscl_perd = (BigDecimal)_prev_fscl_perdH.value;
                FiscalPeriodHome _fiscal_period_home =
                        WaiterFactory.getWaiter(FiscalPeriodHome.
                        class);
                // The holder is reused with a single RecordSet for the fiscal period lookup, keyed
                // by base year and period.
                _recsetsH.value = new RecordSet();
                if (!_fiscal_period_home.get(new Object[]{_base_fscl_year, _base_fscl_perd},
                                             _recsetsH, error))
                    throw new Exception(error.value);
                _from_date = ((RecordSet)_recsetsH.value).getRecord(0).getField(
                        "TO_DATE").getDate();
            }
            // One NamedStatement is re-prepared for each query below and closed after the
            // configuration query.
            NamedStatement _ns = new NamedStatement(TxUnit.getConnection());
            RecordSet _accounts = new RecordSet();
            // Ordering by HIERARCHY puts accounts with equal HIERARCHY values next to each other,
            // which the child scan in the formula loop relies on.
            _ns.prepare(
                    "SELECT AC_ID,AC_NUM,HIERARCHY,BAL_DIR FROM ACCOUNT " +
                    "WHERE AB_TYPE=:AB_TYPE ORDER BY HIERARCHY");
            _ns.setString("AB_TYPE", _ab_type);
            RecordSetHelper.loadFromResultSet(_ns.executeQuery(), _accounts);
            RecordSet _base_balances = null;
            String _qstr;
            // Closing debit and credit balances of the base period are renamed DB_VAL and CR_VAL
            // so they read like movement sums; they feed the beginning-balance pass.
            if (_base_fscl_year != null && _base_fscl_perd != null) {
                _base_balances = new RecordSet();
                _ns.
                        prepare(
                        "SELECT AC_ID,FNL_DB_BAL AS DB_VAL,FNL_CR_BAL AS CR_VAL FROM GEN_LEDG_H " +
                        "WHERE UNIT_ID=:UNIT_ID AND FSCL_YEAR=:FSCL_YEAR AND FSCL_PERD=:FSCL_PERD");
                _ns.setBigDecimal("UNIT_ID", _unit_id);
                _ns.setBigDecimal("FSCL_YEAR", _base_fscl_year);
                _ns.setBigDecimal("FSCL_PERD", _base_fscl_perd);
                RecordSetHelper.loadFromResultSet(_ns.executeQuery(), _base_balances);
            }
            // 计算资产类、负债类、所有者权益类科目在本期间各科目的起初和期末余额
            RecordSet _balances = new RecordSet();
            // Sums effective voucher lines per account from after the base period's closing date
            // (exclusive) up to TO_DATE (inclusive). With no base period, the lower bound is left
            // out.
            _qstr =
"SELECT B.AC_ID,SUM(B.DB_VAL) AS DB_VAL,SUM(B.CR_VAL) AS CR_VAL FROM VCH A " +
"INNER JOIN VCH_DTL B ON (A.UNIT_ID=B.UNIT_ID AND A.VCH_NUM=B.VCH_NUM) " +
"WHERE A.UNIT_ID=:UNIT_ID AND A.EFFECTIVE=:EFFECTIVE AND " +
(_from_date == null ? "" : "A.FSCL_DATE>:FROM_FSCL_DATE AND ") +
"A.FSCL_DATE<=:TO_FSCL_DATE " +
"GROUP BY B.AC_ID";
            // With a base period, its closing balances are appended by UNION ALL and re-summed per
            // account, so each end balance is base closing plus later movements. An account with
            // only one of the two still appears.
            if (_base_fscl_year != null && _base_fscl_perd != null) {
                _qstr = "SELECT A.AC_ID,SUM(A.DB_VAL) AS DB_VAL,SUM(A.CR_VAL) AS CR_VAL FROM (" +
                        _qstr + " " +
                        "UNION ALL " +
                        "SELECT AC_ID,FNL_DB_BAL AS DB_VAL,FNL_CR_BAL AS CR_VAL " +
                        "FROM GEN_LEDG_H " +
                        "WHERE UNIT_ID=:BASE_UNIT_ID AND " +
                        "FSCL_YEAR=:BASE_FSCL_YEAR AND " +
                        "FSCL_PERD=:BASE_FSCL_PERD" +
                        ") A " +
                        "GROUP BY A.AC_ID";
            }
            _ns.prepare(_qstr);
            _ns.setBigDecimal("UNIT_ID", _unit_id);
            if(_from_date != null)_ns.setDate("FROM_FSCL_DATE",new java.sql.Date(_from_date.getTime()));
            // 起始日期(不计该日凭证)
            _ns.setDate("TO_FSCL_DATE", new java.sql.Date(_to_date.getTime()));
            // 截止日期
            _ns.setString("EFFECTIVE", "T");
            if (_base_fscl_year != null && _base_fscl_perd != null) {
                // The base subquery has its own parameter names, bound to the same unit id and
                // base period as above.
                _ns.setBigDecimal("BASE_UNIT_ID", _unit_id);
                _ns.setBigDecimal("BASE_FSCL_YEAR", _base_fscl_year);
                _ns.setBigDecimal("BASE_FSCL_PERD", _base_fscl_perd);
            }
            RecordSetHelper.loadFromResultSet(_ns.executeQuery(), _balances);
            RecordFormat _bal_sht_format = DataModel.getDefault().
                    getFormatTable().getRecord("BAL_SHT");
            if (_bal_sht == null) {
                _bal_sht = new TransientRecordSet();
                result.value = _bal_sht;
            }
            _bal_sht.clear(_bal_sht_format);
            _bal_sht.setTrace(false);
            // Rows are ordered by line, then side; since "A" sorts before "L", a line's asset
            // entry is handled before its liability entry.
            RecordSet _bal_sht_cfg = new RecordSet();
            _ns.
                    prepare(
                    "SELECT ASST_LBLT,LINE_NUM,DESCRIPTION,SEQ_NUM,FORMULA " +
                    "FROM BAL_SHT_CFG WHERE AB_TYPE=:AB_TYPE " +
                    "ORDER BY LINE_NUM,ASST_LBLT");
            _ns.setString("AB_TYPE", _ab_type);
            RecordSetHelper.loadFromResultSet(_ns.executeQuery(), _bal_sht_cfg);
            _ns.close();
            // Builds one output row per line number and keeps each line at position LINE_NUM - 1,
            // so getRecord(_j - 1) finds it.
            for (int i = 0; i < _bal_sht_cfg.recordCount(); i++) {
                Record _cfg = _bal_sht_cfg.getRecord(i);
                int _j = _cfg.getField("LINE_NUM").getNumber().intValue();
                while (_j > _bal_sht.recordCount() + 1) {
                    Record _record = _bal_sht.append();
                    _record.getField("LINE_NUM").setNumber(new BigDecimal(_bal_sht.
                            recordCount()));
                    _record.post();
                }
                // A _j equal to the count targets the last row, which is how the second side of
                // the same line reaches an existing row; a config line lower than that is ignored.
                if (_j == _bal_sht.recordCount() || _j == _bal_sht.recordCount() + 1) {
                    // 增加资产负债表的行的描述及编号
                    Record _record =
                            _j == _bal_sht.recordCount() + 1 ? _bal_sht.append() :
                            _bal_sht.getRecord(_j - 1);
                    _record.getField("LINE_NUM").setNumber(new BigDecimal(_j));
                    // Only ASST_LBLT "A" fills the asset columns; any other value fills the
                    // liability columns.
                    if (_cfg.getField("ASST_LBLT").getString().equals("A")) {
                        _record.getField("ASST_DESC").setString(_cfg.getField(
                                "DESCRIPTION").getString());
                        // SEQ_NUM is optional; a row without it cannot be the target of a {n}
                        // reference in a formula.
                        if (!_cfg.getField("SEQ_NUM").isNull())
                            _record.getField("ASST_SEQ_NUM").setNumber(_cfg.
                                    getField("SEQ_NUM").getNumber());
                    } else {
                        _record.getField("DEBT_DESC").setString(_cfg.getField(
                                "DESCRIPTION").getString());
                        if (!_cfg.getField("SEQ_NUM").isNull())
                            _record.getField("DEBT_SEQ_NUM").setNumber(_cfg.
                                    getField("SEQ_NUM").getNumber());
                    }
                    _record.post();
                }
            }
            TokenParser _parser = new TokenParser();
            // Pass i=0 writes beginning balances from the base period and is skipped when there is
            // none, which leaves the BGN_BAL columns unset. Pass i=1 writes end balances from
            // _balances. Within each pass, j=0 is the asset side and j=1 the liability side.
            for (int i = 0; i < 2; i++)
                if (i == 0 && _base_balances == null) {
                    continue;
                } else {
                    RecordSet _working_balances = (i == 0 ? _base_balances : _balances);
                    for (int j = 0; j < 2; j++)
                        for (int k = 0; k < _bal_sht.recordCount(); k++) {
                            BigDecimal _line_num =
                                    _bal_sht.getRecord(k).getField("LINE_NUM").
                                    getNumber();
                            String _asst_lblt = j == 0 ? "A" : "L";
                            // 抽取关联行的计算公式
                            int _idx =
                                    _bal_sht_cfg.locate(0, new String[]{"LINE_NUM", "ASST_LBLT"},
                                                        new Object[]{_line_num, _asst_lblt},
                                                        0);
                            if (_idx < 0)
                                continue;
                            String _formula =
                                    _bal_sht_cfg.getRecord(_idx).getField(
                                            "FORMULA").getString().trim();
                            if (_formula.length() == 0)
                                continue;
                            // Tokens are the pieces between + and - signs; for example
                            // "{3}+$1001$-{5}" yields {3}, $1001$ and {5}.
                            _parser.reset(_formula, "+-");
                            BigDecimal _result_v = BigDecimal.ZERO;
                            String _operator = "+";
                            int _last_end_index = -1;
                            while (_parser.find()) {
                                String _token = _parser.get();
                                // The operator is the trimmed text between the previous token's
                                // end and this token's start; the first token is always added.
                                // Operator text other than exactly "+" or "-" leaves that operand
                                // out of the total.
                                if (_last_end_index >= 0)
                                    _operator =
                                            _formula.substring(_last_end_index,
                                                               _parser.getBeginIndex()).
                                            trim();
                                BigDecimal _operand = BigDecimal.ZERO;
                                // {n} reads the same-side row whose sequence number is n and takes
                                // its value for the current pass. An unknown n contributes zero,
                                // and a non-numeric n throws NumberFormatException, which fails
                                // the whole report.
                                if (_token.length() > 2 &&
                                    _token.charAt(0) == '{' &&
                                    _token.charAt(_token.length() - 1) == '}') {
                                    String _seq_num =
                                            _token.substring(1, _token.length() -
                                            1).trim();
                                    // 定位到该序号
                                    int _l =
                                            _bal_sht.locate(0,
                                                            j == 0 ? "ASST_SEQ_NUM" :
                                                            "DEBT_SEQ_NUM",
                                                            new BigDecimal(_seq_num),
                                                            0);
                                    if (_l >= 0)
                                        _operand =
                                                _bal_sht.getRecord(_l).
                                                 getField(i == 0 ?
                                                          (j == 0 ?
                                                           "ASST_BGN_BAL" :
                                                           "DEBT_BGN_BAL") :
                                                          (j == 0 ?
                                                           "ASST_END_BAL" :
                                                           "DEBT_END_BAL")).
                                                 getNumber();
                                } else if (_token.length() > 2 &&
                                           _token.charAt(0) == '$' &&
                                           _token.charAt(_token.length() - 1) ==
                                           '$') {
                                    // 该科目
                                    int _l =
                                            _accounts.locate(0, "AC_NUM",
                                                             _token.substring(1,
                                            _token.length() - 1).trim(), 0);
                                    // $code$ looks up an account by AC_NUM; an unknown code
                                    // contributes zero. Any token that is neither {..} nor $..$,
                                    // such as a plain number, also contributes zero.
                                    if (_l >= 0) {
                                        // 获取科目编号、源层次、平衡方向
                                        BigDecimal _ac_id =
                                                _accounts.getRecord(_l).getField(
                                                        "AC_ID").getNumber();
                                        // Builds the key for child accounts: this account's
                                        // HIERARCHY followed by its AC_ID and '|'. For example,
                                        // HIERARCHY "5|" and AC_ID 12 give "5|12|".
                                        String _hier =
                                                "" +
                                                _accounts.getRecord(_l).getField("HIERARCHY").
                                                getString() + _ac_id + '|';
                                        String _bal_dir = _accounts.getRecord(_l).getField("BAL_DIR").
                                                getString();
                                        // 该科目在当前期间的发生值
                                        _l =
                                                _working_balances.locate(0, "AC_ID",
                                                                         _ac_id, 0);
                                        // 计算该科目余额
                                        if (_l >= 0) {
                                            BigDecimal _db_val =
                                                    _working_balances.
                                                    getRecord(_l).getField("DB_VAL").
                                                    getNumber();
                                            BigDecimal _cr_val =
                                                    _working_balances.
                                                    getRecord(_l).getField("CR_VAL").
                                                    getNumber();
                                            // Debit-direction accounts count debit minus credit;
                                            // all others, "C" included, count credit minus debit.
                                            // With DB 500 and CR 200, that gives 300 for "D" and
                                            // -300 for "C".
                                            if (_bal_dir.equals("D"))
                                                _operand =
                                                        _operand.add(_db_val).subtract(_cr_val);
                                            else if (_bal_dir.equals("C"))
                                                _operand =
                                                        _operand.subtract(_db_val).
                                                        add(_cr_val);
                                            else
                                                _operand =
                                                        _operand.subtract(_db_val).
                                                        add(_cr_val);
                                        }
                                        // 加上该部件，并取出下属部件
                                        _l =
                                                _accounts.locate(0, "HIERARCHY", _hier,
                                                                 0);
                                        // Walks the contiguous run of accounts whose HIERARCHY is
                                        // exactly the key. An account whose HIERARCHY extends the
                                        // key further is not part of this run and is not added.
                                        if (_l > 0) {
                                            while (_l < _accounts.recordCount() &&
                                                   _hier.equals(_accounts.getRecord(_l).getField(
                                                    "HIERARCHY").getString())) {
                                                _ac_id =
                                                        _accounts.getRecord(_l).getField(
                                                        "AC_ID").getNumber();
                                                _bal_dir =
                                                _accounts.getRecord(_l).getField("BAL_DIR").getString();
                                                // 该部件在当前期间的发生值
                                                int _m =
                                                        _working_balances.locate(0,
                                                        "AC_ID", _ac_id, 0);
                                                // Each child is added using its own balance
                                                // direction, the same way as the parent; a child
                                                // with no rows in the working balances adds nothing.
                                                if (_m >= 0) {
                                                    BigDecimal _db_val =
                                                            _working_balances.
                                                            getRecord(_m).getField("DB_VAL").
                                                            getNumber();
                                                    BigDecimal _cr_val =
                                                            _working_balances.
                                                            getRecord(_m).getField("CR_VAL").
                                                            getNumber();
                                                    if (_bal_dir.equals("D"))
                                                        _operand =
                                                                _operand.add(_db_val)
                                                                .subtract(_cr_val);
                                                    else if (_bal_dir.equals("C"))
                                                        _operand =
                                                                _operand.subtract(_db_val)
                                                                .add(_cr_val);
                                                    else
                                                        _operand =
                                                                _operand.subtract(_db_val)
                                                                .add(_cr_val);
                                                }
                                                _l++;
                                            }
                                        }
                                    }
                                }
                                if (_operator.equals("+"))
                                    _result_v = _result_v.add(_operand);
                                else if (_operator.equals("-"))
                                    _result_v = _result_v.subtract(_operand);
                                // Records where this token ended so the next iteration can read
                                // the operator text that lies between the two tokens.
                                _last_end_index = _parser.getEndIndex();
                            }
                            // 计算结果保存至资产负债表
                            _bal_sht.getRecord(k).getField(i == 0 ?
                                                           (j == 0 ?
                                                            "ASST_BGN_BAL" :
                                                            "DEBT_BGN_BAL") :
                                                           (j == 0 ?
                                                            "ASST_END_BAL" :
                                                            "DEBT_END_BAL")).
                                    setNumber(_result_v);
                            _bal_sht.getRecord(k).post();
                        }
                }
            return true;
        } catch (Exception _e) {
            // Every failure, including the ones raised above for false returns from other waiters,
            // ends here.
            ExceptionFormat.format(_e, error);
            return false;
        }
    }
}
