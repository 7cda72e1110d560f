/*
 * Calls the SAP remote function ZAFS_F_DRP2ECC_BSC with test values and prints ERR_FLG and MBLNR
 * from the ES_OUTPUT export structure. The input is a single IV_INPUT import structure whose field
 * SFHITEM is itself a table, so item rows go into that nested table rather than into the
 * function's table parameters. Nothing is asserted.
 */
package com.taldevo.crosslink.ip4ctask.rfc;

import com.sap.mw.jco.JCO;

import org.junit.Test;

/**
 * SAP接口ZAFS_F_DRP2ECC_BSC调用测试
 */
public class StbUploadRfcTest {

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
        JCO.Function function = mRepository.getFunctionTemplate("ZAFS_F_DRP2ECC_BSC").getFunction();


        // 【5】根据字段请求赋值
        //1 主表
        JCO.Structure structure = function.getImportParameterList().getStructure("IV_INPUT");
        structure.setValue("1", "BILLNO");
        structure.setValue("1", "FORM");
        structure.setValue("1", "SALENO");
        structure.setValue("1", "PURCNO");
        structure.setValue("1", "DRP_OUT_NO");
        structure.setValue("20100101", "OUTDATE");
        structure.setValue("1", "DRP_IN_NO");
        structure.setValue("20101010", "INDATE");
        structure.setValue("1", "LGORT_OUT");
        structure.setValue("1", "LGORT_IN");
        structure.setValue("20100101", "DRP_DATE");
        structure.setValue("101010", "DRP_TIME");
        structure.setValue("1", "DIFF");

        //2 明细表
        JCO.Table table = structure.getTable("SFHITEM");
        table.appendRow();
        table.setValue("1", "MATNR");
        table.setValue("1", "MENGE");
        table.setValue("1", "MENGE_OUT");
        table.setValue("1", "MENGE_IN");

        mConnection.execute(function);

        // The structure variable is reused for the ES_OUTPUT export, which holds results only once
        // execute has run.
        structure = function.getExportParameterList().getStructure("ES_OUTPUT");
        System.out.println(structure.getString("ERR_FLG"));
        System.out.println(structure.getString("MBLNR"));

    }
}
