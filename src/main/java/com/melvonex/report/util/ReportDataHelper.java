/*
 * Turns a ReportData's document into XML text or a GBK-encoded byte stream through XMLWriter, and
 * parses XML files into DOM Documents. Both output methods print the document together with its
 * DTD into an in-memory writer before returning the result, and each call works independently.
 */
package com.melvonex.report.util;

import com.melvonex.report.ReportData;

import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class ReportDataHelper
{

   public static String reportDataToXml(ReportData rd) throws Exception
   {
     XMLWriter xmlWriter=new XMLWriter();

     CharArrayWriter out=new CharArrayWriter();

     // The DTD comes from the same ReportData, so the document and its DTD are written together in
     // one call.
     xmlWriter.print(rd.getReportDocument(),out,rd.getReportDocumentDTD());

     out.flush();
     out.close();

     return out.toString();
   }

   //转换出InputStream
    public static InputStream reportDataToInputStream(ReportData rd)  throws Exception
    {
      XMLWriter xmlWriter=new XMLWriter();

      CharArrayWriter out=new CharArrayWriter();

      xmlWriter.print(rd.getReportDocument(),out,rd.getReportDocumentDTD());

      out.flush();
      out.close();

      // Consumers must decode these bytes as GBK, and characters GBK cannot encode become
      // replacement bytes.
      InputStream it=new ByteArrayInputStream(out.toString().getBytes("GBK"));

      return it;
    }


   public static Document parseDocument(File file)  throws Exception
   {

     // A fresh factory with default settings is built on every call.
     DocumentBuilder parser =  DocumentBuilderFactory.newInstance().newDocumentBuilder();

     Document document = parser.parse(file);

     return document;
   }

   public static Document parseDocument(String filename) throws Exception
   {
     File file=new File(filename);

     // Checking first means a missing path fails with a message naming the file instead of a
     // parser error.
     if(!file.exists()) throw new Exception(new StringBuffer("指定文件（").append(filename).append("）不存在！").toString());

     DocumentBuilder parser =  DocumentBuilderFactory.newInstance().newDocumentBuilder();

     Document document = parser.parse(file);

     return document;
   }

}
