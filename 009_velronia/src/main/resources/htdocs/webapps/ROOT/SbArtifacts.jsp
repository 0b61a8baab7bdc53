<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>SbArtifacts</title></head>
<body>
<h2>SbArtifacts</h2>
<table>
<tr><td>userList</td><td><%= request.getAttribute("userList") == null ? "" : request.getAttribute("userList") %></td></tr>
<tr><td>artifacts</td><td><%= request.getAttribute("artifacts") == null ? "" : request.getAttribute("artifacts") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="sboxConfig">
<p>filteredUser <input type="text" name="filteredUser"></p>
<p>st <input type="text" name="st"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
