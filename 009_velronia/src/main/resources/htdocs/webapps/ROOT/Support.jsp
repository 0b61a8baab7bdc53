<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Support</title></head>
<body>
<h2>Support</h2>
<table>
<tr><td>adminEmail</td><td><%= request.getAttribute("adminEmail") == null ? "" : request.getAttribute("adminEmail") %></td></tr>
<tr><td>error</td><td><%= request.getAttribute("error") == null ? "" : request.getAttribute("error") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="support">
<p>st <input type="text" name="st"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
