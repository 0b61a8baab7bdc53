<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>UserEditorFormHolder</title></head>
<body>
<h2>UserEditorFormHolder</h2>
<table>
<tr><td>errorMessage</td><td><%= request.getAttribute("errorMessage") == null ? "" : request.getAttribute("errorMessage") %></td></tr>
<tr><td>uid</td><td><%= request.getAttribute("uid") == null ? "" : request.getAttribute("uid") %></td></tr>
<tr><td>pwd</td><td><%= request.getAttribute("pwd") == null ? "" : request.getAttribute("pwd") %></td></tr>
<tr><td>owner</td><td><%= request.getAttribute("owner") == null ? "" : request.getAttribute("owner") %></td></tr>
<tr><td>sid</td><td><%= request.getAttribute("sid") == null ? "" : request.getAttribute("sid") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="siteuser">
<p>st <input type="text" name="st"></p>
<p>uid <input type="text" name="uid"></p>
<p>pwd <input type="password" name="pwd"></p>
<p>owner <input type="text" name="owner"></p>
<p>sid <input type="text" name="sid"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
