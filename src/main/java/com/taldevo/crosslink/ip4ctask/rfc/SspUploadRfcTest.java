/*
 * Calls the SAP remote function ZFX_SD_TASK with one row in each of its IT_HEADER and IT_ITEM
 * tables and prints the first row of the RETURN table. The one table variable is reassigned for
 * each parameter, so each block must finish filling its table before the next getTable. An empty
 * RETURN table is turned into an exception, which fails the test.
 */
package com.taldevo.crosslink.ip4ctask.rfc;

import com.sap.mw.jco.JCO;

import org.junit.Test;

/**
 * SAP接口ZFX_SD_TASK调用测试
 */
public class SspUploadRfcTest {

    @Test
    public void test() throws Exception {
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
        JCO.Function function = mRepository.getFunctionTemplate("ZFX_SD_TASK").getFunction();
        //月度任务
        JCO.Table table = function.getTableParameterList().getTable("IT_HEADER");
        table.appendRow();
        table.setValue("1", "KUNNR");
        table.setValue(1, "GJAHR");
        table.setValue(1, "YUE");
        table.setValue(1, "RENWU");
        //月度任务分解
        table = function.getTableParameterList().getTable("IT_ITEM");
        table.appendRow();
        table.setValue("1", "KUNNR");
        table.setValue(1, "GJAHR");
        table.setValue(1, "YUE");
        table.setValue(1, "ZEILE");
        table.setValue(1, "ZPERNR");
        table.setValue("1", "ZNAME");
        table.setValue(1, "RENWU");

        mConnection.execute(function);
        table = function.getTableParameterList().getTable("RETURN");
        // An empty RETURN table raises an exception naming the function, so firstRow is never
        // reached without a row to read.
        if (table.getNumRows() == 0) {
            throw new Exception(String.format("SAP接口[%s]返回为空", "ZFX_SD_TASK"));
        }
        // firstRow moves the cursor to the first row; any further RETURN rows are not read.
        table.firstRow();
        Integer zno = table.getInt("ZNO");
        String ztype = table.getString("ZTYPE");
        String text = table.getString("TEXT");
        System.out.println(zno);
        System.out.println(ztype);
        System.out.println(text);
    }
}
