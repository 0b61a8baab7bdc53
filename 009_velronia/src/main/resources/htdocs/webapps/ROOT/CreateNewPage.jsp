<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>CreateNewPage</title></head>
<body>
<h2>CreateNewPage</h2>
<table>
<tr><td>categoryOptions</td><td><%= request.getAttribute("categoryOptions") == null ? "" : request.getAttribute("categoryOptions") %></td></tr>
<tr><td>parentPagesOptions</td><td><%= request.getAttribute("parentPagesOptions") == null ? "" : request.getAttribute("parentPagesOptions") %></td></tr>
<tr><td>shortName</td><td><%= request.getAttribute("shortName") == null ? "" : request.getAttribute("shortName") %></td></tr>
<tr><td>content</td><td><%= request.getAttribute("content") == null ? "" : request.getAttribute("content") %></td></tr>
<tr><td>siteName</td><td><%= request.getAttribute("siteName") == null ? "" : request.getAttribute("siteName") %></td></tr>
<tr><td>subject</td><td><%= request.getAttribute("subject") == null ? "" : request.getAttribute("subject") %></td></tr>
<tr><td>pageId</td><td><%= request.getAttribute("pageId") == null ? "" : request.getAttribute("pageId") %></td></tr>
<tr><td>message</td><td><%= request.getAttribute("message") == null ? "" : request.getAttribute("message") %></td></tr>
<tr><td>id</td><td><%= request.getAttribute("id") == null ? "" : request.getAttribute("id") %></td></tr>
<tr><td>keywords</td><td><%= request.getAttribute("keywords") == null ? "" : request.getAttribute("keywords") %></td></tr>
<tr><td>description</td><td><%= request.getAttribute("description") == null ? "" : request.getAttribute("description") %></td></tr>
<tr><td>lastSelectedTab</td><td><%= request.getAttribute("lastSelectedTab") == null ? "" : request.getAttribute("lastSelectedTab") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="pageManager">
<p>shortName <input type="text" name="shortName"></p>
<p>pType <input type="text" name="pType"></p>
<p>txt_subject <input type="text" name="txt_subject"></p>
<p>txt_metaDescription <input type="text" name="txt_metaDescription"></p>
<p>txt_metaKeywords <input type="text" name="txt_metaKeywords"></p>
<p>actualBodyText <input type="text" name="actualBodyText"></p>
<p>sel_category <input type="text" name="sel_category"></p>
<p>parentId <input type="text" name="parentId"></p>
<p>lastSelectedTab <input type="text" name="lastSelectedTab"></p>
<p>pageId <input type="text" name="pageId"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
