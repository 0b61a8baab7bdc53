<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>AdvancedPageOptionsForm</title></head>
<body>
<h2>AdvancedPageOptionsForm</h2>
<table>
<tr><td>existingKeys</td><td><%= request.getAttribute("existingKeys") == null ? "" : request.getAttribute("existingKeys") %></td></tr>
<tr><td>shortName</td><td><%= request.getAttribute("shortName") == null ? "" : request.getAttribute("shortName") %></td></tr>
<tr><td>keywords</td><td><%= request.getAttribute("keywords") == null ? "" : request.getAttribute("keywords") %></td></tr>
<tr><td>description</td><td><%= request.getAttribute("description") == null ? "" : request.getAttribute("description") %></td></tr>
<tr><td>accessKey</td><td><%= request.getAttribute("accessKey") == null ? "" : request.getAttribute("accessKey") %></td></tr>
<tr><td>pageId</td><td><%= request.getAttribute("pageId") == null ? "" : request.getAttribute("pageId") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="advancedPageOptions">
<p>id <input type="text" name="id"></p>
<p>st <input type="text" name="st"></p>
<p>metaKeywords <input type="text" name="metaKeywords"></p>
<p>metaDescription <input type="text" name="metaDescription"></p>
<p>accessKey <input type="text" name="accessKey"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
