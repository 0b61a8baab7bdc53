<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>SuppExpReminder</title></head>
<body>
<h2>SuppExpReminder</h2>
<table>
<tr><td>faction</td><td><%= request.getAttribute("faction") == null ? "" : request.getAttribute("faction") %></td></tr>
<tr><td>hasExpired</td><td><%= request.getAttribute("hasExpired") == null ? "" : request.getAttribute("hasExpired") %></td></tr>
<tr><td>expDate</td><td><%= request.getAttribute("expDate") == null ? "" : request.getAttribute("expDate") %></td></tr>
<tr><td>hideForms</td><td><%= request.getAttribute("hideForms") == null ? "" : request.getAttribute("hideForms") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="suppr">
<p>st <input type="text" name="st"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
