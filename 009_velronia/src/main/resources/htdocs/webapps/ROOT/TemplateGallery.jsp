<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>TemplateGallery</title></head>
<body>
<h2>TemplateGallery</h2>
<table>
<tr><td>categoryOptions</td><td><%= request.getAttribute("categoryOptions") == null ? "" : request.getAttribute("categoryOptions") %></td></tr>
<tr><td>currentOpp</td><td><%= request.getAttribute("currentOpp") == null ? "" : request.getAttribute("currentOpp") %></td></tr>
<tr><td>templates</td><td><%= request.getAttribute("templates") == null ? "" : request.getAttribute("templates") %></td></tr>
<tr><td>imagePreviewStyle</td><td><%= request.getAttribute("imagePreviewStyle") == null ? "" : request.getAttribute("imagePreviewStyle") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="existingTemplates">
<p>p <input type="text" name="p"></p>
<p>categoryName <input type="text" name="categoryName"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
