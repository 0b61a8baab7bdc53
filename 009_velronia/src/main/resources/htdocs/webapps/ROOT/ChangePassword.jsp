<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>ChangePassword</title></head>
<body>
<h2>ChangePassword</h2>
<table>
<tr><td>errorMessage</td><td><%= request.getAttribute("errorMessage") == null ? "" : request.getAttribute("errorMessage") %></td></tr>
<tr><td>userid</td><td><%= request.getAttribute("userid") == null ? "" : request.getAttribute("userid") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="changePassword">
<p>existingPwd <input type="password" name="existingPwd"></p>
<p>newPwd <input type="password" name="newPwd"></p>
<p>newPwd2 <input type="password" name="newPwd2"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
