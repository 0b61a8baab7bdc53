<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>ActiveClients</title></head>
<body>
<h2>ActiveClients</h2>
<table>
<tr><td>breadcrumbs</td><td><%= request.getAttribute("breadcrumbs") == null ? "" : request.getAttribute("breadcrumbs") %></td></tr>
<tr><td>activeClients</td><td><table>
<tr><th>userId</th><th>clientHostName</th><th>clientIP</th><th>clientBuildNumber</th><th>clientRunningSinceAsString</th><th>clientPK</th><th>enabled</th><th>administrationAllowed</th></tr>
<% if (request.getAttribute("activeClients") != null) for (Object ob : (java.util.Collection) request.getAttribute("activeClients")) { com.velronia.syncrify.bean.ActiveClientBean b = (com.velronia.syncrify.bean.ActiveClientBean) ob; %>
<tr><td><%= b.getUserId() %></td><td><%= b.getClientHostName() %></td><td><%= b.getClientIP() %></td><td><%= b.getClientBuildNumber() %></td><td><%= b.getClientRunningSinceAsString() %></td><td><%= b.getClientPK() %></td><td><%= b.isEnabled() %></td><td><%= b.isAdministrationAllowed() %></td></tr>
<% } %>
</table></td></tr>
<tr><td>statCode</td><td><%= request.getAttribute("statCode") == null ? "" : request.getAttribute("statCode") %></td></tr>
<tr><td>errorMsg</td><td><%= request.getAttribute("errorMsg") == null ? "" : request.getAttribute("errorMsg") %></td></tr>
<tr><td>hideSideBar</td><td><%= request.getAttribute("hideSideBar") == null ? "" : request.getAttribute("hideSideBar") %></td></tr>
<tr><td>hideForms</td><td><%= request.getAttribute("hideForms") == null ? "" : request.getAttribute("hideForms") %></td></tr>
<tr><td>hideContextMenu</td><td><%= request.getAttribute("hideContextMenu") == null ? "" : request.getAttribute("hideContextMenu") %></td></tr>
<tr><td>hostName</td><td><%= request.getAttribute("hostName") == null ? "" : request.getAttribute("hostName") %></td></tr>
<tr><td>ipAddress</td><td><%= request.getAttribute("ipAddress") == null ? "" : request.getAttribute("ipAddress") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="ac">
<p>st <input type="text" name="st"></p>
<p>cpk <input type="text" name="cpk"></p>
<p>pn <input type="text" name="pn"></p>
<p>email <input type="text" name="email"></p>
<p>confirm <input type="text" name="confirm"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
