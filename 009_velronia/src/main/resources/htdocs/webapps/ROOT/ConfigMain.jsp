<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>ConfigMain</title></head>
<body>
<h2>ConfigMain</h2>
<table>
<tr><td>breadcrumbs</td><td><%= request.getAttribute("breadcrumbs") == null ? "" : request.getAttribute("breadcrumbs") %></td></tr>
<tr><td>httpPort</td><td><%= request.getAttribute("httpPort") == null ? "" : request.getAttribute("httpPort") %></td></tr>
<tr><td>httpPort2</td><td><%= request.getAttribute("httpPort2") == null ? "" : request.getAttribute("httpPort2") %></td></tr>
<tr><td>httpPortSSL</td><td><%= request.getAttribute("httpPortSSL") == null ? "" : request.getAttribute("httpPortSSL") %></td></tr>
<tr><td>useUpnp</td><td><%= request.getAttribute("useUpnp") == null ? "" : request.getAttribute("useUpnp") %></td></tr>
<tr><td>smtpServer</td><td><%= request.getAttribute("smtpServer") == null ? "" : request.getAttribute("smtpServer") %></td></tr>
<tr><td>smtpPort</td><td><%= request.getAttribute("smtpPort") == null ? "" : request.getAttribute("smtpPort") %></td></tr>
<tr><td>smtpUser</td><td><%= request.getAttribute("smtpUser") == null ? "" : request.getAttribute("smtpUser") %></td></tr>
<tr><td>smtpPassword</td><td><%= request.getAttribute("smtpPassword") == null ? "" : request.getAttribute("smtpPassword") %></td></tr>
<tr><td>smtpSecurity</td><td><%= request.getAttribute("smtpSecurity") == null ? "" : request.getAttribute("smtpSecurity") %></td></tr>
<tr><td>adminEmail</td><td><%= request.getAttribute("adminEmail") == null ? "" : request.getAttribute("adminEmail") %></td></tr>
<tr><td>restrictAdminToLocalhost</td><td><%= request.getAttribute("restrictAdminToLocalhost") == null ? "" : request.getAttribute("restrictAdminToLocalhost") %></td></tr>
<tr><td>alertInvalidPassword</td><td><%= request.getAttribute("alertInvalidPassword") == null ? "" : request.getAttribute("alertInvalidPassword") %></td></tr>
<tr><td>blockIP</td><td><%= request.getAttribute("blockIP") == null ? "" : request.getAttribute("blockIP") %></td></tr>
<tr><td>alertManualPath</td><td><%= request.getAttribute("alertManualPath") == null ? "" : request.getAttribute("alertManualPath") %></td></tr>
<tr><td>alertWriteToReadOnly</td><td><%= request.getAttribute("alertWriteToReadOnly") == null ? "" : request.getAttribute("alertWriteToReadOnly") %></td></tr>
<tr><td>alertReadFromWriteOnly</td><td><%= request.getAttribute("alertReadFromWriteOnly") == null ? "" : request.getAttribute("alertReadFromWriteOnly") %></td></tr>
<tr><td>disableCSRFPrevention</td><td><%= request.getAttribute("disableCSRFPrevention") == null ? "" : request.getAttribute("disableCSRFPrevention") %></td></tr>
<tr><td>httpProxyHost</td><td><%= request.getAttribute("httpProxyHost") == null ? "" : request.getAttribute("httpProxyHost") %></td></tr>
<tr><td>httpProxyPort</td><td><%= request.getAttribute("httpProxyPort") == null ? "" : request.getAttribute("httpProxyPort") %></td></tr>
<tr><td>httpProxyPortSSL</td><td><%= request.getAttribute("httpProxyPortSSL") == null ? "" : request.getAttribute("httpProxyPortSSL") %></td></tr>
<tr><td>httpProxyHostBypass</td><td><%= request.getAttribute("httpProxyHostBypass") == null ? "" : request.getAttribute("httpProxyHostBypass") %></td></tr>
<tr><td>httpProxyUser</td><td><%= request.getAttribute("httpProxyUser") == null ? "" : request.getAttribute("httpProxyUser") %></td></tr>
<tr><td>httpProxyPassword</td><td><%= request.getAttribute("httpProxyPassword") == null ? "" : request.getAttribute("httpProxyPassword") %></td></tr>
<tr><td>showAdvancedAdmin</td><td><%= request.getAttribute("showAdvancedAdmin") == null ? "" : request.getAttribute("showAdvancedAdmin") %></td></tr>
<tr><td>showProxyTab</td><td><%= request.getAttribute("showProxyTab") == null ? "" : request.getAttribute("showProxyTab") %></td></tr>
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
<p>showProxy <input type="text" name="showProxy"></p>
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
