<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>ChangeUserPwd</title></head>
<body>
<h2>ChangeUserPwd</h2>
<table>
<tr><td>error</td><td><%= request.getAttribute("error") == null ? "" : request.getAttribute("error") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="changeUserPassword">
<p>st <input type="text" name="st"></p>
<p>extPwd <input type="password" name="extPwd"></p>
<p>newPwd <input type="password" name="newPwd"></p>
<p>newPwdC <input type="password" name="newPwdC"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
