/*
 * Calls the SAP remote function ZFX_CZCARD_READ with a card number and card password, then prints
 * the KBETR and MSG export values. Connecting and fetching the function happen outside the try
 * block, so failures there fail the test, while any exception from execute or the reads is only
 * printed.
 */
package com.taldevo.crosslink.ip4ctask.rfc;

import com.sap.mw.jco.JCO;

import java.math.BigDecimal;

import org.junit.Test;

/**
 * 充值卡信息读取
 */
public class SapCardReadTest {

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
        JCO.Function function = mRepository.getFunctionTemplate("ZFX_CZCARD_READ").getFunction();


        // 【5】根据字段请求赋值
        function.getImportParameterList().setValue("20140000017", "CZCARDNO");
        function.getImportParameterList().setValue("YOUR_CARD_PASSWORD", "PASSWORD");

        BigDecimal KBETR;
        String MSG;
        try {
            mConnection.execute(function);
            // Export values are read only after execute, because the call is what fills the export
            // parameter list.
            KBETR = function.getExportParameterList().getBigDecimal("KBETR");
            MSG = function.getExportParameterList().getString("MSG");
            System.out.println(String.format("%s,%s", KBETR.toString(), MSG));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
