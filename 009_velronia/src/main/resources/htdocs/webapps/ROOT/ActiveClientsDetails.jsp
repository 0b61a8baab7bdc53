<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>ActiveClientsDetails</title></head>
<body>
<h2>ActiveClientsDetails</h2>
<table>
<tr><td>breadcrumbs</td><td><%= request.getAttribute("breadcrumbs") == null ? "" : request.getAttribute("breadcrumbs") %></td></tr>
<tr><td>onePing</td><td><table>
<% if (request.getAttribute("onePing") != null) { com.velronia.syncrify.bean.ActiveClientBean b = (com.velronia.syncrify.bean.ActiveClientBean) request.getAttribute("onePing"); %>
<tr><td>userId</td><td><%= b.getUserId() %></td></tr>
<tr><td>clientHostName</td><td><%= b.getClientHostName() %></td></tr>
<tr><td>clientIP</td><td><%= b.getClientIP() %></td></tr>
<tr><td>clientBuildNumber</td><td><%= b.getClientBuildNumber() %></td></tr>
<tr><td>clientRunningSinceAsString</td><td><%= b.getClientRunningSinceAsString() %></td></tr>
<tr><td>clientPK</td><td><%= b.getClientPK() %></td></tr>
<tr><td>enabled</td><td><%= b.isEnabled() %></td></tr>
<tr><td>administrationAllowed</td><td><%= b.isAdministrationAllowed() %></td></tr>
<% } %>
</table></td></tr>
<tr><td>details</td><td><table>
<% if (request.getAttribute("details") != null) { com.velronia.syncrify.bean.ActiveClientDetailBean b = (com.velronia.syncrify.bean.ActiveClientDetailBean) request.getAttribute("details"); %>
<tr><td>maxClientThread</td><td><%= b.getMaxClientThread() %></td></tr>
<tr><td>tempPathOnClient</td><td><%= b.getTempPathOnClient() %></td></tr>
<tr><td>pingDetailsForProfile</td><td><table>
<tr><th>profileName</th><th>uid</th><th>serverHost</th><th>lastRanAsString</th><th>nextRunAsString</th></tr>
<% if (b.getPingDetailsForProfile() != null) for (Object obs : (java.util.Collection) b.getPingDetailsForProfile()) { com.velronia.syncrify.bean.PingDataForProfile bs = (com.velronia.syncrify.bean.PingDataForProfile) obs; %>
<tr><td><%= bs.getProfileName() %></td><td><%= bs.getUid() %></td><td><%= bs.getServerHost() %></td><td><%= bs.getLastRanAsString() %></td><td><%= bs.getNextRunAsString() %></td></tr>
<% } %>
</table></td></tr>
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
<p>cpk <input type="text" name="cpk"></p>
<p>st <input type="text" name="st"></p>
<p>pn <input type="text" name="pn"></p>
<p>email <input type="text" name="email"></p>
<p>confirm <input type="text" name="confirm"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
