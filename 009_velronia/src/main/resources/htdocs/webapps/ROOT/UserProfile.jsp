<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>UserProfile</title></head>
<body>
<h2>UserProfile</h2>
<table>
<tr><td>userName</td><td><%= request.getAttribute("userName") == null ? "" : request.getAttribute("userName") %></td></tr>
<tr><td>profiles</td><td><table>
<tr><th>profileName</th><th>diskUsed</th><th>lastAccessDate</th><th>encrypted</th><th>readonly</th></tr>
<% if (request.getAttribute("profiles") != null) for (Object ob : (java.util.Collection) request.getAttribute("profiles")) { com.velronia.syncrify.bean.UserProfileBean b = (com.velronia.syncrify.bean.UserProfileBean) ob; %>
<tr><td><%= b.getProfileName() %></td><td><%= b.getDiskUsed() %></td><td><%= b.getLastAccessDate() %></td><td><%= b.getEncrypted() %></td><td><%= b.isReadonly() %></td></tr>
<% } %>
</table></td></tr>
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
<tr><td>delRetention</td><td><%= request.getAttribute("delRetention") == null ? "" : request.getAttribute("delRetention") %></td></tr>
<tr><td>infoMessage</td><td><%= request.getAttribute("infoMessage") == null ? "" : request.getAttribute("infoMessage") %></td></tr>
<tr><td>piro</td><td><%= request.getAttribute("piro") == null ? "" : request.getAttribute("piro") %></td></tr>
<tr><td>eil</td><td><%= request.getAttribute("eil") == null ? "" : request.getAttribute("eil") %></td></tr>
<tr><td>maxRuntime</td><td><%= request.getAttribute("maxRuntime") == null ? "" : request.getAttribute("maxRuntime") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="manageUsers">
<p>email <input type="text" name="email"></p>
<p>st <input type="text" name="st"></p>
<p>fullName <input type="text" name="fullName"></p>
<p>login <input type="text" name="login"></p>
<p>password <input type="password" name="password"></p>
<p>selectedPath <input type="text" name="selectedPath"></p>
<p>diskQuota <input type="text" name="diskQuota"></p>
<p>numVersionsToKeep <input type="text" name="numVersionsToKeep"></p>
<p>active <input type="text" name="active"></p>
<p>reportRecipient <input type="text" name="reportRecipient"></p>
<p>daysForDeleteRetention <input type="text" name="daysForDeleteRetention"></p>
<p>requiredBandwidthInKBPS <input type="text" name="requiredBandwidthInKBPS"></p>
<p>allowedIPAddresses <input type="text" name="allowedIPAddresses"></p>
<p>selFilter <input type="text" name="selFilter"></p>
<p>profileName <input type="text" name="profileName"></p>
<p>maxRuntime <input type="text" name="maxRuntime"></p>
<p>ip <input type="text" name="ip"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
