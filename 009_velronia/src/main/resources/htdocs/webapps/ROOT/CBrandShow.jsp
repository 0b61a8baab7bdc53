<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>CBrandShow</title></head>
<body>
<h2>CBrandShow</h2>
<table>
<tr><td>language</td><td><%= request.getAttribute("language") == null ? "" : request.getAttribute("language") %></td></tr>
<tr><td>trial</td><td><%= request.getAttribute("trial") == null ? "" : request.getAttribute("trial") %></td></tr>
<tr><td>cProp</td><td><%= request.getAttribute("cProp") == null ? "" : request.getAttribute("cProp") %></td></tr>
<tr><td>rebuildClient</td><td><%= request.getAttribute("rebuildClient") == null ? "" : request.getAttribute("rebuildClient") %></td></tr>
<tr><td>breadcrumbs</td><td><%= request.getAttribute("breadcrumbs") == null ? "" : request.getAttribute("breadcrumbs") %></td></tr>
<tr><td>adminEmail</td><td><%= request.getAttribute("adminEmail") == null ? "" : request.getAttribute("adminEmail") %></td></tr>
<tr><td>clientDownloadLink</td><td><%= request.getAttribute("clientDownloadLink") == null ? "" : request.getAttribute("clientDownloadLink") %></td></tr>
<tr><td>infoMessage</td><td><%= request.getAttribute("infoMessage") == null ? "" : request.getAttribute("infoMessage") %></td></tr>
<tr><td>errorMsg</td><td><%= request.getAttribute("errorMsg") == null ? "" : request.getAttribute("errorMsg") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="cbrand">
<p>overwrite <input type="text" name="overwrite"></p>
<p>st <input type="text" name="st"></p>
<p>rebuildClient <input type="text" name="rebuildClient"></p>
<p>id <input type="text" name="id"></p>
<p>titleImageBC <input type="text" name="titleImageBC"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
