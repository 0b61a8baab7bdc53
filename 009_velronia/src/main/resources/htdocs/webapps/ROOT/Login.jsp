<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Login</title></head>
<body>
<h2>Login</h2>
<table>
<tr><td>errorMessage</td><td><%= request.getAttribute("errorMessage") == null ? "" : request.getAttribute("errorMessage") %></td></tr>
<tr><td>userid</td><td><%= request.getAttribute("userid") == null ? "" : request.getAttribute("userid") %></td></tr>
<tr><td>nextLink</td><td><%= request.getAttribute("nextLink") == null ? "" : request.getAttribute("nextLink") %></td></tr>
<tr><td>hidePwdForgot</td><td><%= request.getAttribute("hidePwdForgot") == null ? "" : request.getAttribute("hidePwdForgot") %></td></tr>
<tr><td>overwriteOperator</td><td><%= request.getAttribute("overwriteOperator") == null ? "" : request.getAttribute("overwriteOperator") %></td></tr>
<tr><td>originalOperator</td><td><%= request.getAttribute("originalOperator") == null ? "" : request.getAttribute("originalOperator") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="login">
<p>uid <input type="text" name="uid"></p>
<p>pwd <input type="password" name="pwd"></p>
<% if (request.getAttribute("nextLink") != null) { %><input type="hidden" name="nl" value="<%= request.getAttribute("nextLink") %>"><% } %>
<p>ucode <input type="text" name="ucode"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
