<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>CMSMenu</title></head>
<body>
<h2>CMSMenu</h2>
<table>
<tr><td>extendedOptions</td><td><%= request.getAttribute("extendedOptions") == null ? "" : request.getAttribute("extendedOptions") %></td></tr>
<tr><td>customApps</td><td><%= request.getAttribute("customApps") == null ? "" : request.getAttribute("customApps") %></td></tr>
<tr><td>showTabs</td><td><%= request.getAttribute("showTabs") == null ? "" : request.getAttribute("showTabs") %></td></tr>
</table>
</body>
</html>
