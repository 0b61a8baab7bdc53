<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>AddSiteMenu</title></head>
<body>
<h2>AddSiteMenu</h2>
<table>
<tr><td>existingPageOptions</td><td><%= request.getAttribute("existingPageOptions") == null ? "" : request.getAttribute("existingPageOptions") %></td></tr>
<tr><td>mId</td><td><%= request.getAttribute("mId") == null ? "" : request.getAttribute("mId") %></td></tr>
<tr><td>menuText</td><td><%= request.getAttribute("menuText") == null ? "" : request.getAttribute("menuText") %></td></tr>
<tr><td>menuLink</td><td><%= request.getAttribute("menuLink") == null ? "" : request.getAttribute("menuLink") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="modifySiteMenu">
<p>sb <input type="text" name="sb"></p>
<p>name <input type="text" name="name"></p>
<p>id <input type="text" name="id"></p>
<p>txt_menuName <input type="text" name="txt_menuName"></p>
<p>txt_menuText <input type="text" name="txt_menuText"></p>
<p>txt_menuLink <input type="text" name="txt_menuLink"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
