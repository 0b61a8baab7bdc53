<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>UserConfig</title></head>
<body>
<h2>UserConfig</h2>
<table>
<tr><td>urlForNewUser</td><td><%= request.getAttribute("urlForNewUser") == null ? "" : request.getAttribute("urlForNewUser") %></td></tr>
<tr><td>hideForms</td><td><%= request.getAttribute("hideForms") == null ? "" : request.getAttribute("hideForms") %></td></tr>
<tr><td>users</td><td><table>
<tr><th>login</th><th>fullName</th><th>repositoryPath</th><th>diskQuotaString</th><th>formattedDiskUsage</th><th>numVersionsToKeep</th><th>daysForDeleteRetention</th><th>profileCount</th><th>bandwidth</th><th>reportRecipient</th><th>selFilter</th><th>active</th></tr>
<% if (request.getAttribute("users") != null) for (Object ob : (java.util.Collection) request.getAttribute("users")) { com.velronia.syncrify.bean.UserBean b = (com.velronia.syncrify.bean.UserBean) ob; %>
<tr><td><%= b.getLogin() %></td><td><%= b.getFullName() %></td><td><%= b.getRepositoryPath() %></td><td><%= b.getDiskQuotaString() %></td><td><%= b.getFormattedDiskUsage() %></td><td><%= b.getNumVersionsToKeep() %></td><td><%= b.getDaysForDeleteRetention() %></td><td><%= b.getProfileCount() %></td><td><%= b.getBandwidth() %></td><td><%= b.getReportRecipient() %></td><td><%= b.getSelFilter() %></td><td><%= b.isActive() %></td></tr>
<% } %>
</table></td></tr>
<tr><td>defaultRepPath</td><td><%= request.getAttribute("defaultRepPath") == null ? "" : request.getAttribute("defaultRepPath") %></td></tr>
<tr><td>errorMessage</td><td><%= request.getAttribute("errorMessage") == null ? "" : request.getAttribute("errorMessage") %></td></tr>
<tr><td>numVersionsToKeep</td><td><%= request.getAttribute("numVersionsToKeep") == null ? "" : request.getAttribute("numVersionsToKeep") %></td></tr>
<tr><td>diskQuota</td><td><%= request.getAttribute("diskQuota") == null ? "" : request.getAttribute("diskQuota") %></td></tr>
<tr><td>password</td><td><%= request.getAttribute("password") == null ? "" : request.getAttribute("password") %></td></tr>
<tr><td>fullName</td><td><%= request.getAttribute("fullName") == null ? "" : request.getAttribute("fullName") %></td></tr>
<tr><td>email</td><td><%= request.getAttribute("email") == null ? "" : request.getAttribute("email") %></td></tr>
<tr><td>login</td><td><%= request.getAttribute("login") == null ? "" : request.getAttribute("login") %></td></tr>
<tr><td>requiredBandwidthInKBPS</td><td><%= request.getAttribute("requiredBandwidthInKBPS") == null ? "" : request.getAttribute("requiredBandwidthInKBPS") %></td></tr>
<tr><td>selFilter</td><td><%= request.getAttribute("selFilter") == null ? "" : request.getAttribute("selFilter") %></td></tr>
<tr><td>reportRecipient</td><td><%= request.getAttribute("reportRecipient") == null ? "" : request.getAttribute("reportRecipient") %></td></tr>
<tr><td>displayEmail</td><td><%= request.getAttribute("displayEmail") == null ? "" : request.getAttribute("displayEmail") %></td></tr>
<tr><td>active</td><td><%= request.getAttribute("active") == null ? "" : request.getAttribute("active") %></td></tr>
<tr><td>daysForDeleteRetention</td><td><%= request.getAttribute("daysForDeleteRetention") == null ? "" : request.getAttribute("daysForDeleteRetention") %></td></tr>
<tr><td>allowIPRestrictionViaGui</td><td><%= request.getAttribute("allowIPRestrictionViaGui") == null ? "" : request.getAttribute("allowIPRestrictionViaGui") %></td></tr>
<tr><td>allowedIPAddresses</td><td><%= request.getAttribute("allowedIPAddresses") == null ? "" : request.getAttribute("allowedIPAddresses") %></td></tr>
<tr><td>holders</td><td><%= request.getAttribute("holders") == null ? "" : request.getAttribute("holders") %></td></tr>
<tr><td>userName</td><td><%= request.getAttribute("userName") == null ? "" : request.getAttribute("userName") %></td></tr>
<tr><td>delRetention</td><td><%= request.getAttribute("delRetention") == null ? "" : request.getAttribute("delRetention") %></td></tr>
<tr><td>infoMessage</td><td><%= request.getAttribute("infoMessage") == null ? "" : request.getAttribute("infoMessage") %></td></tr>
<tr><td>piro</td><td><%= request.getAttribute("piro") == null ? "" : request.getAttribute("piro") %></td></tr>
<tr><td>eil</td><td><%= request.getAttribute("eil") == null ? "" : request.getAttribute("eil") %></td></tr>
<tr><td>maxRuntime</td><td><%= request.getAttribute("maxRuntime") == null ? "" : request.getAttribute("maxRuntime") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="manageUsers">
<p>st <input type="text" name="st"></p>
<p>fullName <input type="text" name="fullName"></p>
<p>login <input type="text" name="login"></p>
<p>password <input type="password" name="password"></p>
<% if (request.getAttribute("showAjaxOpenFileDlg.css") != null) { %>
<p>selectedPath <span id="path"></span><span id="browse"></span></p>
<% } else { %>
<p>selectedPath <input type="text" name="selectedPath"></p>
<% } %>
<p>diskQuota <input type="text" name="diskQuota"></p>
<p>numVersionsToKeep <input type="text" name="numVersionsToKeep"></p>
<p>email <input type="text" name="email"></p>
<p>active <input type="text" name="active"></p>
<p>reportRecipient <input type="text" name="reportRecipient"></p>
<p>daysForDeleteRetention <input type="text" name="daysForDeleteRetention"></p>
<p>requiredBandwidthInKBPS <input type="text" name="requiredBandwidthInKBPS"></p>
<p>allowedIPAddresses <input type="text" name="allowedIPAddresses"></p>
<p>selFilter <input type="text" name="selFilter"></p>
<p>profileName <input type="text" name="profileName"></p>
<p>maxRuntime <input type="text" name="maxRuntime"></p>
<p><input type="submit" value="Submit"></p>
</form>
<% if (request.getAttribute("showAjaxOpenFileDlg.css") != null) { %>
<script type="text/javascript" src="ajaxofd/ajaxofd.nocache.js"></script>
<% } %>
</body>
</html>
