<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>TemplateDesignerHome</title></head>
<body>
<h2>TemplateDesignerHome</h2>
<table>
<tr><td>loggedInUser</td><td><%= request.getAttribute("loggedInUser") == null ? "" : request.getAttribute("loggedInUser") %></td></tr>
</table>
</body>
</html>
