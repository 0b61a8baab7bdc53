<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>SetupFW</title></head>
<body>
<h2>SetupFW</h2>
<table>
<tr><td>hideForms</td><td><%= request.getAttribute("hideForms") == null ? "" : request.getAttribute("hideForms") %></td></tr>
<tr><td>configLocalFW</td><td><%= request.getAttribute("configLocalFW") == null ? "" : request.getAttribute("configLocalFW") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="setup">
<p>st <input type="text" name="st"></p>
<p>configFW <input type="text" name="configFW"></p>
<p>configFWLocal <input type="text" name="configFWLocal"></p>
<p>configLocal <input type="text" name="configLocal"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
