<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>WhoIsOn</title></head>
<body>
<h2>WhoIsOn</h2>
<table>
<tr><td>showSite</td><td><%= request.getAttribute("showSite") == null ? "" : request.getAttribute("showSite") %></td></tr>
<tr><td>holders</td><td><table>
<tr><th>address</th><th>group</th><th>timestamp</th></tr>
<% if (request.getAttribute("holders") != null) for (Object ob : (java.util.Collection) request.getAttribute("holders")) { com.velronia.sradef.util.VisitorInfo b = (com.velronia.sradef.util.VisitorInfo) ob; %>
<tr><td><%= b.address %></td><td><%= b.group %></td><td><%= b.timestamp %></td></tr>
<% } %>
</table></td></tr>
<tr><td>ipSummary</td><td><%= request.getAttribute("ipSummary") == null ? "" : request.getAttribute("ipSummary") %></td></tr>
<tr><td>showHtmlPreview</td><td><%= request.getAttribute("showHtmlPreview") == null ? "" : request.getAttribute("showHtmlPreview") %></td></tr>
</table>
</body>
</html>
