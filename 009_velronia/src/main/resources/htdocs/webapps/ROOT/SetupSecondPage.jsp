<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>SetupSecondPage</title></head>
<body>
<h2>SetupSecondPage</h2>
<table>
<tr><td>hideForms</td><td><%= request.getAttribute("hideForms") == null ? "" : request.getAttribute("hideForms") %></td></tr>
<tr><td>errorMessage</td><td><%= request.getAttribute("errorMessage") == null ? "" : request.getAttribute("errorMessage") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="setup">
<p>st <input type="text" name="st"></p>
<p>password1 <input type="password" name="password1"></p>
<p>password2 <input type="password" name="password2"></p>
<p>restrictToLocalhost <input type="text" name="restrictToLocalhost"></p>
<p>adminEmail <input type="text" name="adminEmail"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
