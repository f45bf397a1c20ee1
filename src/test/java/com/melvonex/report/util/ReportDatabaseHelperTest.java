/*
 * Runs ReportDatabaseHelper against a live database opened before each test. A test that makes
 * tables goes through create, which records the ReportFile so the after-hook drops its tables
 * before closing the connection. Data is built with customer, addressed by the code key from key,
 * and its detail codes read back through pcodes. The tests cover keyed single-record reports,
 * values with quotes, long image data, table alteration, multi-record reports filtered by where
 * strings, refusal of the wrong report type, missing keys and rollback of a failed save.
 */
package com.melvonex.report.util;

import static org.junit.Assert.*;

import com.melvonex.report.ReportData;
import com.melvonex.report.ReportFile;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSetMetaData;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ReportDatabaseHelperTest
{
  static final String CUSTOMER="src/main/webapp/platform/sheet/files/rpcustomer.xml";
  /**
   * Opened fresh for each test and closed in dropCreated.
   */
  Connection conn;
  /**
   * Holds the ReportFile whose tables the test made; it stays null when a test makes none, so
   * nothing is dropped.
   */
  ReportFile created;

  //与 reporttestservlet.getConnection 相同的连接方式
  @Before
  public void connect() throws Exception
  {
    // Loads the JDBC driver class so DriverManager can match the URL below.
    Class.forName("com.microsoft.jdbc.sqlserver.SQLServerDriver");
    Properties prop=new Properties();
    prop.setProperty("password","DB_PASSWORD");
    prop.setProperty("user","report");
    conn=DriverManager.getConnection("jdbc:microsoft:sqlserver://127.0.0.1:1433;DatabaseName=test_db",prop);
  }

  @After
  public void dropCreated() throws Exception
  {
    // Tables are dropped before the connection closes because dropTable works through it.
    if(created!=null) ReportDatabaseHelper.dropTable(created,conn);
    conn.close();
  }

  static ReportFile reportFile(Document doc) throws Exception
  {
    ReportFile reportFile=new ReportFile();
    reportFile.initializeReportFile(doc);
    return reportFile;
  }

  ReportFile create(String file) throws Exception
  {
    ReportFile reportFile=reportFile(ReportDataHelper.parseDocument(file));
    ReportDatabaseHelper.createTableForSQLServer(reportFile,conn);
    // Recorded only after creation succeeds, so a failed create leaves nothing for dropCreated.
    created=reportFile;
    return reportFile;
  }

  /**
   * Builds one customer with fixed main items and one detail row per code, each row named by the
   * product word plus its index; the date is given as text and comes back as the same text.
   */
  static ReportData customer(ReportFile rf,String code,String name,String[] pcodes) throws Exception
  {
    ReportData rd=new ReportData(rf);
    rd.setMainDataAttrib("code",code);
    rd.setMainDataAttrib("name",name);
    rd.setMainDataAttrib("regdate","2024-03-05 10:20:30");
    rd.setMainDataAttrib("credit","1200.5");
    rd.setMainDataAttrib("photo","R0lGODlhAQABAIAAAP");
    for(int i=0;i<pcodes.length;i++)
    {
      rd.newDetailData();
      rd.setDetailDataAttrib("pcode",pcodes[i]);
      rd.setDetailDataAttrib("pname","洗衣机"+i);
      rd.setDetailDataAttrib("unit","台");
      rd.setDetailDataAttrib("price","2000");
    }
    return rd;
  }

  static Properties key(String code)
  {
    Properties keyvalues=new Properties();
    keyvalues.setProperty("code",code);
    return keyvalues;
  }

  static String pcodes(ReportData rd) throws Exception
  {
    String result="";
    // Rewinds first so every row is read whatever the cursor's position; trim drops the last
    // space, and no rows give an empty string.
    rd.refreshDetailData();
    while(rd.nextDetailData()) result+=rd.getDetailDataAttrib("pcode")+" ";
    return result.trim();
  }

  @Test
  public void customerLifecycle() throws Exception
  {
    ReportFile rf=create(CUSTOMER);
    ReportDatabaseHelper.appendReportData(rf,customer(rf,"C01","张三",new String[]{"11","12"}),conn);

    ReportData rd=ReportDatabaseHelper.loadReportData(rf,key("C01"),conn);
    assertEquals("张三",rd.getMainDataAttrib("name"));
    assertEquals("2024-03-05 10:20:30",rd.getMainDataAttrib("regdate"));
    assertEquals(1200.5,rd.getMainDataAttribForDouble("credit"),0);
    assertEquals("R0lGODlhAQABAIAAAP",rd.getMainDataAttrib("photo"));
    assertEquals("11 12",pcodes(rd));
    rd.refreshDetailData();
    rd.nextDetailData();
    assertEquals("洗衣机0",rd.getDetailDataAttrib("pname"));
    assertEquals(2000,rd.getDetailDataAttribForDouble("price"),0);

    ReportData changed=customer(rf,"C01","李四",new String[]{"13"});
    // credit is cleared so the save must store null rather than keep the old 1200.5.
    changed.setMainDataAttrib("credit",null);
    // The save replaces the detail rows: afterwards only 13 remains, not 11 and 12 as well.
    ReportDatabaseHelper.saveReportData(rf,key("C01"),changed,true,conn);
    rd=ReportDatabaseHelper.loadReportData(rf,key("C01"),conn);
    assertEquals("李四",rd.getMainDataAttrib("name"));
    assertNull(rd.getMainDataAttrib("credit"));
    assertEquals("13",pcodes(rd));

    ReportDatabaseHelper.appendReportData(rf,customer(rf,"C02","王五",new String[0]),conn);
    ReportDatabaseHelper.appendReportData(rf,customer(rf,"X03","赵六",new String[0]),conn);
    // X03 fails the like filter, and descending order puts C02 before C01, which now carries the
    // saved name.
    ReportData[] list=ReportDatabaseHelper.listReportDatas(rf,"code like 'C%'","order by code desc",conn);
    assertEquals(2,list.length);
    assertEquals("C02",list[0].getMainDataAttrib("code"));
    assertEquals("李四",list[1].getMainDataAttrib("name"));

    ReportDatabaseHelper.deleteReportData(rf,key("C01"),conn);
    assertNull(ReportDatabaseHelper.loadReportData(rf,key("C01"),conn));
    // Raw SQL shows the detail rows were deleted with the main row.
    assertFalse(conn.createStatement().executeQuery("select * from TD_customer where code='C01'").next());
  }

  //含单引号的值与主键按原样写入、保存、载入和删除，不碰其他记录
  @Test
  public void valuesWithQuotesAreData() throws Exception
  {
    ReportFile rf=create(CUSTOMER);
    ReportDatabaseHelper.appendReportData(rf,customer(rf,"C02","王五",new String[0]),conn);
    // Quotes appear in the key, in a main value and in a detail code.
    ReportDatabaseHelper.appendReportData(rf,customer(rf,"O'1","O'Brien",new String[]{"1'1"}),conn);
    ReportDatabaseHelper.saveReportData(rf,key("O'1"),customer(rf,"O'1","D'Arcy",new String[]{"2'2"}),true,conn);
    ReportData rd=ReportDatabaseHelper.loadReportData(rf,key("O'1"),conn);
    assertEquals("D'Arcy",rd.getMainDataAttrib("name"));
    assertEquals("2'2",pcodes(rd));

    ReportDatabaseHelper.deleteReportData(rf,key("O'1"),conn);
    // A null filter and order list every main row; only C02 should be left.
    ReportData[] list=ReportDatabaseHelper.listReportDatas(rf,null,null,conn);
    assertEquals(1,list.length);
    assertEquals("C02",list[0].getMainDataAttrib("code"));
    // C02 has no detail rows and those of O'1 went with it, so the detail table must be empty.
    assertFalse(conn.createStatement().executeQuery("select * from TD_customer").next());
  }

  //明细表的图像数据项与主表一样建为 ntext，长于 256 字符的数据可存取
  @Test
  public void detailImageItemHoldsLongData() throws Exception
  {
    ReportFile rf=create("src/test/resources/rptest.xml");
    // Eight characters repeated 40 times give 320 characters.
    String image="R0lGODlh".repeat(40);
    ReportData rd=new ReportData(rf);
    rd.setMainDataAttrib("code","T1");
    rd.newDetailData();
    rd.setDetailDataAttrib("pcode","11");
    rd.setDetailDataAttrib("pphoto",image);
    ReportDatabaseHelper.appendReportData(rf,rd,conn);
    rd=ReportDatabaseHelper.loadReportData(rf,key("T1"),conn);
    rd.nextDetailData();
    assertEquals(image,rd.getDetailDataAttrib("pphoto"));
  }

  //定义中新增两个主数据项、一个明细数据项后修改表结构
  @Test
  public void alterTableAddsNewItems() throws Exception
  {
    // Tables come from the original definition; the copy parsed next gains the items the
    // alteration must add.
    create(CUSTOMER);
    Document doc=ReportDataHelper.parseDocument(CUSTOMER);
    String[][] items={{"MainDataItems","phone"},{"MainDataItems","score"},{"DetailDataItems","remark"}};
    for(int i=0;i<items.length;i++)
    {
      Element item=doc.createElement("DataItem");
      item.setAttribute("Name",items[i][1]);
      // Only score, the second item, gets Type 1; the other two get Type 0.
      item.setAttribute("Type",i==1?"1":"0");
      item.setAttribute("Length","20");
      item.setAttribute("DecLen","2");
      doc.getElementsByTagName(items[i][0]).item(0).appendChild(item);
    }
    ReportDatabaseHelper.alterTableForSQLServer(reportFile(doc),conn);

    ResultSetMetaData meta=conn.createStatement().executeQuery("select * from TM_customer").getMetaData();
    // New columns follow the existing ones, so score, the last main item added, is column 7.
    assertEquals(7,meta.getColumnCount());
    assertEquals("score",meta.getColumnName(7));
    assertEquals(6,conn.createStatement().executeQuery("select * from TD_customer").getMetaData().getColumnCount());
  }

  @Test
  public void multiRecordReport() throws Exception
  {
    ReportFile rf=create("src/test/resources/rpmulti.xml");
    ReportData rd=new ReportData(rf);
    for(int i=1;i<=3;i++)
    {
      rd.newDetailData();
      // Rows get ids 1 to 3 and titles containing a quote.
      rd.setDetailDataAttribForInt("id",i);
      rd.setDetailDataAttrib("title","标题'"+i);
    }
    ReportDatabaseHelper.appendReportData(rf,rd,conn);

    // This filter carries its own where keyword and the order lacks order by; later calls pass
    // bare conditions, and both forms are accepted.
    rd=ReportDatabaseHelper.loadReportData(rf,"where id>1","id desc",conn);
    // ids 2 and 3 match, and descending order puts 3 first.
    assertEquals(2,rd.getRecordAmount());
    rd.nextDetailData();
    assertEquals("标题'3",rd.getDetailDataAttrib("title"));

    // Only the current row, id 3, gets an amount.
    rd.setDetailDataAttrib("amount","9.5");
    // The two loaded rows replace those matching id>1, so one row has amount 9.5 and the total
    // stays 3.
    ReportDatabaseHelper.saveReportData(rf,"id>1",rd,conn);
    rd=ReportDatabaseHelper.loadReportData(rf,"amount=9.5",null,conn);
    assertEquals(1,rd.getRecordAmount());
    assertEquals(3,ReportDatabaseHelper.loadReportData(rf,null,null,conn).getRecordAmount());

    ReportDatabaseHelper.deleteReportData(rf,"id<3",conn);
    // Deleting id<3 leaves only row 3; empty strings here mean no filter and no order.
    rd=ReportDatabaseHelper.loadReportData(rf,"","",conn);
    assertEquals(1,rd.getRecordAmount());
    rd.nextDetailData();
    assertEquals(3,rd.getDetailDataAttribForInt("id"));
    ReportDatabaseHelper.deleteReportData(rf,"",conn);
    // With no rows left the load returns null rather than an empty ReportData.
    assertNull(ReportDatabaseHelper.loadReportData(rf,"","",conn));
  }

  //单记录函数拒绝多记录表，多记录函数拒绝其他表
  @Test
  public void functionsRefuseTheOtherReportType() throws Exception
  {
    ReportFile multi=reportFile(ReportDataHelper.parseDocument("src/test/resources/rpmulti.xml"));
    ReportFile single=reportFile(ReportDataHelper.parseDocument(CUSTOMER));
    ReportData data=new ReportData(multi);
    // Cases 0 to 3 give the multi-record file to keyed single-record functions; cases 4 to 6 give
    // the single-record file to functions that need a multi-record one.
    for(int i=0;i<7;i++)
    {
      try
      {
        switch(i)
        {
          case 0: ReportDatabaseHelper.listReportDatas(multi,null,null,conn); break;
          case 1: ReportDatabaseHelper.loadReportData(multi,key("C01"),conn); break;
          case 2: ReportDatabaseHelper.saveReportData(multi,key("C01"),data,true,conn); break;
          case 3: ReportDatabaseHelper.deleteReportData(multi,key("C01"),conn); break;
          case 4: ReportDatabaseHelper.loadReportData(single,null,null,conn); break;
          case 5: ReportDatabaseHelper.saveReportData(single,"",data,conn); break;
          default: ReportDatabaseHelper.deleteReportData(single,"",conn); break;
        }
        fail();
      }
      catch(Exception ex)
      {
        assertEquals(i<4?"本函数不支持多记录表！":"本函数仅支持多记录表！",ex.getMessage());
      }
    }
  }

  @Test
  public void missingKeyValueIsRefused() throws Exception
  {
    ReportFile rf=create(CUSTOMER);
    ReportData rd=customer(rf,"C01","张三",new String[0]);
    for(int i=0;i<3;i++)
    {
      try
      {
        // An empty key set lacks the required code value in all three calls.
        if(i==0) ReportDatabaseHelper.loadReportData(rf,new Properties(),conn);
        else if(i==1) ReportDatabaseHelper.saveReportData(rf,new Properties(),rd,true,conn);
        else ReportDatabaseHelper.deleteReportData(rf,new Properties(),conn);
        fail();
      }
      catch(Exception ex)
      {
        assertEquals("没有设置主键 code 的值!",ex.getMessage());
      }
    }
    // Auto-commit is still on, so refused calls leave the connection as they found it.
    assertTrue(conn.getAutoCommit());
  }

  //saveReportData 中途失败时回滚已做的修改
  @Test
  public void failedSaveRollsBack() throws Exception
  {
    ReportFile rf=create(CUSTOMER);
    ReportDatabaseHelper.appendReportData(rf,customer(rf,"C01","张三",new String[]{"11"}),conn);
    try
    {
      // The new data repeats detail code 12, so the save fails partway with an SQLException.
      ReportDatabaseHelper.saveReportData(rf,key("C01"),customer(rf,"C01","李四",new String[]{"12","12"}),true,conn);
      fail();
    }
    catch(java.sql.SQLException ex)
    {
    }
    // The old name and detail row survive, and auto-commit is back on after the rollback.
    ReportData rd=ReportDatabaseHelper.loadReportData(rf,key("C01"),conn);
    assertEquals("张三",rd.getMainDataAttrib("name"));
    assertEquals("11",pcodes(rd));
    assertTrue(conn.getAutoCommit());
  }
}
