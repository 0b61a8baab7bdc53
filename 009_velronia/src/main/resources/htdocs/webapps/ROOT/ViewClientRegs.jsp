<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>ViewClientRegs</title></head>
<body>
<h2>ViewClientRegs</h2>
<table>
<tr><td>clients</td><td><%= request.getAttribute("clients") == null ? "" : request.getAttribute("clients") %></td></tr>
<tr><td>totalLicCount</td><td><%= request.getAttribute("totalLicCount") == null ? "" : request.getAttribute("totalLicCount") %></td></tr>
<tr><td>totalUsedCount</td><td><%= request.getAttribute("totalUsedCount") == null ? "" : request.getAttribute("totalUsedCount") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="clientRegs">
<p>st <input type="text" name="st"></p>
<p>host <input type="text" name="host"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
