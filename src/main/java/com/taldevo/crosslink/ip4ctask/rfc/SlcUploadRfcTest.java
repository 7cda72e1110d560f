/*
 * Calls the SAP remote function ZDRP_TO_SAP_JMYH once with test values and prints the results.
 * After connecting and fetching the function through a repository, it fills every field of the
 * CS_JMYH_HEADER import structure and one IT_JMYH_ITEM table row, executes, then prints the EV_MSG
 * export and the MBLNR field read from the same header structure object. Nothing is asserted, so
 * only an exception fails the test.
 */
package com.taldevo.crosslink.ip4ctask.rfc;

import com.sap.mw.jco.JCO;

import org.junit.Test;

/**
 * SAP接口ZDRP_TO_SAP_JMYH调用测试
 */
public class SlcUploadRfcTest {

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
        JCO.Function function = mRepository.getFunctionTemplate("ZDRP_TO_SAP_JMYH").getFunction();


        // 【5】根据字段请求赋值
        //1 主表
        JCO.Structure structure = function.getImportParameterList().getStructure("CS_JMYH_HEADER");
        structure.setValue("1", "MANDT");
        structure.setValue("1", "YHNO");
        structure.setValue("1", "KUNNR");
        structure.setValue("1", "KUNNR2");
        structure.setValue("1", "SALES_ORG");
        structure.setValue("1", "TYPE");
        structure.setValue("1", "STATUS");
        structure.setValue("1", "VGBEL");
        structure.setValue("1", "VBELN");
        structure.setValue("20101010", "DOC_DAT");
        structure.setValue("1", "AMOUNT");
        structure.setValue("1", "SUM_VALUE");
        // Fields given the empty string are still set explicitly, so the call passes them as empty
        // values.
        structure.setValue("", "ERDAT");
        structure.setValue("", "ERNAME");
        structure.setValue("", "AEDAT");
        structure.setValue("", "AENAME");
        structure.setValue("", "SP_NAME");
        structure.setValue("", "SP_DAT");
        structure.setValue("", "REJ_RESON");

        //2 明细表
        JCO.Table table = function.getTableParameterList().getTable("IT_JMYH_ITEM");
        // appendRow creates the single item row and makes it current, so the following setValue
        // calls land in it.
        table.appendRow();
        table.setValue("1", "MANDT");
        table.setValue("1", "YHNO");
        table.setValue("1", "ITEM");
        table.setValue("1", "MATNR");
        table.setValue("1", "QTY");
        table.setValue("1", "PRICE");
        table.setValue("1", "VGBEL");
        table.setValue("1", "VGPOS");
        table.setValue("1", "VBELN");
        table.setValue("1", "POSNR");

        mConnection.execute(function);
        String evMsg = function.getExportParameterList().getString("EV_MSG");
        System.out.println(evMsg);
        // MBLNR is read from the import structure object filled above, not from an export
        // parameter.
        System.out.println(structure.getString("MBLNR"));
    }
}
