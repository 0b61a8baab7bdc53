<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>AdminHome</title></head>
<body>
<h2>AdminHome</h2>
<table>
<tr><td>breadcrumbs</td><td><%= request.getAttribute("breadcrumbs") == null ? "" : request.getAttribute("breadcrumbs") %></td></tr>
<tr><td>selectedTab</td><td><%= request.getAttribute("selectedTab") == null ? "" : request.getAttribute("selectedTab") %></td></tr>
<tr><td>ipAddress</td><td><%= request.getAttribute("ipAddress") == null ? "" : request.getAttribute("ipAddress") %></td></tr>
<tr><td>subnetMask</td><td><%= request.getAttribute("subnetMask") == null ? "" : request.getAttribute("subnetMask") %></td></tr>
<tr><td>gateway</td><td><%= request.getAttribute("gateway") == null ? "" : request.getAttribute("gateway") %></td></tr>
<tr><td>dnsServer</td><td><%= request.getAttribute("dnsServer") == null ? "" : request.getAttribute("dnsServer") %></td></tr>
<tr><td>errorMessage</td><td><%= request.getAttribute("errorMessage") == null ? "" : request.getAttribute("errorMessage") %></td></tr>
<tr><td>restartNeeded</td><td><%= request.getAttribute("restartNeeded") == null ? "" : request.getAttribute("restartNeeded") %></td></tr>
<tr><td>filePaths</td><td><%= request.getAttribute("filePaths") == null ? "" : request.getAttribute("filePaths") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="adminHome">
<p>st <input type="text" name="st"></p>
<p>ipAddress <input type="text" name="ipAddress"></p>
<p>subnetMask <input type="text" name="subnetMask"></p>
<p>gateway <input type="text" name="gateway"></p>
<p>dnsServer <input type="text" name="dnsServer"></p>
<p>httpPort <input type="text" name="httpPort"></p>
<p>httpPort2 <input type="text" name="httpPort2"></p>
<p>httpPortSSL <input type="text" name="httpPortSSL"></p>
<p>useUpnp <input type="text" name="useUpnp"></p>
<p>adminEmail <input type="text" name="adminEmail"></p>
<p>smtpServer <input type="text" name="smtpServer"></p>
<p>smtpPort <input type="text" name="smtpPort"></p>
<p>smtpUser <input type="text" name="smtpUser"></p>
<p>smtpPassword <input type="password" name="smtpPassword"></p>
<p>smtpSecurity <input type="text" name="smtpSecurity"></p>
<p>adminPassword <input type="password" name="adminPassword"></p>
<p>restrictAdminToLocalhost <input type="text" name="restrictAdminToLocalhost"></p>
<p>alertInvalidPassword <input type="password" name="alertInvalidPassword"></p>
<p>blockIP <input type="text" name="blockIP"></p>
<p>alertManualPath <input type="text" name="alertManualPath"></p>
<p>alertWriteToReadOnly <input type="text" name="alertWriteToReadOnly"></p>
<p>alertReadFromWriteOnly <input type="text" name="alertReadFromWriteOnly"></p>
<p>disableCSRFPrevention <input type="text" name="disableCSRFPrevention"></p>
<p>httpProxyHost <input type="text" name="httpProxyHost"></p>
<p>httpProxyPort <input type="text" name="httpProxyPort"></p>
<p>httpProxyUser <input type="text" name="httpProxyUser"></p>
<p>httpProxyPassword <input type="password" name="httpProxyPassword"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
