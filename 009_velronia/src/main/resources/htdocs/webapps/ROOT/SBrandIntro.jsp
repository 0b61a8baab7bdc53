<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>SBrandIntro</title></head>
<body>
<h2>SBrandIntro</h2>
<table>
<tr><td>breadcrumbs</td><td><%= request.getAttribute("breadcrumbs") == null ? "" : request.getAttribute("breadcrumbs") %></td></tr>
<tr><td>brandingFolder</td><td><%= request.getAttribute("brandingFolder") == null ? "" : request.getAttribute("brandingFolder") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="sbrand">
<p>st <input type="text" name="st"></p>
<p>bType <input type="text" name="bType"></p>
<p>line1 <input type="text" name="line1"></p>
<p>line2 <input type="text" name="line2"></p>
<p>logoImage <input type="text" name="logoImage"></p>
<p>rightImage <input type="text" name="rightImage"></p>
<p>hideFaq <input type="text" name="hideFaq"></p>
<p>companyHome <input type="text" name="companyHome"></p>
<p>supportUrl <input type="text" name="supportUrl"></p>
<p>aboutUrl <input type="text" name="aboutUrl"></p>
<p>searchUrl <input type="text" name="searchUrl"></p>
<p>browserTitle <input type="text" name="browserTitle"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
