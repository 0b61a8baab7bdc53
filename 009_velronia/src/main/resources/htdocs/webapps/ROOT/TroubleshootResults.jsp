<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>TroubleshootResults</title></head>
<body>
<h2>TroubleshootResults</h2>
<table>
<tr><td>connToInternet</td><td><%= request.getAttribute("connToInternet") == null ? "" : request.getAttribute("connToInternet") %></td></tr>
<tr><td>usingLatestVersion</td><td><%= request.getAttribute("usingLatestVersion") == null ? "" : request.getAttribute("usingLatestVersion") %></td></tr>
<tr><td>connToDB</td><td><%= request.getAttribute("connToDB") == null ? "" : request.getAttribute("connToDB") %></td></tr>
<tr><td>httpPortResults</td><td><%= request.getAttribute("httpPortResults") == null ? "" : request.getAttribute("httpPortResults") %></td></tr>
<tr><td>httpPort2Results</td><td><%= request.getAttribute("httpPort2Results") == null ? "" : request.getAttribute("httpPort2Results") %></td></tr>
<tr><td>httpPortSSLResults</td><td><%= request.getAttribute("httpPortSSLResults") == null ? "" : request.getAttribute("httpPortSSLResults") %></td></tr>
<tr><td>httpPort</td><td><%= request.getAttribute("httpPort") == null ? "" : request.getAttribute("httpPort") %></td></tr>
<tr><td>httpPort2</td><td><%= request.getAttribute("httpPort2") == null ? "" : request.getAttribute("httpPort2") %></td></tr>
<tr><td>httpPortSSL</td><td><%= request.getAttribute("httpPortSSL") == null ? "" : request.getAttribute("httpPortSSL") %></td></tr>
<tr><td>smtpRC</td><td><%= request.getAttribute("smtpRC") == null ? "" : request.getAttribute("smtpRC") %></td></tr>
<tr><td>smtpError</td><td><%= request.getAttribute("smtpError") == null ? "" : request.getAttribute("smtpError") %></td></tr>
<tr><td>adminEmail</td><td><%= request.getAttribute("adminEmail") == null ? "" : request.getAttribute("adminEmail") %></td></tr>
<tr><td>showLocalFW</td><td><%= request.getAttribute("showLocalFW") == null ? "" : request.getAttribute("showLocalFW") %></td></tr>
<tr><td>localFWStatus</td><td><%= request.getAttribute("localFWStatus") == null ? "" : request.getAttribute("localFWStatus") %></td></tr>
<tr><td>lfwDescrip</td><td><%= request.getAttribute("lfwDescrip") == null ? "" : request.getAttribute("lfwDescrip") %></td></tr>
<tr><td>readSpeedUserRepository</td><td><%= request.getAttribute("readSpeedUserRepository") == null ? "" : request.getAttribute("readSpeedUserRepository") %></td></tr>
<tr><td>speedTestFileSize</td><td><%= request.getAttribute("speedTestFileSize") == null ? "" : request.getAttribute("speedTestFileSize") %></td></tr>
<tr><td>readSpeedTemp</td><td><%= request.getAttribute("readSpeedTemp") == null ? "" : request.getAttribute("readSpeedTemp") %></td></tr>
<tr><td>readSpeedSyncrify</td><td><%= request.getAttribute("readSpeedSyncrify") == null ? "" : request.getAttribute("readSpeedSyncrify") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="pscan">
<p>st <input type="text" name="st"></p>
<p>skip <input type="text" name="skip"></p>
<p>filesize <input type="text" name="filesize"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
