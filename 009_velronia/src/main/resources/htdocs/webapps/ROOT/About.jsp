<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>About</title></head>
<body>
<h2>About</h2>
<table>
<tr><td>breadcrumbs</td><td><%= request.getAttribute("breadcrumbs") == null ? "" : request.getAttribute("breadcrumbs") %></td></tr>
<tr><td>hideForms</td><td><%= request.getAttribute("hideForms") == null ? "" : request.getAttribute("hideForms") %></td></tr>
<tr><td>company</td><td><%= request.getAttribute("company") == null ? "" : request.getAttribute("company") %></td></tr>
<tr><td>serialNumber</td><td><%= request.getAttribute("serialNumber") == null ? "" : request.getAttribute("serialNumber") %></td></tr>
<tr><td>userLicense</td><td><%= request.getAttribute("userLicense") == null ? "" : request.getAttribute("userLicense") %></td></tr>
<tr><td>sceo</td><td><%= request.getAttribute("sceo") == null ? "" : request.getAttribute("sceo") %></td></tr>
<tr><td>afscr</td><td><%= request.getAttribute("afscr") == null ? "" : request.getAttribute("afscr") %></td></tr>
<tr><td>edition</td><td><%= request.getAttribute("edition") == null ? "" : request.getAttribute("edition") %></td></tr>
<tr><td>isMacLic</td><td><%= request.getAttribute("isMacLic") == null ? "" : request.getAttribute("isMacLic") %></td></tr>
<tr><td>showPurchase</td><td><%= request.getAttribute("showPurchase") == null ? "" : request.getAttribute("showPurchase") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="about">
<p>chksup <input type="text" name="chksup"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
