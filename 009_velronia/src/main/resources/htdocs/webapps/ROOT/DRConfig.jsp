<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>DRConfig</title></head>
<body>
<h2>DRConfig</h2>
<table>
<tr><td>drDisabled</td><td><%= request.getAttribute("drDisabled") == null ? "" : request.getAttribute("drDisabled") %></td></tr>
<tr><td>drSlave</td><td><%= request.getAttribute("drSlave") == null ? "" : request.getAttribute("drSlave") %></td></tr>
<tr><td>drMaster</td><td><%= request.getAttribute("drMaster") == null ? "" : request.getAttribute("drMaster") %></td></tr>
<tr><td>slaveList</td><td><%= request.getAttribute("slaveList") == null ? "" : request.getAttribute("slaveList") %></td></tr>
<tr><td>errorMessage</td><td><%= request.getAttribute("errorMessage") == null ? "" : request.getAttribute("errorMessage") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="drsc">
<p>st <input type="text" name="st"></p>
<p>i <input type="text" name="i"></p>
<p>drType <input type="text" name="drType"></p>
<p>aNewServer <input type="text" name="aNewServer"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
