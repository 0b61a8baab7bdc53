<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>ipFileOptions</title></head>
<body>
<h2>ipFileOptions</h2>
<table>
<tr><td>fn</td><td><%= request.getAttribute("fn") == null ? "" : request.getAttribute("fn") %></td></tr>
<tr><td>selectedFile</td><td><%= request.getAttribute("selectedFile") == null ? "" : request.getAttribute("selectedFile") %></td></tr>
<tr><td>fileName</td><td><%= request.getAttribute("fileName") == null ? "" : request.getAttribute("fileName") %></td></tr>
<tr><td>fileSize</td><td><%= request.getAttribute("fileSize") == null ? "" : request.getAttribute("fileSize") %></td></tr>
<tr><td>fileLmd</td><td><%= request.getAttribute("fileLmd") == null ? "" : request.getAttribute("fileLmd") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="mdh">
<p>fn <input type="text" name="fn"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
