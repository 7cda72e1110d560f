/*
 * Sends a sample voucher request for one member through the generated stub and prints whether the
 * service accepted it.
 */
package com.taldevo.crosslink.ip4ctask.wsdl;

import org.junit.Test;

public class VIC_spcDRP_spcNew_spcVoucherStubTest {

    @Test
    public void run() throws Exception {
        try{
            String url="http://192.168.150.67:8080/eai_chs/start.swe?SWEExtSource=WebService&SWEExtCmd=Execute&WSSOAP=1;&UserName=<USERNAME>&Password=<PASSWORD>";
            VIC_spcDRP_spcNew_spcVoucherStub stub=new VIC_spcDRP_spcNew_spcVoucherStub(url);
            VIC_spcDRP_spcNew_spcVoucherStub.VIC_spcDRP_spcNew_spcVoucher requet = new VIC_spcDRP_spcNew_spcVoucherStub.VIC_spcDRP_spcNew_spcVoucher();
            requet.setSMemberId("1-YN4PC");
            requet.setSProductNum("YHQ100");
            requet.setSDivision("1067");
            requet.setSNumber("1");
            requet.setSAmount("100");
            requet.setSPoints("5000");
            VIC_spcDRP_spcNew_spcVoucherStub.VIC_spcDRP_spcNew_spcVoucherResponse reponse = stub.vIC_spcDRP_spcNew_spcVoucher(requet);
            // Success is exactly the state "Y"; any other value, including null, prints the
            // failure text with the service message, and exceptions are caught below and only
            // printed, so the test never fails on its own.
            if("Y".equals(reponse.getState())){
                System.out.println("成功");
            }else{
                System.out.println("失败:"+reponse.getMsg());
            }
        }catch(Exception e){
            System.out.println("失败");
            e.printStackTrace();
        }
    }
}
