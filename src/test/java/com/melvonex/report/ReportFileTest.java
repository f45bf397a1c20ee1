/*
 * Checks what ReportFile reads from its definition, loading rptest.xml through
 * ReportDataTest.reportFile with one root attribute changed: derived table names, primary key
 * lists, report type codes and the refusal of malformed definitions.
 */
package com.melvonex.report;

import static org.junit.Assert.*;

import com.melvonex.report.util.ReportDataHelper;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ReportFileTest
{
  @Test
  public void tableNamesDefaultToCode() throws Exception
  {
    ReportFile rf=ReportDataTest.reportFile(null,null);
    // The names are the prefixes TM_ and TD_ joined to the report code test; the setter replaces
    // the derived name.
    assertEquals("TM_test",rf.getMainTableName());
    assertEquals("TD_test",rf.getDetailTableName());
    rf.setMainTableName("T_MAIN");
    assertEquals("T_MAIN",rf.getMainTableName());
  }

  @Test
  public void primaryKeyOnCommaList() throws Exception
  {
    ReportFile rf=ReportDataTest.reportFile("PrimaryKey","code,year");
    assertTrue(rf.isPrimaryKey("code"));
    assertTrue(rf.isPrimaryKey("year"));
    // Keys match only as whole comma-separated entries, so a prefix such as cod and the whole list
    // string both fail.
    assertFalse(rf.isPrimaryKey("cod"));
    assertFalse(rf.isPrimaryKey("code,year,x"));
    // The detail key check is separate and unaffected by the PrimaryKey change.
    assertTrue(rf.isPrimaryKey2("pcode"));
  }

  @Test
  public void reportTypes() throws Exception
  {
    String[] types={"0","1","2","9"};
    // Types 1 and 2 have variable rows; an unknown code such as 9 gives fixed rows and an empty
    // type name.
    boolean[] varRow={false,true,true,false};
    String[] names={"单记录表","多记录表","主－细表",""};
    for(int i=0;i<types.length;i++)
    {
      ReportFile rf=ReportDataTest.reportFile("Type",types[i]);
      assertEquals(varRow[i],rf.isVarRow());
      assertEquals(names[i],rf.getReportTypeName());
    }
  }

  //缺少数据项属性或根元素不是 ReportFile
  @Test
  public void malformedDefinitionIsRefused() throws Exception
  {
    Document[] docs={ReportDataHelper.parseDocument("src/test/resources/rptest.xml"),ReportDataHelper.parseDocument("src/test/resources/rptest.xml")};
    ((Element)docs[0].getElementsByTagName("DataItem").item(0)).removeAttribute("DecLen");
    // One copy has lost a required DataItem attribute, and this one gets a root other than
    // ReportFile; both must fail with the same message.
    docs[1].renameNode(docs[1].getDocumentElement(),null,"Report");
    for(int i=0;i<docs.length;i++)
    {
      try
      {
        new ReportFile().initializeReportFile(docs[i]);
        fail();
      }
      catch(Exception ex) { assertEquals("非法表格定义文挡",ex.getMessage()); }
    }
  }
}
