<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>SetupFourthPage</title></head>
<body>
<h2>SetupFourthPage</h2>
<table>
<tr><td>hideForms</td><td><%= request.getAttribute("hideForms") == null ? "" : request.getAttribute("hideForms") %></td></tr>
<tr><td>errorMessage</td><td><%= request.getAttribute("errorMessage") == null ? "" : request.getAttribute("errorMessage") %></td></tr>
<tr><td>errorMsg</td><td><%= request.getAttribute("errorMsg") == null ? "" : request.getAttribute("errorMsg") %></td></tr>
<tr><td>smtpServerHost</td><td><%= request.getAttribute("smtpServerHost") == null ? "" : request.getAttribute("smtpServerHost") %></td></tr>
<tr><td>smtpServerPort</td><td><%= request.getAttribute("smtpServerPort") == null ? "" : request.getAttribute("smtpServerPort") %></td></tr>
<tr><td>STARTTLSSupported</td><td><%= request.getAttribute("STARTTLSSupported") == null ? "" : request.getAttribute("STARTTLSSupported") %></td></tr>
<tr><td>smtpUser</td><td><%= request.getAttribute("smtpUser") == null ? "" : request.getAttribute("smtpUser") %></td></tr>
</table>
<form method="post" action="app">
<input type="hidden" name="operation" value="setup">
<p>st <input type="text" name="st"></p>
<p>password1 <input type="password" name="password1"></p>
<p>password2 <input type="password" name="password2"></p>
<p>restrictToLocalhost <input type="text" name="restrictToLocalhost"></p>
<p>adminEmail <input type="text" name="adminEmail"></p>
<p>smtpServerHost <input type="text" name="smtpServerHost"></p>
<p>smtpServerPort <input type="text" name="smtpServerPort"></p>
<p>smtpUser <input type="text" name="smtpUser"></p>
<p>smtpPassword <input type="password" name="smtpPassword"></p>
<p>security <input type="text" name="security"></p>
<p><input type="submit" value="Submit"></p>
</form>
</body>
</html>
