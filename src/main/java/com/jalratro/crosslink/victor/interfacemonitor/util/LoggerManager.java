/*
 * Writes diagnostic files under the process working directory: reflected bean trees, RecordSet
 * contents, and plain text messages. log and recordSetLog first build an XML-like body in a
 * StringBuffer through createLog or createRecordSetLog. They then wrap that body in a root element
 * named after the interface and write it to a timestamped file. logStr appends timestamped entries
 * to one text file per day. Every writer catches its own exceptions and prints only the message,
 * so callers never see a failure despite the throws clause.
 */
package com.jalratro.crosslink.victor.interfacemonitor.util;

import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordField;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

  public class LoggerManager {

  public static void log(String intfName,Object obj) throws Exception{
    try{
      StringBuffer sb=new StringBuffer();
      createLog(intfName,obj,sb,"  ");
      // An object with no readable fields yields an empty buffer and no file, except a RecordSet,
      // which still gets a file with an empty root.
      if(sb.length()>0||obj instanceof RecordSet){
        // The folder path is the interface name, then a yyyyMM month folder, then a dd day folder;
        // mkdirs creates any missing levels.
        String dir=System.getProperty("user.dir")+File.separator+"logs"+File.separator+intfName+File.separator+(new SimpleDateFormat("yyyyMM")).format(new Date())+File.separator+(new SimpleDateFormat("dd")).format(new Date());
        File file=new File(dir);
        if(!file.exists()&&!file.isDirectory()){
          file.mkdirs();
        }
        // The file name carries only the time of day to the second, and it is opened for append,
        // so two calls in the same second write two root elements into one file.
        file=new File(dir+File.separator+intfName+"_"+(new SimpleDateFormat("HHmmss")).format(new Date())+".xml");
        BufferedWriter out=new BufferedWriter(new FileWriter(file,true));
        out.append("<?xml version=\"1.0\" encoding=\"GB2312\"?>\n");
        out.append("<"+intfName+">");
        out.write(sb.toString());
        out.append("</"+intfName+">");
        out.close();
        out=null;
        file=null;
      }
    }catch (Exception e) {
        System.out.println(e.getMessage());
    }
  }

  /**
   * Each field declared on the object's class and on its direct superclass is read through its
   * public getter, built as "get" plus the capitalised field name. Nulls become empty elements,
   * Strings and BigDecimals become text elements, and anything else is treated as an array whose
   * items are walked recursively. Any exception thrown during the walk is swallowed, so the buffer
   * keeps whatever was appended before it.
   */
  public static void createLog(String intfName,Object obj,StringBuffer sb,String spaceStr){
    try{
    Class cla=obj.getClass();
    Field[] filed=cla.getDeclaredFields();
    // Only one superclass level is included; fields further up the hierarchy are not logged.
    Field[] supField=cla.getSuperclass().getDeclaredFields();
    Field[] fields=new Field[filed.length+supField.length];
    if(filed!=null&&filed.length>0){
      for(int i=0;i<filed.length;i++){
        fields[i]=filed[i];
      }
    }
    if(supField!=null&&supField.length>0){
      for(int i=0;i<supField.length;i++){
        fields[filed.length+i]=supField[i];
      }
    }
    if(fields!=null&&fields.length>0){
      for(Field fd:fields){
        String fieldName=fd.getName();
        if(fieldName == null || !fieldName.equals("serialVersionUID")){
          String firstLetter=fieldName.substring(0,1).toUpperCase();
          String getMethodName="get"+firstLetter+fieldName.substring(1);
          // getMethod finds only public getters, so a field without one throws here and ends this
          // object's walk.
          Method getMethod=cla.getMethod(getMethodName);
          Object value=getMethod.invoke(obj);
          if(value==null){
            sb.append(System.getProperty("line.separator"));
            sb.append(spaceStr+"<"+fieldName+"></"+fieldName+"> ");
          }else if(value instanceof String||value instanceof BigDecimal){
            sb.append(System.getProperty("line.separator"));
            sb.append(spaceStr+"<"+fieldName+">"+value.toString()+"</"+fieldName+"> ");
          }else{
            // A non-array value fails this cast, and the catch below stops the walk; an empty
            // array adds nothing.
            if(Arrays.asList((Object[])value).size()>0){
              List item=Arrays.asList((Object[])value);
              for(int j=0;j<item.size();j++){
                sb.append(System.getProperty("line.separator"));
                sb.append(spaceStr+"<"+fieldName+">");
                // The indent doubles per nesting level: two spaces, then four, then eight.
                createLog(intfName,item.get(j),sb,spaceStr+spaceStr);
                sb.append(System.getProperty("line.separator"));
                sb.append(spaceStr+"</"+fieldName+">");
                sb.append(System.getProperty("line.separator"));
              }
            }
          }
        }
      }
    }
    }catch(Throwable e){

    }
  }

  /**
   * Unlike log, this always writes a file, even for a null or empty set, and stamps the full date
   * and time into the file name.
   */
  public static void recordSetLog(String dirName,String intfName,RecordSet obj) throws Exception{
    try{
      StringBuffer sb=new StringBuffer();
      createRecordSetLog(intfName,obj,sb,"  ");
      String dir=System.getProperty("user.dir")+File.separator+"scaler"+File.separator+"log"+File.separator+dirName;
      File file=new File(dir);
      if(!file.exists()&&!file.isDirectory()){
        file.mkdirs();
      }
      file=new File(dir+File.separator+intfName+"_"+(new SimpleDateFormat("yyyyMMdd-HHmmss")).format(new Date())+".xml");
      BufferedWriter out=new BufferedWriter(new FileWriter(file,true));
      out.append("<?xml version=\"1.0\" encoding=\"GB2312\"?>\n");
      out.append("<"+intfName+">");
      out.write(sb.toString());
      out.append("</"+intfName+">");
      out.close();
      out=null;
      file=null;
    }catch (Exception e) {
      System.out.println(e.getMessage());
    }
  }

  /**
   * Each record becomes an element named by its zero-based index, for example <0>, with one child
   * per named field, indented twice the base.
   */
  public static void createRecordSetLog(String intfName,RecordSet obj,StringBuffer sb,String spaceStr){
    try{
      if(obj==null||obj.recordCount()<=0){
        return;
      }else{
        for(int i=0;i<obj.recordCount();i++){
          Record rc=obj.getRecord(i);
          ArrayList<RecordField> filed=rc.getFields();
          if(filed!=null&&filed.size()>0){
            sb.append(System.getProperty("line.separator"));
            sb.append(spaceStr+"<"+i+">");
            for(RecordField fd:filed){
              RecordFieldFormat rff = fd.getFormat();
              String fieldName = rff.getName();
              // Fields whose format has no name, or only whitespace, are skipped because they have
              // no usable tag.
              if(fieldName == null || fieldName.trim().length() == 0){
                continue;
              }
              Object value=fd.getAsObject();
              if(value==null){
                sb.append(System.getProperty("line.separator"));
                sb.append(spaceStr+spaceStr+"<"+fieldName+"></"+fieldName+"> ");
              }else{
                sb.append(System.getProperty("line.separator"));
                sb.append(spaceStr+spaceStr+"<"+fieldName+">"+value.toString()+"</"+fieldName+"> ");
              }
            }
            sb.append(System.getProperty("line.separator"));
            sb.append(spaceStr+"</"+i+"> ");
          }
        }
      }
    }catch(Throwable e){

    }
  }

  /**
   * Passing a null name sends the message to the default "feedback" folder.
   */
  public static void logStr(String msg) throws Exception{
    LoggerManager.logStr(null, msg);
  }

  public static void logStr(String apiName,String msg) throws Exception{
    try{
      StringBuffer sb=new StringBuffer();
      sb.append(msg);
      // Only an empty message writes nothing; a null message is appended by StringBuffer as the
      // text "null" and is logged.
      if(sb.length()>0){
        // A null or blank api name selects the "feedback" folder.
        String dir=System.getProperty("user.dir")+File.separator+"victor"+File.separator+"log"+File.separator+ ((apiName!=null && apiName.trim().length()!=0)?apiName:"feedback");
        File file=new File(dir);
        if(!file.exists()&&!file.isDirectory()){
          file.mkdirs();
        }
        // There is one file per day, and each entry is a timestamp line followed by the message,
        // both ended with CRLF.
        file=new File(dir+File.separator+((new SimpleDateFormat("yyyyMMdd")).format(new Date()))+".log");
        BufferedWriter out=new BufferedWriter(new FileWriter(file,true));
        out.write((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date())+"\r\n");
        out.write(sb.toString());
        out.append("\r\n");
        out.close();
        out=null;
        file=null;
      }
    }catch (Exception e) {
        System.out.println("登记文件日志失败:"+e.getMessage());
    }
  }

}
