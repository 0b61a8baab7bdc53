<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>WhoIsOn</title></head>
<body>
<h2>WhoIsOn</h2>
<table>
<tr><td>showSite</td><td><%= request.getAttribute("showSite") == null ? "" : request.getAttribute("showSite") %></td></tr>
<tr><td>holders</td><td><%= request.getAttribute("holders") == null ? "" : request.getAttribute("holders") %></td></tr>
<tr><td>ipSummary</td><td><%= request.getAttribute("ipSummary") == null ? "" : request.getAttribute("ipSummary") %></td></tr>
<tr><td>showHtmlPreview</td><td><%= request.getAttribute("showHtmlPreview") == null ? "" : request.getAttribute("showHtmlPreview") %></td></tr>
</table>
</body>
</html>
