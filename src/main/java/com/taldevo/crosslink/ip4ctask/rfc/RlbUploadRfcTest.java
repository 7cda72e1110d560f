/*
 * Runs one live call of the SAP remote function ZFX_SD_SALEFLOW_DEAL through a JCo client and
 * prints the messages it returns. It connects, builds a repository on that connection to fetch the
 * function, fills the ZSALES_HEADER import structure and one row each in the IT_ZSALESFLOW and
 * IT_DRP tables, executes, then reads the RETURN table. Nothing is asserted, so only an exception
 * fails the test.
 */
package com.taldevo.crosslink.ip4ctask.rfc;

import com.sap.mw.jco.JCO;

import org.junit.Test;

/**
 * sap零售宝调用测试
 */
public class RlbUploadRfcTest {

    @Test
    public void test() {
        String sapClient = "303"; //sap客户端编码【必填】
        String userId = "SAPUSER"; //sap用户名【必填】
        String password = "YOUR_PASSWORD"; //sap用户密码【必填】
        String language = "ZH";  //语言代码【必填】
        String hostName = "sap.example";//sap服务器地址【必填】
        String sysnr = "00";//SAP系统编码【必填】

        //【1】sap登录对象
        JCO.Client mConnection = JCO.createClient(sapClient, userId, password, language, hostName, sysnr);

        //【2】连接SAP
        mConnection.connect();
        System.out.println("连接成功1");
        JCO.Repository mRepository = new JCO.Repository("myRepository", mConnection);
        // 【4】获取方法信息
        JCO.Function function = mRepository.getFunctionTemplate("ZFX_SD_SALEFLOW_DEAL").getFunction();


        // 【5】根据字段请求赋值
        //1 主表
        JCO.Structure structure = function.getImportParameterList().getStructure("ZSALES_HEADER");
        // setValue takes the value first and the field name second, so each line writes one named
        // field of the header structure.
        structure.setValue("aaa", "SALESFLOW");
        structure.setValue("aaa", "PARTN_NUMB");
        structure.setValue(100, "SUM_VALUE");
        structure.setValue(1, "AMOUNT");
        structure.setValue(1, "CASH");
        structure.setValue(1, "CARD_VALUE");
        structure.setValue(1, "CZCARD_VALUE");
        structure.setValue(1, "HKCARD_VALUE");

        function.getImportParameterList().setValue("", "CZCARDNO");
        //2 明细表
        JCO.Table table = function.getTableParameterList().getTable("IT_ZSALESFLOW");
        // appendRow adds one row and makes it the current row, so the setValue calls after it fill
        // that row.
        table.appendRow();
        table.setValue("aaa", "SALESFLOW");
        table.setValue("aaa", "MATERIAL");
        table.setValue(1, "REQ_QTY");
        table.setValue(1, "COND_VALUE");
        table.setValue("1", "USAGE_IND");
        table.setValue("20170812", "DOC_DATE");
        table.setValue("111111", "REQ_TIME");
        table.setValue("111111", "CUST_MAT35");
        table.setValue("20170812", "ERDAT");
        //3 DRP表，先打印字段名
        table = function.getTableParameterList().getTable("IT_DRP");
        // Prints each IT_DRP field name, taken from the function metadata fetched through the
        // repository, before the row is filled.
        for (int i = 0; i < table.getFieldCount(); i++) {
            System.out.println(table.getField(i).getName());
        }
        table.appendRow();
        table.setValue("aaa", "KUNNR");//客户编号
        table.setValue("20170812", "DOC_DATE");//交易日期
        table.setValue("aa", "SALESFLOW");//零售宝编号
        table.setValue(1, "ZPERNR");//员工编号
        table.setValue("1", "ZNAME");//员工姓名
        table.setValue(1, "CASH");//交款金额
        table.setValue(1, "ZCARD_VALUE");//卡上金额
        table.setValue(1, "ZRATE");//交易积分
        mConnection.execute(function);
        table = function.getTableParameterList().getTable("RETURN");
        for (int i = 0; i < table.getNumRows(); i++) {
            // RETURN is filled by execute; setRow moves the table cursor to row i so the getters
            // read that row, and an empty table prints nothing.
            table.setRow(i);
            System.out.println(String.format("%d,%s,%s", table.getInt("ZNO"), table.getString("ZTYPE"), table.getString("TEXT")));
        }


    }
}
