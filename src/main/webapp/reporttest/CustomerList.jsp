<%@ page contentType="text/html; charset=GBK" pageEncoding="GBK" import="com.melvonex.report.ReportData,com.melvonex.report.ReportFile,com.melvonex.report.util.ReportDataHelper,com.melvonex.report.util.ReportDatabaseHelper,reporttest.reporttestservlet" %>
<%
  //以报表文件列出全部客户
  ReportFile reportFile=new ReportFile();
  reportFile.initializeReportFile(ReportDataHelper.parseDocument(reporttestservlet.rootpath+"/platform/sheet/files/rpcustomer.xml"));
  ReportData[] customers=ReportDatabaseHelper.listReportDatas(reportFile,null,"code",reporttestservlet.conn);
%>
<html>
<head><title>客户列表</title></head>
<body>
<h3>客户列表</h3>
<table border="1">
<tr><th>代码</th><th>名称</th><th>操作</th></tr>
<% for(int i=0;i<customers.length;i++){
     String code=customers[i].getMainDataAttrib("code");
     String param=java.net.URLEncoder.encode(code,"UTF-8"); %>
<tr>
<td><%= code %></td>
<td><%= customers[i].getMainDataAttrib("name") %></td>
<td><a href="/reporttestservlet?request=LoadReportData&code=<%= param %>">查看</a>
    <a href="/reporttestservlet?request=DelCustomer&code=<%= param %>">删除</a></td>
</tr>
<% } %>
</table>
<p><a href="/reporttest/main.htm">返回</a></p>
</body>
</html>
