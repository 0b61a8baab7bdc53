<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>DynamicPage</title></head>
<body>
<h2>DynamicPage</h2>
<table>
<tr><td>pageId</td><td><%= request.getAttribute("pageId") == null ? "" : request.getAttribute("pageId") %></td></tr>
<tr><td>errorMessage</td><td><%= request.getAttribute("errorMessage") == null ? "" : request.getAttribute("errorMessage") %></td></tr>
<tr><td>pageUrls</td><td><%= request.getAttribute("pageUrls") == null ? "" : request.getAttribute("pageUrls") %></td></tr>
<tr><td>pageTitle</td><td><%= request.getAttribute("pageTitle") == null ? "" : request.getAttribute("pageTitle") %></td></tr>
<tr><td>metaDescription</td><td><%= request.getAttribute("metaDescription") == null ? "" : request.getAttribute("metaDescription") %></td></tr>
<tr><td>metaKeywords</td><td><%= request.getAttribute("metaKeywords") == null ? "" : request.getAttribute("metaKeywords") %></td></tr>
<tr><td>currentPageId</td><td><%= request.getAttribute("currentPageId") == null ? "" : request.getAttribute("currentPageId") %></td></tr>
<tr><td>currentPageShortName</td><td><%= request.getAttribute("currentPageShortName") == null ? "" : request.getAttribute("currentPageShortName") %></td></tr>
<tr><td>pageContents</td><td><%= request.getAttribute("pageContents") == null ? "" : request.getAttribute("pageContents") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="viewPage">
<p>id <input type="text" name="id"></p>
<p>accessKey <input type="text" name="accessKey"></p>
<p>lversion <input type="text" name="lversion"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
