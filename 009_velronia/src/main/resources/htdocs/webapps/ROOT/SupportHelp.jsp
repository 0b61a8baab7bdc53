<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>SupportHelp</title></head>
<body>
<h2>SupportHelp</h2>
<table>
<tr><td>error</td><td><%= request.getAttribute("error") == null ? "" : request.getAttribute("error") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="support">
<p>st <input type="text" name="st"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
