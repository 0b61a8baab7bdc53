<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>HostNamesForSite</title></head>
<body>
<h2>HostNamesForSite</h2>
<table>
<tr><td>domainNames</td><td><%= request.getAttribute("domainNames") == null ? "" : request.getAttribute("domainNames") %></td></tr>
<tr><td>showSiteName</td><td><%= request.getAttribute("showSiteName") == null ? "" : request.getAttribute("showSiteName") %></td></tr>
<tr><td>allowAddition</td><td><%= request.getAttribute("allowAddition") == null ? "" : request.getAttribute("allowAddition") %></td></tr>
<tr><td>totalLimit</td><td><%= request.getAttribute("totalLimit") == null ? "" : request.getAttribute("totalLimit") %></td></tr>
<tr><td>builtinHostName</td><td><%= request.getAttribute("builtinHostName") == null ? "" : request.getAttribute("builtinHostName") %></td></tr>
<tr><td>siteName</td><td><%= request.getAttribute("siteName") == null ? "" : request.getAttribute("siteName") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="hostNames">
<p>st <input type="text" name="st"></p>
<p>newHostName <input type="text" name="newHostName"></p>
<p>newSiteName <input type="text" name="newSiteName"></p>
<p>hname <input type="text" name="hname"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
