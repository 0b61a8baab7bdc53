<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>SiteUsers</title></head>
<body>
<h2>SiteUsers</h2>
<table>
<tr><td>siteUserList</td><td><%= request.getAttribute("siteUserList") == null ? "" : request.getAttribute("siteUserList") %></td></tr>
<tr><td>errorMessage</td><td><%= request.getAttribute("errorMessage") == null ? "" : request.getAttribute("errorMessage") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="siteuser">
<p>st <input type="text" name="st"></p>
<p>sid <input type="text" name="sid"></p>
<p>uid <input type="text" name="uid"></p>
<p>pwd <input type="password" name="pwd"></p>
<p>owner <input type="text" name="owner"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
