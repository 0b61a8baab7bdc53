<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>SbArtifacts</title></head>
<body>
<h2>SbArtifacts</h2>
<table>
<tr><td>userList</td><td><%= request.getAttribute("userList") == null ? "" : request.getAttribute("userList") %></td></tr>
<tr><td>artifacts</td><td><table>
<tr><th>userId</th><th>lastUpdateAsString</th></tr>
<% if (request.getAttribute("artifacts") != null) for (Object ob : (java.util.Collection) request.getAttribute("artifacts")) { com.velronia.syncrify.bean.SyncriBoxArtifactBean b = (com.velronia.syncrify.bean.SyncriBoxArtifactBean) ob; %>
<tr><td><%= b.getUserId() %></td><td><%= b.getLastUpdateAsString() %></td></tr>
<% } %>
</table></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="sboxConfig">
<p>filteredUser <input type="text" name="filteredUser"></p>
<p>st <input type="text" name="st"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
