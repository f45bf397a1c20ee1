<%@ page contentType="text/html; charset=GBK" pageEncoding="GBK" %>
<% Exception error=(Exception)request.getAttribute("error"); %>
<html>
<head><title>´íÎó</title></head>
<body>
<h3>²Ù×÷Ê§°Ü</h3>
<p><%= error %></p>
<p><a href="/reporttest/main.htm">·µ»Ø</a></p>
</body>
</html>
