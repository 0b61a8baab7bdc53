<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>ActiveClientsDetails</title></head>
<body>
<h2>ActiveClientsDetails</h2>
<table>
<tr><td>breadcrumbs</td><td><%= request.getAttribute("breadcrumbs") == null ? "" : request.getAttribute("breadcrumbs") %></td></tr>
<tr><td>onePing</td><td><%= request.getAttribute("onePing") == null ? "" : request.getAttribute("onePing") %></td></tr>
<tr><td>details</td><td><%= request.getAttribute("details") == null ? "" : request.getAttribute("details") %></td></tr>
<tr><td>statCode</td><td><%= request.getAttribute("statCode") == null ? "" : request.getAttribute("statCode") %></td></tr>
<tr><td>errorMsg</td><td><%= request.getAttribute("errorMsg") == null ? "" : request.getAttribute("errorMsg") %></td></tr>
<tr><td>hideSideBar</td><td><%= request.getAttribute("hideSideBar") == null ? "" : request.getAttribute("hideSideBar") %></td></tr>
<tr><td>hideForms</td><td><%= request.getAttribute("hideForms") == null ? "" : request.getAttribute("hideForms") %></td></tr>
<tr><td>hideContextMenu</td><td><%= request.getAttribute("hideContextMenu") == null ? "" : request.getAttribute("hideContextMenu") %></td></tr>
<tr><td>hostName</td><td><%= request.getAttribute("hostName") == null ? "" : request.getAttribute("hostName") %></td></tr>
<tr><td>ipAddress</td><td><%= request.getAttribute("ipAddress") == null ? "" : request.getAttribute("ipAddress") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="ac">
<p>cpk <input type="text" name="cpk"></p>
<p>st <input type="text" name="st"></p>
<p>pn <input type="text" name="pn"></p>
<p>email <input type="text" name="email"></p>
<p>confirm <input type="text" name="confirm"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
