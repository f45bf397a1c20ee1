/*
 * Drives reporttestservlet through Mockito mocks as a container would. init gives the shared
 * servlet a context whose real path is src/main/webapp and whose error-page dispatcher is a shared
 * mock; each post then builds fresh request and response mocks, answers parameters from name and
 * value pairs and captures the response body in output. Results are read from redirects, the
 * parsed output document, the error forwarded to the error page, or straight from the database
 * through the servlet's static conn, which the concurrency test swaps for a pausing wrapper and
 * restores.
 */
package reporttest;

import static org.junit.Assert.*;
import static org.mockito.AdditionalAnswers.delegatesTo;
import static org.mockito.Mockito.*;

import com.melvonex.report.ReportData;
import com.melvonex.report.ReportFile;
import com.melvonex.report.util.ReportDataHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class reporttestservletTest
{
  /**
   * One instance serves every test and thread, as in a container.
   */
  static reporttestservlet servlet=new reporttestservlet();
  static ServletContext context=mock(ServletContext.class);
  /**
   * Shared by all tests; forwardedError matches on the current request, so forwards of earlier
   * requests do not count.
   */
  static RequestDispatcher dispatcher=mock(RequestDispatcher.class);

  //如同容器一样初始化 servlet
  @BeforeClass
  public static void init() throws Exception
  {
    ServletConfig config=mock(ServletConfig.class);
    when(config.getServletContext()).thenReturn(context);
    // Makes the servlet resolve its files under src/main/webapp.
    when(context.getRealPath("")).thenReturn(new File("src/main/webapp").getAbsolutePath());
    when(context.getRequestDispatcher("/platform/common/ShowError.jsp")).thenReturn(dispatcher);
    servlet.init(config);
  }

  /**
   * Replaced on every post; a thread uses its own test instance so these fields stay apart.
   */
  HttpServletRequest request;
  HttpServletResponse response;
  ByteArrayOutputStream output;

  //以给定参数（名、值交替）发出一个请求
  void post(String... params) throws Exception
  {
    request=mock(HttpServletRequest.class);
    response=mock(HttpServletResponse.class);
    output=new ByteArrayOutputStream();
    // Arguments are read two at a time; names not given return null, Mockito's default.
    for(int i=0;i<params.length;i+=2) when(request.getParameter(params[i])).thenReturn(params[i+1]);
    // Each written byte is copied into output, and isReady returning true lets writes go ahead at
    // once.
    when(response.getOutputStream()).thenReturn(new ServletOutputStream()
    {
      public void write(int b) { output.write(b); }
      public boolean isReady() { return true; }
      public void setWriteListener(WriteListener listener) { }
    });
    servlet.doPost(request,response);
  }

  //在另一线程中以自己的请求对象发出请求
  static Thread postInThread(String... params)
  {
    Thread thread=new Thread(() ->
    {
      try { new reporttestservletTest().post(params); } catch(Exception ex) { throw new RuntimeException(ex); }
    });
    thread.start();
    return thread;
  }

  Document outputDocument() throws Exception
  {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(output.toByteArray()));
  }

  Exception forwardedError() throws Exception
  {
    // Fails unless this request was forwarded to the error page.
    verify(dispatcher).forward(request,response);
    ArgumentCaptor<Object> error=ArgumentCaptor.forClass(Object.class);
    // Captures what the servlet stored under error and returns it as an Exception.
    verify(request).setAttribute(eq("error"),error.capture());
    return (Exception)error.getValue();
  }

  static boolean tableExists(String name) throws Exception
  {
    // getTables with the name as pattern; any row means the table exists.
    ResultSet rs=reporttestservlet.conn.getMetaData().getTables(null,null,name,null);
    return rs.next();
  }

  static ReportFile customerFile() throws Exception
  {
    ReportFile reportFile=new ReportFile();
    // Reads the same definition the servlet uses, under its rootpath.
    reportFile.initializeReportFile(ReportDataHelper.parseDocument(reporttestservlet.rootpath+"/platform/sheet/files/rpcustomer.xml"));
    return reportFile;
  }

  static String customerXml(String name,String pcode,String price) throws Exception
  {
    ReportData rd=new ReportData(customerFile());
    rd.setMainDataAttrib("code","C01");
    rd.setMainDataAttrib("name",name);
    rd.setMainDataAttrib("regdate","2024-03-05 10:20:30");
    rd.setMainDataAttrib("photo","R0lGODlh");
    rd.newDetailData();
    rd.setDetailDataAttrib("pcode",pcode);
    rd.setDetailDataAttrib("pname","洗衣机");
    rd.setDetailDataAttrib("price",price);
    return ReportDataHelper.reportDataToXml(rd);
  }

  ReportData loadCustomer() throws Exception
  {
    post("request","LoadReportData","code","C01");
    ReportData rd=new ReportData(customerFile());
    // Parses the servlet's output and moves to the first detail row.
    rd.loadReportData(outputDocument());
    rd.nextDetailData();
    return rd;
  }

  @Test
  public void createAlterDropTables() throws Exception
  {
    post("request","CreateTable");
    verify(response).sendRedirect("/reporttest/main.htm");
    assertTrue(tableExists("TM_customer")&&tableExists("TD_customer"));

    // Dropping photo directly gives the alter request a missing column to add back; the select
    // below throws if it is still absent.
    reporttestservlet.conn.createStatement().executeUpdate("alter table TM_customer drop column photo");
    post("request","AlertTable");
    verify(response).sendRedirect("/reporttest/main.htm");
    reporttestservlet.conn.createStatement().executeQuery("select photo from TM_customer").close();

    post("request","DropTable");
    verify(response).sendRedirect("/reporttest/main.htm");
    assertFalse(tableExists("TM_customer")||tableExists("TD_customer"));
  }

  @Test
  public void newReportData() throws Exception
  {
    post("request","NewReportData");
    // The output names the customer report.
    assertEquals("customer",ReportData.parseReportCode(new ByteArrayInputStream(output.toByteArray())));
  }

  @Test
  public void addLoadEditDeleteCustomer() throws Exception
  {
    post("request","CreateTable");
    try
    {
      post("request","AddCustomer","ReportData",customerXml("张三","11","2000"));
      verify(response).sendRedirect("/reporttest/CustomerList.jsp");
      ReportData rd=loadCustomer();
      assertEquals("张三",rd.getMainDataAttrib("name"));
      assertEquals("2024-03-05 10:20:30",rd.getMainDataAttrib("regdate"));
      assertEquals("R0lGODlh",rd.getMainDataAttrib("photo"));
      assertEquals("洗衣机",rd.getDetailDataAttrib("pname"));

      post("request","EditCustomer","code","C01","ReportData",customerXml("李四","12","800"));
      verify(response).sendRedirect("/reporttest/CustomerList.jsp");
      rd=loadCustomer();
      assertEquals("李四",rd.getMainDataAttrib("name"));
      assertEquals("12",rd.getDetailDataAttrib("pcode"));
      assertEquals(1,rd.getRecordAmount());

      post("request","DelCustomer","code","C01");
      verify(response).sendRedirect("/reporttest/CustomerList.jsp");
      post("request","LoadReportData","code","C01");
      // Once C01 is deleted, loading it ends at the error page with a NullPointerException.
      assertTrue(forwardedError() instanceof NullPointerException);
    }
    finally
    {
      post("request","DropTable");
    }
  }

  //编辑失败回滚之际到达的删除请求不随之撤销
  @Test
  public void concurrentRequestsKeepTheirOwnTransactions() throws Exception
  {
    Connection real=reporttestservlet.conn;
    CountDownLatch rollingBack=new CountDownLatch(1);
    CountDownLatch deleted=new CountDownLatch(1);
    // Passes every call to the real connection except rollback, which first signals the latch and
    // then waits up to one second for the delete before rolling back.
    Connection paused=mock(Connection.class,delegatesTo(real));
    doAnswer(invocation ->
    {
      rollingBack.countDown();
      deleted.await(1,TimeUnit.SECONDS);
      real.rollback();
      return null;
    }).when(paused).rollback();
    post("request","CreateTable");
    try
    {
      post("request","AddCustomer","ReportData",customerXml("张三","11","2000"));
      // C02 is inserted directly so the second request has its own row to delete.
      real.createStatement().executeUpdate("insert into TM_customer(code,name) values('C02','王五')");
      reporttestservlet.conn=paused;
      // The price is not a number, so this edit fails and the servlet rolls back through the
      // paused connection.
      Thread edit=postInThread("request","EditCustomer","code","C01","ReportData",customerXml("李四","12","单价"));
      rollingBack.await();
      // The delete runs to completion while the edit is held inside its rollback.
      postInThread("request","DelCustomer","code","C02").join();
      deleted.countDown();
      edit.join();
      reporttestservlet.conn=real;
      // The edit was undone, yet the delete that finished during its rollback stays done.
      assertEquals("张三",loadCustomer().getMainDataAttrib("name"));
      assertFalse(real.createStatement().executeQuery("select * from TM_customer where code='C02'").next());
    }
    finally
    {
      // Restored even on failure so later tests use the real connection.
      reporttestservlet.conn=real;
      post("request","DropTable");
    }
  }

  @Test
  public void recordSetsForPCODELIST() throws Exception
  {
    String[] requests={"LoadRecordSetForPCODELIST","LoadRecordSetForPCODELIST2"};
    for(int i=0;i<requests.length;i++)
    {
      post("request",requests[i]);
      Element root=outputDocument().getDocumentElement();
      // The first request yields 4 rows and the second 5, each with 4 columns.
      assertEquals(Integer.toString(4+i),root.getAttribute("Rows"));
      assertEquals("4",root.getAttribute("Cols"));
      assertEquals(4+i,root.getElementsByTagName("Record").getLength());
    }
  }

  @Test
  public void loginRedirectsToMain() throws Exception
  {
    post("request","login");
    // login redirects to /main.htm, outside the /reporttest path the other requests use.
    verify(response).sendRedirect("/main.htm");
  }

  @Test
  public void unknownRequestForwardsToErrorPage() throws Exception
  {
    post("request","nosuch");
    assertEquals("非法请求，操作被禁止！",forwardedError().getMessage());
  }
}
