<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>AdvancedFields</title></head>
<body>
<h2>AdvancedFields</h2>
<table>
<tr><td>breadcrumbs</td><td><%= request.getAttribute("breadcrumbs") == null ? "" : request.getAttribute("breadcrumbs") %></td></tr>
<tr><td>clientLogFolder</td><td><%= request.getAttribute("clientLogFolder") == null ? "" : request.getAttribute("clientLogFolder") %></td></tr>
<tr><td>forceClientToUseFolderCache</td><td><%= request.getAttribute("forceClientToUseFolderCache") == null ? "" : request.getAttribute("forceClientToUseFolderCache") %></td></tr>
<tr><td>saveClientBackupLog</td><td><%= request.getAttribute("saveClientBackupLog") == null ? "" : request.getAttribute("saveClientBackupLog") %></td></tr>
<tr><td>emailSenderName</td><td><%= request.getAttribute("emailSenderName") == null ? "" : request.getAttribute("emailSenderName") %></td></tr>
<tr><td>globalSelFilter</td><td><%= request.getAttribute("globalSelFilter") == null ? "" : request.getAttribute("globalSelFilter") %></td></tr>
<tr><td>disableServerToClient</td><td><%= request.getAttribute("disableServerToClient") == null ? "" : request.getAttribute("disableServerToClient") %></td></tr>
<tr><td>notifyAdminForNewVer</td><td><%= request.getAttribute("notifyAdminForNewVer") == null ? "" : request.getAttribute("notifyAdminForNewVer") %></td></tr>
<tr><td>ssCacheEnabled</td><td><%= request.getAttribute("ssCacheEnabled") == null ? "" : request.getAttribute("ssCacheEnabled") %></td></tr>
<tr><td>infoMessage</td><td><%= request.getAttribute("infoMessage") == null ? "" : request.getAttribute("infoMessage") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="config">
<p>st <input type="text" name="st"></p>
<p>forceClientToUseFolderCache <input type="text" name="forceClientToUseFolderCache"></p>
<p>saveClientBackupLog <input type="text" name="saveClientBackupLog"></p>
<p>disableServerToClient <input type="text" name="disableServerToClient"></p>
<p>notifyAdminForNewVer <input type="text" name="notifyAdminForNewVer"></p>
<p>ssCacheEnabled <input type="text" name="ssCacheEnabled"></p>
<p>emailSenderName <input type="text" name="emailSenderName"></p>
<p>globalSelFilter <input type="text" name="globalSelFilter"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
