/*
 * Serves a customer form built on the report library from a single servlet: each request names an
 * action in its request parameter, and doPost routes it to a handler. Most handlers first load the
 * definition rpcustomer.xml from the web application's files into a ReportFile, then use
 * ReportData and ReportDatabaseHelper to parse, store, load, delete or build tables, and finish
 * with a redirect or an XML document written to the response. One database connection, opened in
 * init and held in a static field, serves every request. Any exception from a handler is forwarded
 * to the shared error page.
 */
package reporttest;

import com.melvonex.report.RecordSet;
import com.melvonex.report.ReportData;
import com.melvonex.report.ReportFile;
import com.melvonex.report.util.ReportDataHelper;
import com.melvonex.report.util.ReportDatabaseHelper;
import com.melvonex.report.util.XMLWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class reporttestservlet extends HttpServlet
{
  /**
   * GBK here matches the request encoding set in doPost and the charset used to turn posted XML
   * into bytes.
   */
  private static final String CONTENT_TYPE = "text/html; charset=GBK";
  /**
   * Picks the definition file, so every handler works on rp plus this code plus .xml under the
   * root path.
   */
  private String reportcode="customer";//报表编号

  /**
   * Static, so set by init and shared by every instance; it stays empty until init runs.
   */
  public static String rootpath="";
  /**
   * Stays null if init could not connect, and doPost then rejects every request.
   */
  public static Connection conn = null;

  //Initialize global variables
  public void init() throws ServletException
  {
     // Definition file paths are built by appending to this value.
     rootpath=getServletContext().getRealPath("");//取得服务器根路径

     try
     {
       conn =getConnection();
     }
     catch(Exception ex)
     {
       // A failed connection is only printed, so the servlet still starts and reports the problem
       // on each request.
       System.out.println(ex.getMessage());
     }
  }

  //Process the HTTP Get request
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    // GET and POST take the same path, including the lock on doPost.
    doPost(request, response);
  }

  //Process the HTTP Post request
  //各请求共用连接 conn，故逐个处理，以免一个请求的提交或回滚落到另一个请求的语句上
  public synchronized void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    response.setContentType(CONTENT_TYPE);

    // Must come before any getParameter call, since parameters already decoded would not use GBK.
    request.setCharacterEncoding("GBK");

    // A request without this parameter leaves dowhat null, and the resulting NullPointerException
    // is caught below and shown on the error page.
    String dowhat=request.getParameter("request");

    try
    {
      //数据库检查
      if(conn==null)
      {
        // Checked first, so a missing connection is reported whatever action was asked for; action
        // names after this are matched ignoring case.
        throw new Exception("数据库连接尚未建立，请检查数据库连接参数！");
      }
      else if(dowhat.equalsIgnoreCase("AddCustomer"))
      {
        addCustomer(request, response);
      }
      else if(dowhat.equalsIgnoreCase("EditCustomer"))
      {
        editCustomer(request, response);
      }
      else if(dowhat.equalsIgnoreCase("DelCustomer"))
      {
        delCustomer(request, response);
      }
      else if(dowhat.equalsIgnoreCase("NewReportData"))
      {
        newReportData(request, response);
      }
      else if(dowhat.equalsIgnoreCase("LoadReportData"))
      {
        loadReportData(request, response);
      }
      else if(dowhat.equalsIgnoreCase("LoadRecordSetForPCODELIST"))
      {
        loadRecordSetForPCODELIST(request, response);
      }
      else if(dowhat.equalsIgnoreCase("LoadRecordSetForPCODELIST2"))
      {
        loadRecordSetForPCODELIST2(request, response);
      }
      else if(dowhat.equalsIgnoreCase("CreateTable"))
      {
        createTable(request, response);
      }
      else if(dowhat.equalsIgnoreCase("AlertTable"))
      {
        alterTable(request, response);
      }
      else if(dowhat.equalsIgnoreCase("DropTable"))
      {
        dropTable(request, response);
      }
      //登录
      else if(dowhat.equalsIgnoreCase("login"))
      {
        login(request, response);
      }
      else
      {
        // Unknown actions end on the same error page as failed ones.
        throw new Exception("非法请求，操作被禁止！");
      }
    }
    catch(Exception ex)
    {
      // The exception object itself is passed as the error attribute for the page to render.
      RequestDispatcher requestDispatcher=getServletContext().getRequestDispatcher("/platform/common/ShowError.jsp");
      request.setAttribute("error",ex);
      requestDispatcher.forward(request,response);
    }
  }

  //登录
  private void login(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    //转向主界面
    response.sendRedirect("/main.htm");
  }


  //增加客户
  private void addCustomer(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    //先以字符串形式取得数据文档
    String reportDataxml=request.getParameter("ReportData");

    //禁止解析外部实体
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // setFeature throws ParserConfigurationException if the parser lacks a feature, which also
    // ends on the error page.
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    DocumentBuilder parser = factory.newDocumentBuilder();
    //转换出数据文档
    InputStream it = new ByteArrayInputStream(reportDataxml.getBytes("GBK"));
    // The bytes above come from GBK, the charset the request was decoded with, so non-ASCII text
    // reaches the parser unchanged; a request without ReportData has already failed at getBytes.
    Document reportDataDocument = parser.parse(it);

    //以报表类型编码定义出报表文件
    ReportFile reportFile=new ReportFile();
    // Reads /platform/sheet/files/rpcustomer.xml under rootpath; a malformed definition throws
    // from initializeReportFile.
    reportFile.initializeReportFile(ReportDataHelper.parseDocument(new StringBuffer(String.valueOf(rootpath)).append("/platform/sheet/files/rp").append(reportcode).append(".xml").toString()));
    //定义出数据对象
    ReportData reportData=new ReportData(reportFile);
    //加载数据
    reportData.loadReportData(reportDataDocument);

    //数据追加到数据库
    ReportDatabaseHelper.appendReportData(reportFile,reportData,conn);

    //遍历细表
    reportData.refreshDetailData();
    while(reportData.nextDetailData())
    {
    }

    //转向列表
    response.sendRedirect("/reporttest/CustomerList.jsp");
  }

  //编辑客户
  private void editCustomer(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    //取数据文档及主关键数据
    String reportDataxml=request.getParameter("ReportData");
    String code=request.getParameter("code");

    //禁止解析外部实体
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    DocumentBuilder parser = factory.newDocumentBuilder();
    //转换出数据文档
    InputStream it = new ByteArrayInputStream(reportDataxml.getBytes("GBK"));
    Document reportDataDocument = parser.parse(it);

    //以报表类型编码定义出报表文件
    ReportFile reportFile=new ReportFile();
    reportFile.initializeReportFile(ReportDataHelper.parseDocument(new StringBuffer(String.valueOf(rootpath)).append("/platform/sheet/files/rp").append(reportcode).append(".xml").toString()));
    //定义出数据对象
    ReportData reportData=new ReportData(reportFile);
    //加载数据
    reportData.loadReportData(reportDataDocument);

    //关键数据
    Properties keyvalues=new Properties();
    // The key is stored under the name code; Properties refuses null values, so a request without
    // code fails here before any database work.
    keyvalues.setProperty("code",code);

    try
    {
      // Turning auto-commit off makes the save one transaction on the shared connection, which the
      // lock on doPost keeps to this request.
      conn.setAutoCommit(false);

      //数据保存到数据库
      ReportDatabaseHelper.saveReportData(reportFile,keyvalues,reportData,true,conn);

      conn.commit();
    }
    catch(Exception ex)
    {
      // Undoes any partial save, then rethrows so doPost shows the error page instead of
      // redirecting.
      conn.rollback();
      throw ex;
    }
    finally
    {
      // Restores auto-commit on every path, since the other handlers use the same connection and
      // do not set auto-commit themselves.
      conn.setAutoCommit(true);
    }

    //转向列表
    response.sendRedirect("/reporttest/CustomerList.jsp");
  }

  //删除客户
  private void delCustomer(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    //取主关键数据
    String code=request.getParameter("code");

    //以报表类型编码定义出报表文件
    ReportFile reportFile=new ReportFile();
    reportFile.initializeReportFile(ReportDataHelper.parseDocument(new StringBuffer(String.valueOf(rootpath)).append("/platform/sheet/files/rp").append(reportcode).append(".xml").toString()));

    //关键数据
    Properties keyvalues=new Properties();
    // Same code key as in editCustomer; the delete runs without an explicit transaction here.
    keyvalues.setProperty("code",code);

    //数据从数据库删除
    ReportDatabaseHelper.deleteReportData(reportFile,keyvalues,conn);

    //转向列表
    response.sendRedirect("/reporttest/CustomerList.jsp");
  }

  //载回表格数据
  private void loadReportData(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    String code=request.getParameter("code");

    //以报表类型编码定义出报表文件
    ReportFile reportFile=new ReportFile();
    reportFile.initializeReportFile(ReportDataHelper.parseDocument(new StringBuffer(String.valueOf(rootpath)).append("/platform/sheet/files/rp").append(reportcode).append(".xml").toString()));

    //关键数据
    Properties keyvalues=new Properties();
    keyvalues.setProperty("code",code);

    //从数据库加载出数据
    ReportData reportData=ReportDatabaseHelper.loadReportData(reportFile,keyvalues,conn);

    response.setContentType("text/html; charset=GBK");
    // The loaded document and its DTD form the whole response body, so no redirect follows.
    ServletOutputStream out = response.getOutputStream();
    XMLWriter xmlwt=new XMLWriter();
    //输出文档
    xmlwt.print(reportData.getReportDocument(),out,reportData.getReportDocumentDTD());
    out.close();
  }

  //取新表格数据
  private void newReportData(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    //以报表类型编码定义出报表文件
    ReportFile reportFile=new ReportFile();
    reportFile.initializeReportFile(ReportDataHelper.parseDocument(new StringBuffer(String.valueOf(rootpath)).append("/platform/sheet/files/rp").append(reportcode).append(".xml").toString()));

    //定义出数据类
    ReportData reportData=new ReportData(reportFile);

    // Nothing is read from the database; only what ReportData builds from the definition is
    // written out.
    response.setContentType("text/html; charset=GBK");
    ServletOutputStream out = response.getOutputStream();
    XMLWriter xmlwt=new XMLWriter();
    //输出文档
    xmlwt.print(reportData.getReportDocument(),out,reportData.getReportDocumentDTD());
    out.close();
  }

  //测试上载子表数据
  private void loadRecordSetForPCODELIST(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    //定义数据子集PCODELIST，共四列：１代码　２名称　３计费单位　４默认单价
    RecordSet rs=new RecordSet("PCODELIST",4);

    //逐行加入代码、名称、单位、单价，共四行数据
    rs.newDetailData();
    // newDetailData precedes each group of setColValue calls, and the column indexes run from 1 to
    // the 4 declared in the constructor.
    rs.setColValue(1,"11");
    rs.setColValue(2,"洗衣机");
    rs.setColValue(3,"台");
    rs.setColValue(4,"2000");

    rs.newDetailData();
    rs.setColValue(1,"12");
    rs.setColValue(2,"电冰箱");
    rs.setColValue(3,"台");
    rs.setColValue(4,"800");

    rs.newDetailData();
    rs.setColValue(1,"13");
    rs.setColValue(2,"摩托车");
    rs.setColValue(3,"辆");
    rs.setColValue(4,"2000");

    rs.newDetailData();
    rs.setColValue(1,"14");
    rs.setColValue(2,"微波炉");
    rs.setColValue(3,"台");
    rs.setColValue(4,"2000");

    //返回网页
    response.setContentType("text/html; charset=GBK");
    ServletOutputStream out = response.getOutputStream();
    XMLWriter xmlwt=new XMLWriter();
    //输出文档
    xmlwt.print(rs.getRecordSetDocument(),out,rs.getRecordSetDocumentDTD());
    out.close();

  }

  //测试上载子表数据
  private void loadRecordSetForPCODELIST2(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    //定义数据子集PCODELIST，共四列：１代码　２名称　３计费单位　４默认单价
    RecordSet rs=new RecordSet("PCODELIST",4);

    //逐行加入代码、名称、单位、单价，共五行数据
    rs.newDetailData();
    // Builds the same four rows as loadRecordSetForPCODELIST, then a fifth.
    rs.setColValue(1,"11");
    rs.setColValue(2,"洗衣机");
    rs.setColValue(3,"台");
    rs.setColValue(4,"2000");

    rs.newDetailData();
    rs.setColValue(1,"12");
    rs.setColValue(2,"电冰箱");
    rs.setColValue(3,"台");
    rs.setColValue(4,"800");

    rs.newDetailData();
    rs.setColValue(1,"13");
    rs.setColValue(2,"摩托车");
    rs.setColValue(3,"辆");
    rs.setColValue(4,"2000");

    rs.newDetailData();
    rs.setColValue(1,"14");
    rs.setColValue(2,"微波炉");
    rs.setColValue(3,"台");
    rs.setColValue(4,"2000");

    rs.newDetailData();
    rs.setColValue(1,"15");
    rs.setColValue(2,"电风扇");
    rs.setColValue(3,"台");
    rs.setColValue(4,"100");


    //返回网页
    response.setContentType("text/html; charset=GBK");
    ServletOutputStream out = response.getOutputStream();
    XMLWriter xmlwt=new XMLWriter();
    //输出文档
    xmlwt.print(rs.getRecordSetDocument(),out,rs.getRecordSetDocumentDTD());
    out.close();

  }

  //产生报表系统所需表
  private void createTable(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    //以报表类型编码定义出报表文件
    ReportFile reportFile=new ReportFile();
    reportFile.initializeReportFile(ReportDataHelper.parseDocument(new StringBuffer(String.valueOf(rootpath)).append("/platform/sheet/files/rp").append(reportcode).append(".xml").toString()));


    // Table layout comes entirely from the loaded definition; the request supplies no parameters.
    ReportDatabaseHelper.createTableForSQLServer(reportFile,conn);

    //转向主界面
    response.sendRedirect("/reporttest/main.htm");
  }

  //修改报表系统所需表结构
  private void alterTable(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    //以报表类型编码定义出报表文件
    ReportFile reportFile=new ReportFile();
    reportFile.initializeReportFile(ReportDataHelper.parseDocument(new StringBuffer(String.valueOf(rootpath)).append("/platform/sheet/files/rp").append(reportcode).append(".xml").toString()));

    // As with createTable, only the definition drives the change and no request parameter is read.
    ReportDatabaseHelper.alterTableForSQLServer(reportFile,conn);

    //转向主界面
    response.sendRedirect("/reporttest/main.htm");
  }

  //删除报表系统所需表
  private void dropTable(HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    //以报表类型编码定义出报表文件
    ReportFile reportFile=new ReportFile();
    reportFile.initializeReportFile(ReportDataHelper.parseDocument(new StringBuffer(String.valueOf(rootpath)).append("/platform/sheet/files/rp").append(reportcode).append(".xml").toString()));

    // The definition decides which tables are affected; afterwards the client is sent to the same
    // page as after createTable.
    ReportDatabaseHelper.dropTable(reportFile,conn);

    //转向主界面
    response.sendRedirect("/reporttest/main.htm");
  }

  //取得数据库连接
  private Connection getConnection() throws Exception
  {
    String driverClass="com.microsoft.jdbc.sqlserver.SQLServerDriver";
    String dburl="jdbc:microsoft:sqlserver://127.0.0.1:1433;DatabaseName=test_db";

    // Loading the class registers the driver with DriverManager, which the getConnection call
    // below relies on.
    Class.forName(driverClass);
    // This timeout is global to DriverManager, not limited to this connection.
    DriverManager.setLoginTimeout(30);
    // User and password are passed as connection properties rather than inside the URL.
    Properties prop =new Properties();
    prop.setProperty("password", "DB_PASSWORD");
    prop.setProperty("user", "report");
    //Connect to the database
    Connection conn=DriverManager.getConnection(dburl,prop);

    // init stores the returned connection in the static field shared by all requests.
    return conn;
  }

  //Clean up resources
  public void destroy()
  {
  }
}
