package com.melvonex.report;

import static org.junit.Assert.*;

import com.melvonex.report.util.ReportDataHelper;

import org.junit.Test;
import org.w3c.dom.Document;

public class ReportFileTest
{
  @Test
  public void tableNamesDefaultToCode() throws Exception
  {
    ReportFile rf=ReportDataTest.reportFile(null);
    assertEquals("TM_test",rf.getMainTableName());
    assertEquals("TD_test",rf.getDetailTableName());
    rf.setMainTableName("T_MAIN");
    assertEquals("T_MAIN",rf.getMainTableName());
  }

  @Test
  public void primaryKeyOnCommaList() throws Exception
  {
    Document doc=ReportDataHelper.parseDocument("src/test/resources/rptest.xml");
    doc.getDocumentElement().setAttribute("PrimaryKey","code,year");
    ReportFile rf=new ReportFile();
    rf.initializeReportFile(doc);
    assertTrue(rf.isPrimaryKey("code"));
    assertTrue(rf.isPrimaryKey("year"));
    assertFalse(rf.isPrimaryKey("cod"));
    assertFalse(rf.isPrimaryKey("code,year,x"));
    assertTrue(rf.isPrimaryKey2("pcode"));
  }

  @Test
  public void reportTypes() throws Exception
  {
    String[] types={"0","1","2","9"};
    boolean[] varRow={false,true,true,false};
    String[] names={"单记录表","多记录表","主－细表",""};
    for(int i=0;i<types.length;i++)
    {
      ReportFile rf=ReportDataTest.reportFile(types[i]);
      assertEquals(varRow[i],rf.isVarRow());
      assertEquals(names[i],rf.getReportTypeName());
    }
  }

  @Test
  public void malformedDefinitionIsRefused() throws Exception
  {
    Document doc=ReportDataHelper.parseDocument("src/test/resources/rptest.xml");
    ((org.w3c.dom.Element)doc.getElementsByTagName("DataItem").item(0)).removeAttribute("DecLen");
    String[] types={"x",null};
    for(int i=0;i<types.length;i++)
    {
      try
      {
        if(types[i]!=null) doc.getDocumentElement().setAttribute("Type",types[i]);
        else doc.renameNode(doc.getDocumentElement(),null,"Report");
        new ReportFile().initializeReportFile(doc);
        fail();
      }
      catch(Exception ex) { assertEquals("非法表格定义文挡",ex.getMessage()); }
    }
  }
}
