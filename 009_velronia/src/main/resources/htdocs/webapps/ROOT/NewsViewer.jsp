<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>NewsViewer</title></head>
<body>
<h2>NewsViewer</h2>
<table>
<tr><td>news</td><td><%= request.getAttribute("news") == null ? "" : request.getAttribute("news") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="news">
<p>st <input type="text" name="st"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
