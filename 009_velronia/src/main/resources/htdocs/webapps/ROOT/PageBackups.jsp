<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>PageBackups</title></head>
<body>
<h2>PageBackups</h2>
<table>
<tr><td>pageBackupTip</td><td><%= request.getAttribute("pageBackupTip") == null ? "" : request.getAttribute("pageBackupTip") %></td></tr>
<tr><td>backupHolders</td><td><%= request.getAttribute("backupHolders") == null ? "" : request.getAttribute("backupHolders") %></td></tr>
<tr><td>shortName</td><td><%= request.getAttribute("shortName") == null ? "" : request.getAttribute("shortName") %></td></tr>
<tr><td>subject</td><td><%= request.getAttribute("subject") == null ? "" : request.getAttribute("subject") %></td></tr>
<tr><td>lastModified</td><td><%= request.getAttribute("lastModified") == null ? "" : request.getAttribute("lastModified") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="pageBackup">
<p>st <input type="text" name="st"></p>
<p>pageId <input type="text" name="pageId"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
