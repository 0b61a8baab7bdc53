<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>RenewSupport</title></head>
<body>
<h2>RenewSupport</h2>
<table>
<tr><td>isAvailable</td><td><%= request.getAttribute("isAvailable") == null ? "" : request.getAttribute("isAvailable") %></td></tr>
<tr><td>faction</td><td><%= request.getAttribute("faction") == null ? "" : request.getAttribute("faction") %></td></tr>
</table>
</body>
</html>
