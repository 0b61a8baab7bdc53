<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>PasswordRestore</title></head>
<body>
<h2>PasswordRestore</h2>
<table>
<tr><td>errorMessage</td><td><%= request.getAttribute("errorMessage") == null ? "" : request.getAttribute("errorMessage") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="restorePassword">
<p>st <input type="text" name="st"></p>
<p>email <input type="text" name="email"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
