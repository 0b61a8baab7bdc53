<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>ISPTools</title></head>
<body>
<h2>ISPTools</h2>
<table>
<tr><td>breadcrumbs</td><td><%= request.getAttribute("breadcrumbs") == null ? "" : request.getAttribute("breadcrumbs") %></td></tr>
</table>
</body>
</html>
