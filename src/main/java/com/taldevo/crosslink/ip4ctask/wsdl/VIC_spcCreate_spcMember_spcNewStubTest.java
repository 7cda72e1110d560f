/*
 * Builds a member-creation request filled with fixed sample values, sends it through the generated
 * web service stub and prints a success or failure message from the response. The stub is
 * constructed with the full endpoint address, whose query string carries the execute command and
 * login parameters, and the request type is a nested class of the same stub.
 */
package com.taldevo.crosslink.ip4ctask.wsdl;

import org.junit.Test;

public class VIC_spcCreate_spcMember_spcNewStubTest {
    

    @Test
    public void run() throws Exception {
        try{
            String url="http://192.168.150.67:8080/eai_chs/start.swe?SWEExtSource=WebService&SWEExtCmd=Execute&WSSOAP=1;&UserName=<USERNAME>&Password=<PASSWORD>";
            VIC_spcCreate_spcMember_spcNewStub stub=new VIC_spcCreate_spcMember_spcNewStub(url);
            VIC_spcCreate_spcMember_spcNewStub.VIC_spcCreate_spcMember_spcNew requet = new VIC_spcCreate_spcMember_spcNewStub.VIC_spcCreate_spcMember_spcNew();
            requet.setPhone("11111111111");
            requet.setLastName("张三");
            requet.setBirthDate("12/31/1988");
            requet.setMM("先生");
            requet.setEmail("");
            requet.setPrimaryPositionId("0-5220");
            requet.setName("张三");
            requet.setStart_spcDate("");
            requet.setProgramName("VICUTU俱乐部");
            requet.setVICOrg("");
            requet.setVICPSCode("");
            requet.setVIC_spcSales("001");
            requet.setStatus("活动");
            requet.setVIC_spcMember_spcType("线下");
            requet.setVIC_spcBrand("");
            requet.setEnrollment_spcChannel("门店");
            requet.setRelationship_spcType("");
            requet.setReferred_spcBy_spcId("");
            requet.setVIC_spcSMS_spcRec("");
            requet.setNeverSMS("");
            requet.setNeverFax("");
            requet.setNeverCall("");
            requet.setVIC_spcEmail_spcRec("");
            requet.setNeverEmail("");
            requet.setVIC_spcWechat("");
            requet.setLounge("");
            requet.setVIC_spcCall_spcTime("");
            requet.setNeverMail("");
            requet.setVIC_spcBody_spcShape("");
            requet.setVIC_spcCurvier_spcbody("备注");
            requet.setVIC_spcHeight("");
            requet.setVIC_spcColor_spcPreference("");
            requet.setVIC_spcSeries_spcPreference("");
            requet.setVIC_spcWaistline("");
            requet.setVIC_spcOutsteam("");
            requet.setVIC_spcCustomer_spcCharacteristic("");
            requet.setVIC_spcJob("");
            requet.setVIC_spcJudgement_spcPreference("");
            requet.setVIC_spcConsuming_spcType("");
            requet.setVIC_spcHobbies("");
            requet.setVIC_spcGift("");
            requet.setVIC_spcConsuming_spcAbility("");
            // The call blocks until the service answers; a failed call throws, and control goes to
            // the catch block instead of the check below.
            VIC_spcCreate_spcMember_spcNewStub.VIC_spcCreate_spcMember_spcNewResponse reponse = stub.vIC_spcCreate_spcMember_spcNew(requet);
            // Only the error code "0" counts as success; putting the literal first also sends a
            // null code to the failure branch instead of throwing.
            if("0".equals(reponse.getError_spcCode())){
                System.out.println("成功");
            }else{
                System.out.println("失败");
            }
        }catch(Exception e){
            // Every exception is caught and printed rather than rethrown, so the JUnit run passes
            // even when the service call fails; the outcome shows only in the console.
            System.out.println("失败");
            e.printStackTrace();
        }
    }

}
