<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>SiteMap</title></head>
<body>
<h2>SiteMap</h2>
<table>
<tr><td>existingPages</td><td><%= request.getAttribute("existingPages") == null ? "" : request.getAttribute("existingPages") %></td></tr>
</table>
</body>
</html>
