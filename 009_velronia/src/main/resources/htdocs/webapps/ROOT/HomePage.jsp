<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>HomePage</title></head>
<body>
<h2>HomePage</h2>
<table>
<tr><td>errorMessage</td><td><%= request.getAttribute("errorMessage") == null ? "" : request.getAttribute("errorMessage") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="login">
<p>uid <input type="text" name="uid"></p>
<p>pwd <input type="password" name="pwd"></p>
<p>nl <input type="text" name="nl"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
