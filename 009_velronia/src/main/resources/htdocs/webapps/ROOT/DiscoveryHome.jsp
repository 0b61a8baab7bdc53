<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>DiscoveryHome</title></head>
<body>
<h2>DiscoveryHome</h2>
<table>
<tr><td>discoveryEnabled</td><td><%= request.getAttribute("discoveryEnabled") == null ? "" : request.getAttribute("discoveryEnabled") %></td></tr>
<tr><td>discoverySubDomain</td><td><%= request.getAttribute("discoverySubDomain") == null ? "" : request.getAttribute("discoverySubDomain") %></td></tr>
<tr><td>discoveryPort</td><td><%= request.getAttribute("discoveryPort") == null ? "" : request.getAttribute("discoveryPort") %></td></tr>
<tr><td>msg</td><td><%= request.getAttribute("msg") == null ? "" : request.getAttribute("msg") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="discovery">
<p>st <input type="text" name="st"></p>
<p>discoveryEnabled <input type="text" name="discoveryEnabled"></p>
<p>discoverySubDomain <input type="text" name="discoverySubDomain"></p>
<p>discoveryPort <input type="text" name="discoveryPort"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
