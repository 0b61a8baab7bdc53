<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>ImportCert</title></head>
<body>
<h2>ImportCert</h2>
<table>
<tr><td>includeConfTab</td><td><%= request.getAttribute("includeConfTab") == null ? "" : request.getAttribute("includeConfTab") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="importCert">
<p>st <input type="text" name="st"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
