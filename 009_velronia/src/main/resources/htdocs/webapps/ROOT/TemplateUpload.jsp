<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>TemplateUpload</title></head>
<body>
<h2>TemplateUpload</h2>
<table>
<tr><td>ft</td><td><%= request.getAttribute("ft") == null ? "" : request.getAttribute("ft") %></td></tr>
<tr><td>opp</td><td><%= request.getAttribute("opp") == null ? "" : request.getAttribute("opp") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="uploadTmpl">
<p>action <input type="text" name="action"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
