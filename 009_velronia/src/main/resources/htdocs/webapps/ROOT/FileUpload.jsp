<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>FileUpload</title></head>
<body>
<h2>FileUpload</h2>
<table>
<tr><td>ft</td><td><%= request.getAttribute("ft") == null ? "" : request.getAttribute("ft") %></td></tr>
<tr><td>infoMsg</td><td><%= request.getAttribute("infoMsg") == null ? "" : request.getAttribute("infoMsg") %></td></tr>
<tr><td>subdir</td><td><%= request.getAttribute("subdir") == null ? "" : request.getAttribute("subdir") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="fileUpload">
<p>ft <input type="text" name="ft"></p>
<p>action <input type="text" name="action"></p>
<p>subdir <input type="text" name="subdir"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
