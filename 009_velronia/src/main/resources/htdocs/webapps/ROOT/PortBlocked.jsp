<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>PortBlocked</title></head>
<body>
<h2>PortBlocked</h2>
<table>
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
