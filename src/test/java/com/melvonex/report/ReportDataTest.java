/*
 * Checks ReportData and RecordSet against the definition rptest.xml, which reportFile loads and
 * can alter by one root attribute; ReportFileTest reuses that helper. Tests fill main items and
 * detail rows, write them out through ReportDataHelper or XMLWriter, parse the result back and
 * compare values, and check the messages for bad columns, unknown items, empty current rows and
 * foreign documents. Detail rows are read through a cursor: newDetailData adds and selects a row,
 * refreshDetailData rewinds it and nextDetailData advances it.
 */
package com.melvonex.report;

import static org.junit.Assert.*;

import com.melvonex.report.util.ReportDataHelper;
import com.melvonex.report.util.XMLWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ReportDataTest
{
  //读入测试报表定义，可改写根元素的一个属性
  static ReportFile reportFile(String attribute,String value) throws Exception
  {
    // The definition is parsed again on every call, so an attribute changed here never reaches
    // another test's ReportFile.
    Document doc=ReportDataHelper.parseDocument("src/test/resources/rptest.xml");
    // With a null attribute the document is used unchanged.
    if(attribute!=null) doc.getDocumentElement().setAttribute(attribute,value);
    ReportFile reportFile=new ReportFile();
    reportFile.initializeReportFile(doc);
    return reportFile;
  }

  static Document parse(InputStream in) throws Exception
  {
    // A plain JAXP parse, so the round trips below read the written XML with a parser apart from
    // ReportDataHelper.
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
  }

  //ReportData 经 XMLWriter 输出后再载回，数据不变
  @Test
  public void reportDataToXmlAndBack() throws Exception
  {
    ReportFile rf=reportFile(null,null);
    ReportData rd=new ReportData(rf);
    java.util.Date day=new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-03-05 10:20:30");
    rd.setMainDataAttrib("code","C01");
    // Ampersand, angle brackets, quotes and a newline must all survive escaping and come back
    // unchanged.
    rd.setMainDataAttrib("name","张三 & <李四> \"王五\"\n第二行");
    rd.setMainDataAttribForDate("regdate",day);
    rd.setMainDataAttrib("amount","12.50");
    // photo is an image item, and its value also carries markup characters.
    rd.setMainDataAttrib("photo","R0lGOD<&lh");
    rd.newDetailData();
    rd.setDetailDataAttrib("pcode","11");
    rd.setDetailDataAttrib("pname","洗衣机");

    String xml=ReportDataHelper.reportDataToXml(rd);
    assertEquals("test",ReportData.parseReportCode(xml));
    // The same data is checked twice: the string form encoded as GBK bytes, and the stream from
    // reportDataToInputStream.
    Document[] docs={parse(new ByteArrayInputStream(xml.getBytes("GBK"))),parse(ReportDataHelper.reportDataToInputStream(rd))};
    for(int i=0;i<docs.length;i++)
    {
      ReportData back=new ReportData(rf);
      back.loadReportData(docs[i]);
      assertEquals("C01",back.getMainDataAttrib("code"));
      assertEquals("张三 & <李四> \"王五\"\n第二行",back.getMainDataAttrib("name"));
      assertEquals(day,back.getMainDataAttribForDate("regdate"));
      // A zero delta demands exact equality, which holds because 12.50 parses to exactly 12.5 in
      // binary.
      assertEquals(12.5,back.getMainDataAttribForDouble("amount"),0);
      assertEquals("R0lGOD<&lh",back.getMainDataAttrib("photo"));
      assertEquals(1,back.getRecordAmount());
      assertTrue(back.nextDetailData());
      assertEquals("洗衣机",back.getDetailDataAttrib("pname"));
      // price was never set on the row, so it reads null after loading.
      assertNull(back.getDetailDataAttrib("price"));
    }
  }

  //RecordSet 经 XMLWriter 输出到字节流后可解析回来
  @Test
  public void recordSetPrintsAndParsesBack() throws Exception
  {
    // Four columns, numbered from 1 to 4.
    RecordSet rs=new RecordSet("PCODELIST",4);
    rs.newDetailData();
    rs.setColValue(1,"11");
    rs.setColValue(2,"洗衣机");
    rs.newDetailData();
    // The second record sets only column 4 and leaves the others unset.
    rs.setColValue(4,"800");
    ByteArrayOutputStream out=new ByteArrayOutputStream();
    new XMLWriter().print(rs.getRecordSetDocument(),out,rs.getRecordSetDocumentDTD());

    Element root=parse(new ByteArrayInputStream(out.toByteArray())).getDocumentElement();
    assertEquals("PCODELIST",root.getAttribute("Name"));
    // Rows counts the two newDetailData calls; Cols is the width given to the constructor.
    assertEquals("2",root.getAttribute("Rows"));
    assertEquals("4",root.getAttribute("Cols"));
    Element first=(Element)root.getElementsByTagName("Record").item(0);
    assertEquals("洗衣机",first.getAttribute("col2"));
    // DOM getAttribute returns an empty string for a missing attribute, so this holds whether col3
    // was written empty or left out.
    assertEquals("",first.getAttribute("col3"));
    assertEquals("800",((Element)root.getElementsByTagName("Record").item(1)).getAttribute("col4"));
  }

  @Test
  public void recordSetColumnRules() throws Exception
  {
    RecordSet rs=new RecordSet("PCODELIST",4);
    // Before the first newDetailData there is no current record to write into.
    try { rs.setColValue(1,"11"); fail(); } catch(Exception ex) { assertEquals("当前记录为空！",ex.getMessage()); }
    rs.newDetailData();
    // Column 5 is one past the width of 4.
    try { rs.setColValue(5,"11"); fail(); } catch(Exception ex) { assertEquals("列号超出有效范围:1-4",ex.getMessage()); }
  }

  //载入其他报表或非 ReportData 根元素的文档被拒绝
  @Test
  public void loadReportDataRefusesForeignDocuments() throws Exception
  {
    ReportFile rf=reportFile(null,null);
    // Same definition with Code set to other, so its data documents name a different report.
    ReportFile otherFile=reportFile("Code","other");
    try
    {
      // The message names the receiving template's code, test, not the code in the document.
      new ReportData(rf).loadReportData(new ReportData(otherFile).getReportDocument());
      fail();
    }
    catch(Exception ex) { assertEquals("装入的表格数据对象与表格模板（test）不匹配",ex.getMessage()); }
    try
    {
      // The definition file has a ReportFile root rather than a data root, so it is refused as
      // data.
      new ReportData(rf).loadReportData(ReportDataHelper.parseDocument("src/test/resources/rptest.xml"));
      fail();
    }
    catch(Exception ex) { assertEquals("非法表格数据文档",ex.getMessage()); }
  }

  @Test
  public void dataItemAccessRules() throws Exception
  {
    ReportData rd=new ReportData(reportFile(null,null));
    // Reading and writing a detail item both need a current row, and none exists before
    // newDetailData.
    try { rd.getDetailDataAttrib("pcode"); fail(); } catch(Exception ex) { assertEquals("当前记录为空！",ex.getMessage()); }
    try { rd.setDetailDataAttrib("pcode","1"); fail(); } catch(Exception ex) { assertEquals("当前记录为空！",ex.getMessage()); }
    rd.newDetailData();
    // Names outside the definition are refused for detail and main items alike, each with its own
    // message.
    try { rd.getDetailDataAttrib("nosuch"); fail(); } catch(Exception ex) { assertEquals("明细数据项 nosuch 不存在",ex.getMessage()); }
    try { rd.setMainDataAttrib("nosuch","1"); fail(); } catch(Exception ex) { assertEquals("主数据项 nosuch 不存在",ex.getMessage()); }
    // A defined but unset main item reads null.
    assertNull(rd.getMainDataAttrib("name"));
  }

  @Test
  public void locateAndDropDetailData() throws Exception
  {
    ReportData rd=new ReportData(reportFile(null,null));
    String[] codes={"11","12","13"};
    for(int i=0;i<codes.length;i++)
    {
      rd.newDetailData();
      rd.setDetailDataAttrib("pcode",codes[i]);
    }
    Properties keys=new Properties();
    keys.setProperty("pcode","12");
    // Finds the row whose pcode is 12 among 11, 12 and 13 and makes it current.
    assertTrue(rd.locateDetailData(keys,true));
    assertEquals("12",rd.getDetailDataAttrib("pcode"));

    // Dropping removes the current row; here the cursor then reads 11, and the DOM count below
    // shows the DetailData element is gone, not just skipped.
    rd.dropDetailData();
    assertEquals(2,rd.getRecordAmount());
    assertEquals("11",rd.getDetailDataAttrib("pcode"));
    assertEquals(2,rd.getReportDocument().getElementsByTagName("DetailData").getLength());
    // 12 is no longer present, so the same keys now find nothing.
    assertFalse(rd.locateDetailData(keys,true));

    keys.setProperty("pcode","13");
    assertTrue(rd.locateDetailData(keys,true));
    // The one-argument form with no keys is refused rather than matching any row.
    try { rd.locateDetailData(new Properties()); fail(); } catch(Exception ex) { assertEquals("没有指定任何行定位数据项！",ex.getMessage()); }
  }

  //同一图像项设置两次，只保留一个 ImageData
  @Test
  public void imageSetTwiceKeepsOneImageData() throws Exception
  {
    ReportData rd=new ReportData(reportFile(null,null));
    rd.setMainDataAttrib("photo","first");
    rd.setMainDataAttrib("photo","second");
    // Setting the item again reuses its ImageData element instead of adding a second one.
    assertEquals(1,rd.getReportDocument().getElementsByTagName("ImageData").getLength());
    assertEquals("second",rd.getMainDataAttrib("photo"));
    // Null clears the value and removes the ImageData element altogether.
    rd.setMainDataAttrib("photo",null);
    assertEquals(0,rd.getReportDocument().getElementsByTagName("ImageData").getLength());
    assertNull(rd.getMainDataAttrib("photo"));
  }

  //载入带图像的文档后再设图像，新图像不沿用已载入的编号
  @Test
  public void imageSetAfterLoadGetsFreshId() throws Exception
  {
    ReportFile rf=reportFile(null,null);
    ReportData rd=new ReportData(rf);
    rd.setMainDataAttrib("photo","main");
    rd.newDetailData();
    rd.setDetailDataAttrib("pphoto","row1");
    ReportData back=new ReportData(rf);
    // The loaded document already holds image data for main and row1; row2 must get an id of its
    // own or it would overwrite one of them.
    back.loadReportData(parse(ReportDataHelper.reportDataToInputStream(rd)));
    back.newDetailData();
    back.setDetailDataAttrib("pphoto","row2");
    assertEquals("row2",back.getDetailDataAttrib("pphoto"));
    assertEquals("main",back.getMainDataAttrib("photo"));
    // Rewinds the cursor so the next call lands on the first, loaded row.
    back.refreshDetailData();
    back.nextDetailData();
    assertEquals("row1",back.getDetailDataAttrib("pphoto"));
  }
}
