<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>SbConfig</title></head>
<body>
<h2>SbConfig</h2>
<table>
<tr><td>additionalAttr</td><td><%= request.getAttribute("additionalAttr") == null ? "" : request.getAttribute("additionalAttr") %></td></tr>
<tr><td>folderName</td><td><%= request.getAttribute("folderName") == null ? "" : request.getAttribute("folderName") %></td></tr>
<tr><td>useEncryption</td><td><%= request.getAttribute("useEncryption") == null ? "" : request.getAttribute("useEncryption") %></td></tr>
<tr><td>activeClients</td><td><table>
<tr><th>clientId</th><th>uid</th><th>ipAddress</th><th>lastAccessedOnAsStr</th></tr>
<% if (request.getAttribute("activeClients") != null) for (Object ob : (java.util.Collection) request.getAttribute("activeClients")) { com.velronia.syncrify.bean.SyncriBoxClientBean b = (com.velronia.syncrify.bean.SyncriBoxClientBean) ob; %>
<tr><td><%= b.getClientId() %></td><td><%= b.getUid() %></td><td><%= b.getIpAddress() %></td><td><%= b.getLastAccessedOnAsStr() %></td></tr>
<% } %>
</table></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="sboxConfig">
<p>st <input type="text" name="st"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
