<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>ViewClientRegs</title></head>
<body>
<h2>ViewClientRegs</h2>
<table>
<tr><td>clients</td><td><table>
<tr><th>clientId</th><th>hostName</th><th>macAddress</th><th>firstConnectionDate</th><th>lastConnectionDate</th></tr>
<% if (request.getAttribute("clients") != null) for (Object ob : (java.util.Collection) request.getAttribute("clients")) { com.velronia.syncrify.bean.ClientRegBean b = (com.velronia.syncrify.bean.ClientRegBean) ob; %>
<tr><td><%= b.getClientId() %></td><td><%= b.getHostName() %></td><td><%= b.getMacAddress() %></td><td><%= b.getFirstConnectionDate() %></td><td><%= b.getLastConnectionDate() %></td></tr>
<% } %>
</table></td></tr>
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
