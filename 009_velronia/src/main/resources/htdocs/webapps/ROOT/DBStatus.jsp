<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>DBStatus</title></head>
<body>
<h2>DBStatus</h2>
<table>
<tr><td>totalConnections</td><td><%= request.getAttribute("totalConnections") == null ? "" : request.getAttribute("totalConnections") %></td></tr>
<tr><td>inUseConnections</td><td><%= request.getAttribute("inUseConnections") == null ? "" : request.getAttribute("inUseConnections") %></td></tr>
<tr><td>rdbmsName</td><td><%= request.getAttribute("rdbmsName") == null ? "" : request.getAttribute("rdbmsName") %></td></tr>
<tr><td>tableName</td><td><%= request.getAttribute("tableName") == null ? "" : request.getAttribute("tableName") %></td></tr>
<tr><td>totalUsers</td><td><%= request.getAttribute("totalUsers") == null ? "" : request.getAttribute("totalUsers") %></td></tr>
<tr><td>breadcrumbs</td><td><%= request.getAttribute("breadcrumbs") == null ? "" : request.getAttribute("breadcrumbs") %></td></tr>
<tr><td>hideForms</td><td><%= request.getAttribute("hideForms") == null ? "" : request.getAttribute("hideForms") %></td></tr>
<tr><td>dbServerPort</td><td><%= request.getAttribute("dbServerPort") == null ? "" : request.getAttribute("dbServerPort") %></td></tr>
<tr><td>infoMessage</td><td><%= request.getAttribute("infoMessage") == null ? "" : request.getAttribute("infoMessage") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="database">
<p>st <input type="text" name="st"></p>
<p>dbType <input type="text" name="dbType"></p>
<p>dbServerHost <input type="text" name="dbServerHost"></p>
<p>dbServerPort <input type="text" name="dbServerPort"></p>
<p>dbUID <input type="text" name="dbUID"></p>
<p>dbPWD <input type="text" name="dbPWD"></p>
<p>dbName <input type="text" name="dbName"></p>
<p>exportExisting <input type="text" name="exportExisting"></p>
<p>chkConfirmed <input type="text" name="chkConfirmed"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
