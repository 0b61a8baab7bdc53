<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>CustomDownloadLinks</title></head>
<body>
<h2>CustomDownloadLinks</h2>
<table>
<tr><td>win32</td><td><%= request.getAttribute("win32") == null ? "" : request.getAttribute("win32") %></td></tr>
<tr><td>win64</td><td><%= request.getAttribute("win64") == null ? "" : request.getAttribute("win64") %></td></tr>
<tr><td>winServ32</td><td><%= request.getAttribute("winServ32") == null ? "" : request.getAttribute("winServ32") %></td></tr>
<tr><td>winServ64</td><td><%= request.getAttribute("winServ64") == null ? "" : request.getAttribute("winServ64") %></td></tr>
<tr><td>syncriBoxAppName</td><td><%= request.getAttribute("syncriBoxAppName") == null ? "" : request.getAttribute("syncriBoxAppName") %></td></tr>
</table>
</body>
</html>
