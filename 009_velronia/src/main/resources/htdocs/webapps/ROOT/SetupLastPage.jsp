<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>SetupLastPage</title></head>
<body>
<h2>SetupLastPage</h2>
<table>
<tr><td>errorMessage</td><td><%= request.getAttribute("errorMessage") == null ? "" : request.getAttribute("errorMessage") %></td></tr>
<tr><td>2ports</td><td><%= request.getAttribute("2ports") == null ? "" : request.getAttribute("2ports") %></td></tr>
<tr><td>connUrl</td><td><%= request.getAttribute("connUrl") == null ? "" : request.getAttribute("connUrl") %></td></tr>
<tr><td>hideForms</td><td><%= request.getAttribute("hideForms") == null ? "" : request.getAttribute("hideForms") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="setup">
<p>smtpServer <input type="text" name="smtpServer"></p>
<p>smtpUser <input type="text" name="smtpUser"></p>
<p>smtpPassword <input type="password" name="smtpPassword"></p>
<p>adminEmail <input type="text" name="adminEmail"></p>
<p>st <input type="text" name="st"></p>
<p>password1 <input type="password" name="password1"></p>
<p>password2 <input type="password" name="password2"></p>
<p>restrictToLocalhost <input type="text" name="restrictToLocalhost"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
