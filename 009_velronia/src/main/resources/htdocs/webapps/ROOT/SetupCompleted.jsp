<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>SetupCompleted</title></head>
<body>
<h2>SetupCompleted</h2>
<table>
<tr><td>webUrl</td><td><%= request.getAttribute("webUrl") == null ? "" : request.getAttribute("webUrl") %></td></tr>
<tr><td>adminUrl</td><td><%= request.getAttribute("adminUrl") == null ? "" : request.getAttribute("adminUrl") %></td></tr>
<tr><td>loginEmail</td><td><%= request.getAttribute("loginEmail") == null ? "" : request.getAttribute("loginEmail") %></td></tr>
</table>
</body>
</html>
