<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>CBrandSubmit</title></head>
<body>
<h2>CBrandSubmit</h2>
<table>
<tr><td>breadcrumbs</td><td><%= request.getAttribute("breadcrumbs") == null ? "" : request.getAttribute("breadcrumbs") %></td></tr>
<tr><td>adminEmail</td><td><%= request.getAttribute("adminEmail") == null ? "" : request.getAttribute("adminEmail") %></td></tr>
<tr><td>clientDownloadLink</td><td><%= request.getAttribute("clientDownloadLink") == null ? "" : request.getAttribute("clientDownloadLink") %></td></tr>
<tr><td>infoMessage</td><td><%= request.getAttribute("infoMessage") == null ? "" : request.getAttribute("infoMessage") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="cbrand">
<p>st <input type="text" name="st"></p>
<p>rebuildClient <input type="text" name="rebuildClient"></p>
<p>id <input type="text" name="id"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
