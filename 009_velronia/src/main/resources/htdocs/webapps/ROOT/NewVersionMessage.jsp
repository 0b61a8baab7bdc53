<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>NewVersionMessage</title></head>
<body>
<h2>NewVersionMessage</h2>
<table>
<tr><td>newVersionAvailable</td><td><%= request.getAttribute("newVersionAvailable") == null ? "" : request.getAttribute("newVersionAvailable") %></td></tr>
</table>
</body>
</html>
